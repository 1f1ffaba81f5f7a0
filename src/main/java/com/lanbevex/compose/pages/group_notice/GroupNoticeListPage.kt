/*
 * Shows a group's notices as a pull-to-refresh, load-more list in a Compose page. PageContent
 * hands the page intent to GroupNoticeIntentHolder and gets GroupNoticeViewModel. It then renders
 * the view model's notices in a LazyColumn wrapped by SmartSwipeRefresh. Refresh asks for page 0,
 * and load-more asks for the next page of 20, worked out from the current list size. Each row is
 * drawn by NoticeItem, and a tap navigates to a detail route built from the notice id.
 */
package com.lanbevex.compose.pages.group_notice

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanbevex.compose.ComposeActivity
import com.lanbevex.compose.ui.common.BasePage
import com.lanbevex.compose.ui.theme.ThemeExtraColors
import com.lanbevex.compose.ui.theme.ThemeTextSizes
import com.lanbevex.yzn_pro.R
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefresh
import com.calritix.component.view.composesmartrefresh.SmartSwipeStateFlag
import com.calritix.component.view.composesmartrefresh.MyRefreshFooter
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshIndicator
import com.calritix.component.view.composesmartrefresh.rememberSmartSwipeRefreshState
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit
import com.renvovan.rbchat.logic.sns_group.model.GroupNoticeItem
import kotlinx.coroutines.delay

class GroupNoticeListPage : BasePage() {
    companion object {
        /**
         * 创建"小组公告"页的Intent.
         *
         * @param context 调用方的Context
         * @param gid 群id
         *
         * @return intent对象
         */
        fun createIntent(context: Context, gid: String): Intent {
            // The target is always ComposeActivity, and the group id goes along as a string extra
            // under the key "__gid__".
            val i = Intent(context, ComposeActivity::class.java)
            i.putExtra("__gid__", gid)
            return i
        }
    }
    @Composable
    override fun PageContent() {
        // This runs on every recomposition of PageContent and comes before the view model is
        // obtained.
        GroupNoticeIntentHolder.setPendingIntent(intent)

        // viewModel() returns the same instance across recompositions for the same owner, so the
        // loaded notices and paging position survive them.
        val vm = viewModel<GroupNoticeViewModel>()
        val notices = vm.notices
        val state = rememberSmartSwipeRefreshState()
        val listState = rememberLazyListState()
        val snackbarHostState = remember { SnackbarHostState() }
        val coroutineScope = rememberCoroutineScope()


        // remember(this) keeps one lambda instance for as long as this page object is the same, so
        // every NoticeItem gets a stable onClick; the id is interpolated straight into the
        // "groupNoticeDetail/" route.
        val go2DetailFunc = remember(this) { { item: GroupNoticeItem ->
                        navController.navigate("groupNoticeDetail/${item.id}")
        } }

        Scaffold(
            topBar = { },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState)
            }
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // Load-more assumes pages of 20. With 40 notices, 40 % 20 is 0, so page 2 is
                // requested. With 35 notices the remainder is 15, so nothing is requested and the
                // list is treated as complete. With 0 notices, page 0 is requested. In every case,
                // both handlers wait 500 ms and then set their flag to SUCCESS, whether or not a
                // request was made.
                SmartSwipeRefresh(
                    state = state,
                    onRefresh = {
                        vm.getDataList(0)
                        delay(500)
                        state.refreshFlag = SmartSwipeStateFlag.SUCCESS
                    },
                    onLoadMore = {
                        val currentSize = notices.size
                        if(currentSize %20 == 0) vm.getDataList(currentSize/20)
                        delay(500)
                        state.loadMoreFlag = SmartSwipeStateFlag.SUCCESS
                    },
                    isNeedRefresh = true,
                    isNeedLoadMore = true,
                    headerIndicator = {
                        SmartSwipeRefreshIndicator(state.refreshFlag, true)
                    },
                    footerIndicator = { MyRefreshFooter(state.loadMoreFlag, true) }
                ){
                    // listState is remembered outside the list, so the scroll position persists
                    // across recompositions; items are spaced 10 dp apart.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // LazyColumn keys must be unique. Notices with a null id get a key built
                        // from their position in the list.
                        itemsIndexed(notices,
                            key = { index, item -> item.id ?: "defKey_$index" }
                        ) {
                            // The index is ignored here; it only feeds the fallback key.
                            _, item ->
                            NoticeItem(item,go2DetailFunc)

                        }

                    }
                }
            }
        }
    }

    //******************************** 其它方法开始 ********************************
    @Composable
    fun NoticeItem(notice: GroupNoticeItem?,onClick: ((GroupNoticeItem)->Unit)?){
        // One theme size is shared by the pinned tag, the title and the body text.
        val fontSize = ThemeTextSizes.bodySize
        // The whole card is the click target, not just the title row.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .background(ThemeExtraColors.whiteColor)
                .clickable(onClick = {
                    if (notice != null) {
                        // A null notice or a null callback makes the tap do nothing.
                        onClick?.invoke(notice)
                    }
                })
        ){

            // The header is a fixed 40 dp high; SpaceBetween pushes the tag and title to the left
            // and the author and time to the right.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .height(40.dp)
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ){
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ){
                    // A null isTop counts as 0, so only a positive value shows the pinned tag.
                    if((notice?.isTop?:0) >0){
                        Text(text = "[置顶]", modifier = Modifier.padding(end = 10.dp), color = Color(0xFFC1342D), fontSize = fontSize)
                    }
                    Text(text = notice?.title ?:"",  fontSize = fontSize)
                }
                // A null userName leaves the text starting with a space, and a null creatortime is
                // passed on as 0L.
                Text(text = "${notice?.userName ?: ""} 发布于 ${TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(notice?.creatortime?:0L),true,true)}", color = colorResource(id = R.color.text_h3), fontSize = 10.sp)
            }
            // A 0.5 dp line separates the header from the body.
            Divider(thickness = 0.5.dp, color = Color(0xFFDBDBDB))
            // Long notice bodies are cut to three lines and end with an ellipsis; a null body
            // shows as empty.
            Text(text = notice?.notice ?:"", modifier = Modifier.padding(10.dp), fontSize = fontSize,
                overflow = TextOverflow.Ellipsis, softWrap = true, maxLines = 3)
        }
    }

    //******************************** 其它方法结束 ********************************

}
