/*
 * Builds SignMainViewModel through ViewModelProvider and hands it this activity, because its
 * constructor needs an argument that a no-argument factory cannot supply.
 */
package com.lanbevex.compose.pages.sign.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * ViewModelFactory 用于支持带参数的 ViewModel 初始化
 */
@Suppress("UNCHECKED_CAST") // 忽略未检查的类型转换
class SignMainViewModelFactory(
    private val activity: SignMainActivity
) : ViewModelProvider.Factory {
    /**
     * 创建对应的 ViewModel 实例
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SignMainViewModel(activity = activity) as T
    }
}
