/*
 * Renders the app bar title from the current group and the local user.
 */
package com.lanbevex.compose.pages.sign.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.pages.sign.main.model.SignGroupInfo
import com.renvovan.rbchat.MyApplication

@Composable
fun SignAppBarTitle(activity: SignMainActivity, groupInfoState: MutableState<SignGroupInfo>) {
    // The title is the group name, a hyphen, then the nickname, so group "A" and nickname "Li"
    // give "A-Li".
    appBarTitle(groupInfoState.value.groupName + "-" + MyApplication.getInstance().imManager.localUserInfo.nickname)
}
