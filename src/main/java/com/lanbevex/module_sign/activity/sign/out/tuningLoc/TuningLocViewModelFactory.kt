/*
 * Creates TuningLocViewModel with the given activity for ViewModelProvider and returns it for any
 * requested modelClass through an unchecked cast.
 */
package com.lanbevex.module_sign.activity.sign.out.tuningLoc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lanbevex.compose.ComposeActivity

class TuningLocViewModelFactory(private val composeActivity: ComposeActivity) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TuningLocViewModel(composeActivity) as T
    }
}
