/*
 * Callback that opens the activity's sign popup when invoked.
 */
package com.lanbevex.compose.pages.sign.free

class PageContentShowPopupAction(
    private val activity: SignFreeActivity
): () -> Unit {

    override fun invoke() {
        activity.showSignPopup()
    }
}
