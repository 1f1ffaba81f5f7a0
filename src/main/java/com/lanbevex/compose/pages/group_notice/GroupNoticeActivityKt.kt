/*
 * Shows one group's notices as a pull-to-refresh list that loads more when scrolled to the end,
 * and shows the poster's name in a snackbar when a row is tapped. The group id comes from the
 * launching intent. requestPage sends a page index to ImApi and fills the shared noticeList in its
 * callback. PageContent's refresh and load-more handlers call requestPage, and the LazyColumn
 * redraws from noticeList. A response for page 0 replaces the list, and any other page is appended
 * to it.
 */
package com.lanbevex.compose.pages.group_notice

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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanbevex.compose.network.ImApi
import com.lanbevex.compose.network.ResultCallback
import com.lanbevex.compose.ui.common.BaseComposeActivity
import com.lanbevex.compose.ui.theme.ThemeExtraColors
import com.lanbevex.compose.ui.theme.ThemeTextSizes
import com.lanbevex.yzn_pro.R
import com.calritix.component.view.composesmartrefresh.SmartSwipeStateFlag
import com.calritix.component.view.composesmartrefresh.MyRefreshFooter
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefresh
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshIndicator
import com.calritix.component.view.composesmartrefresh.rememberSmartSwipeRefreshState
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit
import com.renvovan.rbchat.logic.sns_group.model.GroupNoticeDto
import com.renvovan.rbchat.logic.sns_group.model.GroupNoticeItem

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GroupNoticeActivityKt : BaseComposeActivity() {

    /**
     * Stays empty when the intent has no "__gid__" extra, and requestPage then sends the empty id
     * as "gid".
     */
    private var groupId: String = ""

    override fun preInit() {
        // requestPage reads groupId, so this has to run before initView makes the first request.
        groupId = intent.getStringExtra("__gid__") ?: ""
    }

    override fun initView() {

        requestPage(0)
    }

    /**
     * A snapshot state list, so every clear or add in the request callback makes the LazyColumn
     * that reads it recompose.
     */
    val noticeList: SnapshotStateList<GroupNoticeItem> = mutableStateListOf()


    /**
     * Builds the request with "gid" and the zero-based "currentPage", and sends it through
     * ImApi.fetchNoticeList; the list changes only inside the callback.
     */
    private fun requestPage(currentPage: Int) {
        val paramsMap = HashMap<String, Any>()
        paramsMap["gid"] = groupId
        paramsMap["currentPage"] = currentPage

        ImApi.fetchNoticeList(
            paramsMap,
            object : ResultCallback<GroupNoticeDto>() {
                // A null response or null list counts as an empty page, so a refresh with nothing
                // returned leaves the list empty and a later page adds nothing.
                override fun onResponse(response: GroupNoticeDto?, code: Int?, desc: String?) {
                    // Page 0 clears the list before adding, so a pull-to-refresh replaces the
                    // items instead of stacking them on top of old ones.
                    if (currentPage == 0) {
                        noticeList.clear()
                        noticeList.addAll(response?.list ?: ArrayList())
                    } else {
                        noticeList.addAll(response?.list ?: ArrayList())
                    }
                }
            }
        )
    }

    @Composable
    override fun PageContent() {
        val smartRefreshState = rememberSmartSwipeRefreshState()
        val listState = rememberLazyListState()
        val snackbarHostState = remember { SnackbarHostState() }
        val coroutineScope = rememberCoroutineScope()
        // Tapping a row shows its userName, or "unkown" when that is null, in the Scaffold's
        // snackbar on the composition's coroutine scope.
        val onItemClick : (GroupNoticeItem) -> Unit = {
            coroutineScope.launch {
                snackbarHostState.showSnackbar(it.userName?:"unkown")
            }
        }

        Scaffold(
            topBar = {
                ComposableSingletonsGroupNoticeActivityKtKt.appBarLambda()
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHostState)}
        ) { paddingValues ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.TopStart
            ) {
                // Both handlers wait 500 ms and then set the flag to SUCCESS, whatever the
                // callback later delivers, so the header or footer indicator ends as soon as that
                // delay is over.
                SmartSwipeRefresh(
                    onRefresh = {
                        requestPage(0)
                        delay(500)
                        smartRefreshState.refreshFlag = SmartSwipeStateFlag.SUCCESS
                    },
                    onLoadMore = {
                        val currentPageIndex = noticeList.size / 20
                        if (noticeList.size % 20 == 0) {
                            // The next page index is the list size divided by 20. For example, 40
                            // items ask for page 2, while 45 items fail the modulo check and send
                            // no request, though the footer still ends in SUCCESS.
                            requestPage(currentPageIndex)
                        }
                        delay(500)
                        smartRefreshState.loadMoreFlag = SmartSwipeStateFlag.SUCCESS
                    },
                    state = smartRefreshState,
                    isNeedRefresh = true,
                    isNeedLoadMore = true,
                    headerIndicator = {
                        SmartSwipeRefreshIndicator(state = smartRefreshState.refreshFlag, loadSuccess = true)
                    },
                    footerIndicator = {
                        MyRefreshFooter(state = smartRefreshState.loadMoreFlag, loadSuccess = true)
                    }
                ) {
                    // Rows are separated by 10 dp of spacing, and listState keeps the scroll
                    // position across recompositions.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // LazyColumn keys must be unique. An item without an id gets a key
                        // built from its position in the list.
                        itemsIndexed(
                            items = noticeList,
                            key = { index, item -> item.id ?: "defKey_$index" }
                        ) { _, item ->
                            NoticeItem(item, onItemClick)
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one notice as a card: a header row with the title and the poster's name and date, a
     * thin divider, and then the notice text with 10 dp padding.
     */
    @Composable
    fun NoticeItem(
        item: GroupNoticeItem?,
        onClick: ((GroupNoticeItem) -> Unit)?
    ) {
        val fontSize = ThemeTextSizes.bodySize

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ThemeExtraColors.whiteColor)
                .clickable {
                    // A null item ignores the click, and a null onClick makes the tap do nothing.
                    item?.let {
                        onClick?.invoke(it)
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // A null isTop counts as 0, so only a positive value puts the pinned tag
                    // before the title.
                    if ((item?.isTop ?: 0) > 0) {
                        Text(
                            text = "[置顶]",
                            modifier = Modifier
                                .padding(end = 10.dp),
                            color = Color(0xFFC1342D),
                            fontSize = fontSize
                        )
                    }
                    Text(
                        text = item?.title ?: "",
                        fontSize = fontSize
                    )
                }
                // A null creatortime is passed on as 0L, so the row still shows some date string
                // rather than skipping the call.
                val formattedDate = TimeToolKit.getTimeStringAutoShort2(
                    TimeToolKit.getDateTime(item?.creatortime ?: 0L), true, true)
                // Sits at the far end of the header row through SpaceBetween, in a 10 sp font that
                // is smaller than the title's body size.
                Text(
                    text = "${item?.userName ?: ""} 发布于 $formattedDate",
                    color = colorResource(R.color.text_h3),
                    fontSize = 10.sp
                )
            }

            Divider(
                thickness = 0.5.dp,
                color = Color(0xFFDBDBDB)
            )

            Text(
                modifier = Modifier
                    .padding(10.dp),
                text = item?.notice  ?: "",
                fontSize = fontSize
            )
        }
    }

    companion object
}
