/*
 * Walks the invite flow end to end against the server named in the test settings. A group created
 * over HTTP opens GroupInfoActivity, whose invite button starts CreateGroupActivity. That page
 * starts GroupMemberActivity as a friend picker. The picked friend is fed back as an activity
 * result, and confirming must add that friend to the group on the server.
 */
package com.lanbevex.compose.pages.create_group

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.image.IntentFactory
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity
import com.renvovan.rbchat.AppStart
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.sns_group.GroupInfoActivity
import com.renvovan.rbchat.logic.sns_group.GroupMemberActivity
import com.renvovan.rbchat.network.http.HttpRestHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CreateGroupActivityTest {

    /**
     * createEmptyComposeRule launches nothing itself, so the test launches CreateGroupActivity
     * with the invite intent it captured.
     */
    private val compose = createEmptyComposeRule()

    /** The settings point at the server stand-in before the compose rule brings up the app (AppConfig reads them once). */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                AppStart.useServerStandIn()
                base.evaluate()
            }
        }
    }).around(compose)

    @Test
    fun invitesAFriendChosenAmongThoseNotInTheGroup() {
        AppStart.logIn("alice@example.com", "alice123")
        // Waiting for the group loaded at login to reach groupsProvider, then idling the looper,
        // lets login-time loading settle before the test adds its own group.
        AppStart.await { MyApplication.getInstance().imManager.groupsProvider.findGroup("0000000001") != null }
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val bob = GroupMemberEntity().apply { user_uid = "400002" }
        // The group is created on the server with user 400002 invited, then added locally so
        // GroupInfoActivity can find it.
        val group = HttpRestHelper.parseGroupEntity(HttpRestHelper.submitCreateGroup("400001", "Alice", arrayListOf(bob)).returnValue as String)
        MyApplication.getInstance().imManager.groupsProvider.addGroup(group)

        val info = Robolectric.buildActivity(GroupInfoActivity::class.java,
            IntentFactory.newGroupInfoIntent(RuntimeEnvironment.getApplication(), group)).setup().get()
        info.findViewById<android.view.View>(R.id.groupchat_groupinfo_inviteBtn)!!.performClick()
        val inviteIntent = shadowOf(info).nextStartedActivity
        assertEquals(CreateGroupActivity::class.java.name, inviteIntent.component!!.className)

        val scenario = ActivityScenario.launch<CreateGroupActivity>(inviteIntent)
        compose.onNodeWithText("邀请入群").assertExists()
        // Choosing from friends ("从好友选择") starts the picker. Its intent is read from the shadow
        // inside onActivity, which runs on the main thread.
        compose.onNodeWithText("从好友选择").performClick()
        var pickerIntent: Intent? = null
        scenario.onActivity { pickerIntent = shadowOf(it).nextStartedActivity }
        val picker = Robolectric.buildActivity(GroupMemberActivity::class.java, pickerIntent).setup().get()
        val list = picker.findViewById<ListView>(R.id.groupchat_groupmember_list_listView)!!
        // await polls because the list fills asynchronously, and only one row is expected because
        // the member already in the group is left out.
        AppStart.await { list.adapter.count == 1 } // Carol: Bob is in the group already
        // Clicking the row's content layout selects the friend, and the title bar's right button
        // confirms, which leaves RESULT_OK on the picker.
        list.adapter.getView(0, null, list).findViewById<android.view.View>(R.id.groupchat_groupmember_list_item_contentLL)!!.performClick()
        picker.titleBar.rightGeneralButton.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        // The picker's result code and intent are handed to CreateGroupActivity by hand, because
        // the two activities were built separately and Robolectric does not route results between
        // them.
        scenario.onActivity { shadowOf(it).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent) }
        compose.onNodeWithText("（已选择：1）").assertExists()
        compose.onNodeWithText("确定").performClick()
        // Success is judged on the server, whose member list for the group must come to include
        // user 400003. After that the page is expected to finish.
        AppStart.await { HttpRestHelper.parseGroupMembers(HttpRestHelper.queryGroupMembers(group.g_id).returnValue as String).any { it.user_uid == "400003" } }
        var finishing = false
        AppStart.await { scenario.onActivity { finishing = it.isFinishing }; finishing }
    }
}
