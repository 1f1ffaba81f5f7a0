/*
 * Builds the view model for ViewModelProvider around the given activity. modelClass is ignored, so
 * every requested class gets a SignMainViewModel.
 */
package com.lanbevex.compose.pages.sign.free

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SignMainViewModelFactory(private val activity: SignFreeActivity) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SignMainViewModel(
                activity
            ) as T
    }
}
