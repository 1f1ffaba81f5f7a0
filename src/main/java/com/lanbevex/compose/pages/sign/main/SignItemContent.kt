/*
 * Draws one lazy-list row by looking up the sign entry at the given index and passing it to the
 * activity's item composable.
 */
package com.lanbevex.compose.pages.sign.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SignItemContent(private val items: List<SignInfo>, private val activity: SignMainActivity) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws before anything is drawn.
        val info = items[index]
        activity.SignItem(info)
    }

}
