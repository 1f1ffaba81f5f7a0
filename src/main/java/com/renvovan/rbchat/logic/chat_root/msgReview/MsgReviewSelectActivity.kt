/*
 * Lets the user pick two people and then opens a chat review between them. Each of two rows opens
 * a web picker page with request code 7788 or 7789. onActivityResult parses the returned JSON into
 * the matching snapshot state list, and the Compose rows read those lists, so their labels update
 * on their own. The confirm action checks that both lists have at least one entry and starts
 * MsgReviewActivity with the first member of each. Request code 7777 fills selectedItems from a
 * list of GroupMemberEntity instead.
 */
package com.renvovan.rbchat.logic.chat_root.msgReview

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lanbevex.compose.components.yznProAppBar
import com.lanbevex.compose.data.model.Member
import com.lanbevex.compose.ui.common.BaseComposeActivity
import com.lanbevex.compose.ui.theme.ThemeExtraColors
import com.eva.android.widget.WidgetUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity
import com.renvovan.rbchat.AppConfig
import com.renvovan.rbchat.logic.common.pages.WebViewActivity

class MsgReviewSelectActivity : BaseComposeActivity() {
    private var groupId: String? = null
    private var isGroupOwner: Boolean = false
    private var hasGroup = false
    /**
     * These are Compose snapshot state lists, so any composable that reads them recomposes when
     * onActivityResult changes them.
     */
    private var selectedItems = mutableStateListOf<Member>()
    /**
     * Filled from the 7788 result. Only element 0 is ever read, for the label and for the review
     * launch.
     */
    private var memberOneList = mutableStateListOf<Member>()
    private var memberTwoList = mutableStateListOf<Member>()


    companion object {
        /**
         * 创建启动本页面的 Intent。
         *
         * @param context
         * @return Intent intent
         */
        fun createIntent(context: Context): Intent {
            // The Intent carries no extras, so preInit sees a null groupId and false for
            // isGroupOwner when the page is launched this way.
            return Intent(context, MsgReviewSelectActivity::class.java)
        }
    }


    @Composable
    override fun PageContent() {
        CreateGroupContent()
    }

    override fun initView() {
    }

    override fun preInit() {
        // getStringExtra returns null when the extra is absent, so hasGroup is true only when
        // "__gid__" was supplied.
        this.groupId = intent.getStringExtra("__gid__")
        this.isGroupOwner = intent.getBooleanExtra("__isGroupOwner__", false)
        hasGroup = groupId != null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A cancelled or failed pick returns here and leaves every list as it was.
        if (resultCode != RESULT_OK) {
            return
        }

        when (requestCode) {
            7777 -> {
                val selectedItemsJson = intent?.getStringExtra("selectedItemsJson")
                // Gson returns null for a null JSON string, which is why the loop below uses a
                // safe call.
                val selectedItemsObj = Gson().fromJson<ArrayList<GroupMemberEntity>>(
                    selectedItemsJson,
                    object : TypeToken<ArrayList<GroupMemberEntity>>() {}.type
                )
                // Clearing first makes each result replace the earlier selection instead of adding
                // to it.
                selectedItems.clear()
                selectedItemsObj?.forEach {
                    val userUid = it.user_uid
                    val nickName = it.nickname
                    val headImagePath = it.userAvatarFileName
                    // Maps each entity's uid, nickname and avatar file name, in that order, onto
                    // the Member constructor.
                    selectedItems.add(Member(userUid, nickName, headImagePath))
                }
            }

            7788 -> {
                val memberJson = intent?.getStringExtra("groupMemberJson")
                val memberObj = Gson().fromJson<List<Member>>(
                    memberJson,
                    object : TypeToken<List<Member>>() {}.type
                )
                // The list is cleared even when the JSON is missing, so an OK result with no data
                // resets the first row to "请选择".
                memberOneList.clear()
                memberObj?.let {
                    memberOneList.addAll(it)
                }

            }
            7789 -> {
                val memberJson = intent?.getStringExtra("groupMemberJson")
                val memberObj = Gson().fromJson<List<Member>>(
                    memberJson,
                    object : TypeToken<List<Member>>() {}.type
                )
                // Same replace-on-result rule as the first person, applied to the second row.
                memberTwoList.clear()
                memberObj?.let {
                    memberTwoList.addAll(it)
                }

            }

        }
    }

    @Composable
    fun CreateGroupContent() {
        // remember runs this block only on the first composition, so the lists start empty once
        // and are not wiped on later recompositions.
        remember {
            selectedItems.clear()
            memberOneList.clear()
            memberTwoList.clear()
        }
        // The cast is needed because startActivityForResult is an Activity method and not a
        // Context method.
        val ctx = LocalContext.current as Activity
        Scaffold(
            topBar = {
                yznProAppBar(
                    title = {},
                    actionText = "确定",
                    onActionPressed = {
                        openChatReview(ctx)
                    }
                )

            },
            content = { padding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // remember hands back the same list instance, and reading isNotEmpty or [0]
                    // during composition subscribes the rows to its changes.
                    val selectedList = remember { selectedItems }
                    val memberOnes = remember { memberOneList }
                    val memberTwos = remember { memberTwoList }

                    SelectItem(
                        "人员一",
                        if (memberOnes.isNotEmpty()) {
                            memberOnes[0]
                        } else {
                            null
                        }
                    ) {
                        val intent = WebViewActivity.createIntent(
                            ctx,
                            AppConfig.workFlowPageUrl,
                            "选择组织或人员",
                            false
                        )
                        // Request code 7788 routes the picker result into memberOneList in
                        // onActivityResult.
                        ctx.startActivityForResult(intent, 7788)
                    }

                    SelectItem(
                        "人员二", if (memberTwos.isNotEmpty()) {
                            memberTwos[0]
                        } else {
                            null
                        }
                    ) {
                        val intent = WebViewActivity.createIntent(
                            ctx,
                            AppConfig.workFlowPageUrl,
                            "选择组织或人员",
                            false
                        )
                        // Request code 7789 routes the picker result into memberTwoList.
                        ctx.startActivityForResult(intent, 7789)
                    }

                }
            })
    }


    /**
     * Draws a clickable 60dp row with an icon, the title and the chosen nickname in full-width
     * parentheses. A divider follows it unless showDivider is false.
     */
    @Composable
    fun SelectItem(
        title: String,
        member: Member?,
        showDivider: Boolean = true,
        onClick: () -> Unit = {}
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ThemeExtraColors.whiteColor),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .padding(horizontal = 16.dp)
                    .clickable {
                        onClick()
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(id = com.renvovan.rbchat.R.drawable.contact_list_header_my_groups_ico),
                    contentDescription = "",
                    modifier = Modifier
                        .requiredSize(40.dp)
                        .padding(end = 10.dp)
                )
                Text(text = title)
                // For a member with nickname "A" this shows "（A）". With no member it shows
                // "（请选择）".
                Text(text = "（${member?.nickname ?: "请选择"}）")
            }

            if (showDivider)
                Divider(
                    thickness = 0.5.dp,
                    color = Color(0xffdbdbdb)
                )
        }
    }


    private fun openChatReview(activity: Activity) {
        // Both people must be chosen. If either list is empty, a toast asks for two people and
        // nothing is launched.
        if (memberOneList.isNotEmpty() && memberTwoList.isNotEmpty()) {

            // With nicknames X and Y, the title becomes "X 与 Y 的聊天".
            val titleStr =
                "${memberOneList[0].nickname} 与 ${memberTwoList[0].nickname} 的聊天"
            // Passes the user_uid of the first member in each list, in row order.
            val intent = MsgReviewActivity.createIntent(
                getActivityContext(),
                memberOneList[0].user_uid,
                memberTwoList[0].user_uid,
                titleStr,
                0,
                null
            )
            // This is a plain start with no result expected back, so this page stays on the stack
            // with its selections intact.
            startActivity(intent)
        } else {
            WidgetUtils.showToast(activity, "请选择两个人员！", WidgetUtils.ToastType.INFO)
        }
    }

}
