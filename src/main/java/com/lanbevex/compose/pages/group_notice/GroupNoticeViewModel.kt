/*
 * Holds the notice list for one group. On creation it reads the group id from the pending intent's
 * "__gid__" extra and requests page 0. Each page-0 response replaces the list, and later pages
 * append to it.
 */
package com.lanbevex.compose.pages.group_notice

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.lanbevex.compose.network.ImApi
import com.lanbevex.compose.network.ResultCallback
import com.renvovan.rbchat.logic.sns_group.model.GroupNoticeDto
import com.renvovan.rbchat.logic.sns_group.model.GroupNoticeItem

/*群公告列表视图*/
class GroupNoticeViewModel : ViewModel() {
    private val groupIdState: MutableState<String> = mutableStateOf("")
    var groupId: String
        get() = groupIdState.value
        set(value) { groupIdState.value = value }

    val notices = mutableStateListOf<GroupNoticeItem>()
    init {
        val launchIntent = GroupNoticeIntentHolder.getPendingIntent()
        // A missing extra leaves the group id as an empty string, and that value is still sent as
        // "gid".
        groupId = launchIntent.getStringExtra("__gid__") ?: ""

        getDataList(0)
    }

    fun getDataList(page:Int)
    {
        val payload = HashMap<String, Any>().apply {
            put("gid", groupId)
            put("currentPage", page)
        }
        ImApi.fetchNoticeList(payload, object : ResultCallback<GroupNoticeDto>() {
            override fun onResponse(t: GroupNoticeDto?, status: Int?, message: String?) {
                // For example, getDataList(0) clears and refills the list, then getDataList(1)
                // appends its items after page 0's; a null response adds nothing.
                if (page == 0) notices.clear()
                notices.addAll(t?.list ?: ArrayList<GroupNoticeItem>())
            }
        })
    }

}
