/*
 * Supplies CreationExtras for view model creation: the caller's producer when one is given,
 * otherwise the activity's default extras.
 */
package com.lanbevex.compose.pages.sign.free

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class PageContentCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
): () -> CreationExtras {

    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?:
            activity.defaultViewModelCreationExtras
    }
}
