/*
 * Lets the user pick people from two selection screens, then either creates a new group with them
 * or invites them into an existing group. The launching intent picks the mode: an intent with a
 * group id means inviting, one without means creating. Each selection screen is started for a
 * result, and onActivityResult parses its JSON into one of two observable lists whose sizes the
 * rows display. The app-bar action merges both lists, keeps one entry per user_uid, converts them
 * to GroupMemberEntity and runs CreateGroupTask or InviteMembersTask.
 */
package com.lanbevex.compose.pages.create_group

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar
import com.lanbevex.compose.data.model.Member
import com.lanbevex.compose.ui.common.BaseComposeActivity
import com.lanbevex.compose.ui.theme.ThemeExtraColors
import com.lanbevex.yzn_pro.R
import com.eva.android.widget.WidgetUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity
import com.renvovan.rbchat.AppConfig
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.logic.common.pages.WebViewActivity
import app.chat.ui.CreateGroupTask
import app.chat.ui.InviteMembersTask
import app.image.IntentFactory

class CreateGroupActivity : BaseComposeActivity() {
    
    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, CreateGroupActivity::class.java)
        }
        
        /**
         * The extra keys here must match the ones preInit reads, otherwise the activity opens in
         * create mode.
         */
        fun createIntentWithGid(context: Context, gid: String, isGroupOwner: Boolean): Intent {
            val intent = Intent(context, CreateGroupActivity::class.java)
            intent.putExtra("__gid__", gid)
            intent.putExtra("__isGroupOwner__", isGroupOwner)
            return intent
        }
    }
    
    /**
     * Null means a new group is being created; set once in preInit from the launching intent.
     */
    private var groupId: String? = null
    private var isGroupOwner: Boolean = false
    private var isExistingGroup: Boolean = false
    
    // 状态管理
    private val selectedOrgMembers = mutableStateListOf<Member>()
    /**
     * Observable list, so replacing its contents in onActivityResult recomposes the row that shows
     * its size.
     */
    private val selectedFriends = mutableStateListOf<Member>()
    
    override fun preInit() {
        groupId = intent.getStringExtra("__gid__")
        isGroupOwner = intent.getBooleanExtra("__isGroupOwner__", false)
        // The mode depends only on whether the extra is present, so an empty id string still
        // counts as an existing group.
        isExistingGroup = groupId != null
    }
    
    override fun initView() {
        // Compose 模式下不需要额外初始化
    }
    
    @Composable
    override fun PageContent() {
        CreateGroupContent()
    }
    
    @Composable
    fun CreateGroupContent() {
        // 清空之前的选择
        LaunchedEffect(Unit) {
            // Runs once when the content first enters composition, so the page starts with no
            // selection.
            selectedOrgMembers.clear()
            selectedFriends.clear()
        }
        
        // The cast requires this content to be hosted by an Activity, which startActivityForResult
        // and the task constructors need.
        val context = LocalContext.current as Activity
        
        Scaffold(
            topBar = {
                yznProAppBar(
                    title = {
                        appBarTitle(if (isExistingGroup) "邀请入群" else "创建群聊")
                    },
                    actionText = "确定",
                    onActionPressed = {
                        if (isExistingGroup) {
                            // In existing-group mode the action invites the selected people into
                            // groupId instead of creating a group.
                            createGroup()
                        } else {
                            createGroupWithActivity(context)
                        }
                    }
                )
            }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The count comes from selectedFriends because that is the list the 7788 result
                // fills.
                SelectItem(
                    title = "从组织选择",
                    num = selectedFriends.size,
                    onClick = {
                        val url = AppConfig.treeSelectPageUrl
                        val title = "选择组织或人员"
                        context.startActivityForResult(
                            WebViewActivity.createIntent(context, url, title, false),
                            7788
                        )
                    }
                )
                // The count comes from selectedOrgMembers because the 7777 result started here
                // fills that list.
                SelectItem(
                    title = "从好友选择",
                    num = selectedOrgMembers.size,
                    onClick = {
                        val intent = if (isExistingGroup) {
                            // An existing group passes its id and the owner flag; a new group
                            // passes no id and true for the owner flag.
                            IntentFactory.newGroupMemberIntent(context, 6, groupId, isGroupOwner, null)
                        } else {
                            IntentFactory.newGroupMemberIntent(context, 4, null, true, null)
                        }
                        context.startActivityForResult(intent, 7777)
                    }
                )
            }
        }
    }
    
    @Composable
    fun SelectItem(
        title: String,
        num: Int = 0,
        showDivider: Boolean = true,
        onClick: () -> Unit = {}
    ) {
        // One tappable row with an icon, a title and a selected count, plus an optional divider
        // below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ThemeExtraColors.whiteColor)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .padding(horizontal = 16.dp)
                    .clickable { onClick() },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Padding applied after requiredSize sits inside the 40dp box, so the icon is
                // drawn 30dp wide with a 10dp gap before the title.
                Image(
                    painter = painterResource(id = R.drawable.contact_list_header_my_groups_ico),
                    contentDescription = "",
                    modifier = Modifier
                        .requiredSize(40.dp)
                        .padding(end = 10.dp)
                )
                Text(text = title)
                Text(text = "（已选择：$num）")
            }
            if (showDivider) {
                Divider(thickness = 0.5.dp, color = Color(0xFFDBDBDB))
            }
        }
    }
    
    /**
     * Invites the merged selection into groupId; shows a toast and returns without a server call
     * when nothing is selected.
     */
    private fun createGroup() {
        val allMembers = ArrayList<Member>().apply {
            addAll(selectedOrgMembers)
            addAll(selectedFriends)
        }

        if (allMembers.isEmpty()) {
            WidgetUtils.showToast(thisActivity(), "未选择人员！", WidgetUtils.ToastType.INFO)
            return
        }

        // 按 user_uid 去重
        val tempUnList = HashSet<String>()
        // HashSet.add returns false for a uid already seen, so the first occurrence wins and
        // org-list entries come before friends; org [A,B] plus friends [B,C] gives [A,B,C].
        val distinctList = mutableListOf<Member>()
        for (uid in allMembers) {
            if (tempUnList.add(uid.user_uid)) {
                distinctList.add(uid)
            }
        }

        // 发起服务端交互邀请群成员
        InviteMembersTask(thisActivity(), this.groupId, ArrayList(distinctList.map { member ->
            GroupMemberEntity().apply {
                // Only uid, nickname and avatar file name are copied into the entity the task
                // sends.
                user_uid = member.user_uid
                nickname = member.nickname
                userAvatarFileName = member.userAvatarFileName
            }
        })).execute()
    }
    
    /**
     * Same merge and de-duplication as createGroup, but adds the local user and sends a create
     * request instead of an invite.
     */
    private fun createGroupWithActivity(activity: Activity) {
        val allMembers = ArrayList<Member>().apply {
            addAll(selectedOrgMembers)
            addAll(selectedFriends)
        }

        if (allMembers.isEmpty()) {
            WidgetUtils.showToast(activity, "未选择人员！", WidgetUtils.ToastType.INFO)
            return
        }

        // 按 user_uid 去重
        val tempUnList = HashSet<String>()
        val distinctList = mutableListOf<Member>()
        for (uid in allMembers) {
            if (tempUnList.add(uid.user_uid)) {
                distinctList.add(uid)
            }
        }
        
        // 创建群聊时，创建者也得加入群
        val localUser = MyApplication.getInstance().imManager.localUserInfo
        // The current user is added only when local user info is available, and is appended after
        // de-duplication.
        if (localUser != null && distinctList.isNotEmpty()) {
            distinctList.add(
                Member(
                    user_uid = localUser.user_uid,
                    nickname = localUser.nickname,
                    userAvatarFileName = localUser.userAvatarFileName
                )
            )
        }

        // 发起服务端交互创建群
        CreateGroupTask(activity, ArrayList(distinctList.map { member ->
            GroupMemberEntity().apply {
                user_uid = member.user_uid
                nickname = member.nickname
                userAvatarFileName = member.userAvatarFileName
            }
        })).execute()
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers leave both lists untouched.
        if (resultCode != RESULT_OK) {
            return
        }
        
        when (requestCode) {
            7777 -> {
                val selectedItemsJson = data?.getStringExtra("selectedItemsJson")
                // Gson returns null for a null JSON string, which is why the result is nullable
                // and iterated with a safe call.
                val selectedItems = Gson().fromJson<ArrayList<GroupMemberEntity>?>(
                    selectedItemsJson, 
                    object : TypeToken<ArrayList<GroupMemberEntity>>() {}.type
                )
                // Each result replaces the previous selection from this screen rather than adding
                // to it.
                selectedOrgMembers.clear()
                selectedItems?.forEach { item ->
                    selectedOrgMembers.add(
                        Member(
                            user_uid = item.user_uid,
                            nickname = item.nickname,
                            userAvatarFileName = item.userAvatarFileName
                        )
                    )
                }
            }
            7788 -> {
                val groupMemberJson = data?.getStringExtra("groupMemberJson")
                val groupMembers = Gson().fromJson<List<Member>?>(
                    groupMemberJson,
                    object : TypeToken<List<Member>>() {}.type
                )
                // Cleared even when the JSON is missing, so an OK result without data empties this
                // selection.
                selectedFriends.clear()
                if (groupMembers != null) {
                    selectedFriends.addAll(groupMembers)
                }
            }
        }
    }
}
