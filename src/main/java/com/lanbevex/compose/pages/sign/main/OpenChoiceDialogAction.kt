/*
 * A click callback that asks the sign activity to show its choice dialog.
 */
package com.lanbevex.compose.pages.sign.main

class OpenChoiceDialogAction(private val activity: SignMainActivity) : () -> Unit{
    override fun invoke() {
        activity.showChoiceDialog()
    }

}
