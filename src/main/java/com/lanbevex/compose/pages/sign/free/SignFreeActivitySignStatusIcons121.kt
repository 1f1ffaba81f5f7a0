/*
 * When invoked, it passes message to the activity's snackbar state and ignores the scope argument,
 * just as SignFreeActivitySignStatusIcons111 does.
 */
package com.lanbevex.compose.pages.sign.free

import kotlinx.coroutines.CoroutineScope

/**
 * 显示弹出提示框
 */
internal class SignFreeActivitySignStatusIcons121(
    private val activity: SignFreeActivity,
    private val message: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.getSnackbarState().showSnackbar(message)
    }
}
