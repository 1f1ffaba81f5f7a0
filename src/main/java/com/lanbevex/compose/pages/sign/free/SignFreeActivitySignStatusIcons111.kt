/*
 * A suspending function object that shows message in the activity's snackbar; the CoroutineScope
 * it receives goes unused.
 */
package com.lanbevex.compose.pages.sign.free

import kotlinx.coroutines.CoroutineScope

internal class SignFreeActivitySignStatusIcons111(
    private val activity: SignFreeActivity,
    private val message: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.getSnackbarState().showSnackbar(message)
    }
}
