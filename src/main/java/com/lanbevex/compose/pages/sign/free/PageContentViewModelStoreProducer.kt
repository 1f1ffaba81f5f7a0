/*
 * Supplies the activity's own ViewModelStore, so view models obtained through it are kept in that
 * activity's store.
 */
package com.lanbevex.compose.pages.sign.free

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class PageContentViewModelStoreProducer(private val activity: ComponentActivity): () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
