/*
 * Loads one group notice for the keyword held by GroupNoticeKeywordHolder as soon as the view
 * model is created, and exposes it as Compose state. Each response replaces detailState, using an
 * empty item when the result is null, and rebuilds imageStates with one image state per URL in the
 * notice.
 */
package com.lanbevex.compose.pages.group_notice

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.lanbevex.compose.network.ImApi
import com.lanbevex.compose.network.ResultCallback
import com.lanbevex.compose.utils.DialogUtils
import com.renvovan.rbchat.logic.sns_group.model.GroupNoticeItem
import common.AppContextHolder

/*详情ViewModel*/
class GroupNoticeDetailVM  : ViewModel() {
    val detailState = mutableStateOf(GroupNoticeItem())
    val imageStates  = ArrayList<MutableState<Bitmap?>> ();
    init {
        loadNotice()
    }

    /** 加载公告 */
    fun loadNotice(){
        ImApi.fetchGroupNotice(GroupNoticeKeywordHolder.getKeyword(), object : ResultCallback<GroupNoticeItem>() {
            override fun onResponse(t: GroupNoticeItem?, status: Int?, message: String?) {
                detailState.value = t?: GroupNoticeItem()
                // Cleared before refilling so a reload does not append to images from an earlier
                // response; a null result leaves it empty.
                imageStates.clear()
                t?.also { detail->
                    detail.images?.forEach {url->
                        imageStates.add(DialogUtils.loadImageState(AppContextHolder.getContext(), url))
                    }
                }
            }
        })
    }

}
