/*
 * Builds a FaceManageViewModel tied to the given activity for ViewModelProvider.
 */
package com.lanbevex.module_sign.activity.sign.main.face.manage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lanbevex.compose.ComposeActivity

class FaceManageViewModelFactory(
    private val composeActivity: ComposeActivity,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so asking for any other type fails with a cast error at the
        // caller.
        return FaceManageViewModel(composeActivity) as T
    }
}
