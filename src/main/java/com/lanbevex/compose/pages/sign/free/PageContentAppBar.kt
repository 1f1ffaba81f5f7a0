/*
 * Composable app bar titled with the group name and the current user's nickname joined by a
 * hyphen, so for example A and B give A-B.
 */
package com.lanbevex.compose.pages.sign.free

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.pages.sign.main.model.SignGroupInfo

class PageContentAppBar(
    private val activity: SignFreeActivity,
    private val groupInfoState: MutableState<SignGroupInfo>
) {

    /**
     * Reading groupInfoState.value here makes the title follow that state.
     */
    @Composable
    operator fun invoke() = appBarTitle(
        "${groupInfoState.value.groupName}-${
            activity.currentUserEntity.nickname}"
    )
}
