/*
 * Hands out the activity's own view model store, so view models built with it share the activity's
 * lifetime.
 */
package com.lanbevex.compose.pages.sign.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore{
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }

}
