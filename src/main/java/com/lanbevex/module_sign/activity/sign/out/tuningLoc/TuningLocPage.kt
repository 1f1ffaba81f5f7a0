/*
 * A Compose page that lists the points held by TuningLocViewModel, showing each one's name,
 * address and a checkbox, and lets the user pick one by tapping a row. Items go from the ViewModel
 * into a LazyColumn of poiItem rows. A tap passes the row index to callBackFun, which rewrites
 * isChecked on the shared entries and bumps selectVersion so the rows rebuild. The list sits
 * inside a swipe-refresh container under a toolbar whose back icon closes the activity. Two
 * top-level composable lambdas also build an app bar with a fixed title.
 */
package com.lanbevex.module_sign.activity.sign.out.tuningLoc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanbevex.compose.ComposeActivity
import com.lanbevex.compose.components.AndCheckBox
import com.lanbevex.compose.ui.common.BasePage
import com.lanbevex.yzn_pro.R
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefresh
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshIndicator
import com.calritix.component.view.composesmartrefresh.SmartSwipeStateFlag
import com.calritix.component.view.composesmartrefresh.rememberSmartSwipeRefreshState
import kotlinx.coroutines.delay
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

val titleBarLambda: @Composable () -> Unit = {
    appBarTitle("位置微调")
}
val appBarLambda: @Composable () -> Unit = {
    yznProAppBar(
        title = titleBarLambda,
        actionText = "",
        onNavIconPressed = {}
    )
}

/**
 * Page body for BasePage; context comes from BasePage and must be a ComposeActivity, or the casts
 * throw ClassCastException.
 */
class TuningLocPage : BasePage() {

    /**
     * Set on each composition of PageContent; viewModel() returns the same instance for the same
     * owner, so the factory only matters the first time.
     */
    private lateinit var mViewModel: TuningLocViewModel

    @Composable
    override fun PageContent() {
        val factory = TuningLocViewModelFactory(context as ComposeActivity)
        mViewModel = viewModel<TuningLocViewModel>(factory = factory)

        // Remembered once, so this composition keeps the list object the ViewModel held at first
        // composition and sees changes only through that object.
        val items = remember { mViewModel.items }
        val state = rememberSmartSwipeRefreshState()
        // Counter whose only role is to change after a tap, because the isChecked flags set on the
        // entries trigger no recomposition by themselves in the shown code.
        val selectVersion = remember { mutableStateOf(0) }
        //item的处理方法
        val callBackFun = remember(items) {
            {i : Int ->
                items.forEach {
                    // Clears every entry first so that after the tap only the tapped one stays
                    // checked.
                    it?.isChecked = false
                }
                items[i]?.isChecked = true
                // Example: tapping index 2 of 5 entries sets entries 0 to 4 false, then entry 2
                // true, and moves the version from 0 to 1, which recomposes the list.
                selectVersion.value++
                Unit
            }
        }


        // The back icon finishes the hosting activity; the title and colours come from resources.
        Scaffold(
            topBar = {
                ToolBarTitleCenter(
                    leftIv = arrayOf(ToolBarIconBtnBack(onClick = {
                        (context as ComposeActivity).finish()
                    })),
                    bgColor = colorResource(id = R.color.theme),
                    titleText = "校正位置",
                    titleColor = colorResource(id = R.color.white)
                )
            }
        ) { contentPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues = contentPadding),
                contentAlignment = Alignment.TopStart
            ) {
                // Pull-down refresh is off and load-more is on; the handler only waits 500 ms and
                // then reports SUCCESS, so it loads no data.
                SmartSwipeRefresh(
                    onRefresh = {
                        //处理下拉刷新逻辑
                        delay(500)
                        state.refreshFlag = SmartSwipeStateFlag.SUCCESS
                    },
                    state = state,
                    isNeedRefresh = false,
                    isNeedLoadMore = true,
                    headerIndicator = {
                        //自定义下拉头
                        SmartSwipeRefreshIndicator(state.refreshFlag, true)
                    }, content = {
                        //自定义内容区的布局
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Keys must be unique within the LazyColumn, so entries without a
                            // hotPointID get "defKey_" followed by their list position, so a
                            // fallback key depends on the entry's position in the list.
                            itemsIndexed(items, key = { index, item ->
                                item?.hotPointID
                                    ?: ("defKey_" + index)
                            }) { index, item ->
                                if (item != null) {
                                    // A new key value discards each row's composition and builds
                                    // it again, so state the row or its checkbox remembered from
                                    // an old isChecked is dropped and the new flag is read fresh.
                                    key(selectVersion.value) {
                                        // Rows get the list index, not the entry, so the callback
                                        // changes items by position.
                                        poiItem(poi = item, index, callBackFun)
                                    }
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * One row for a point: the name and address on the left, the checkbox on the right.
     */
    @Composable
    private fun poiItem(poi: TdtPoi, index: Int, onClickFunc: ((Int) -> Unit)?) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = Color.White)
                .padding(
                    start = 15.dp, end = 15.dp, top = 8.dp, bottom = 0.dp
                )
                .clickable {
                    // The row reports only its index; with a null callback the row still reacts to
                    // taps but changes nothing.
                    onClickFunc?.invoke(index)
                },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column all width the checkbox leaves, so a long name or
            // address is cut to one line with an ellipsis and the checkbox stays in view; a null
            // name or address shows as empty.
            Column(
                //左边
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                //标题
                Text(
                    text = poi.name ?: "",
                    color = colorResource(id = R.color.gray_dark_for_contentbutton),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                //副标题
                Text(
                    text = poi.address ?: "",
                    color = colorResource(id = R.color.common_list_hint_text),
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            //右边复选框
            AndCheckBox(
                modifier = Modifier.padding(start = 10.dp),
                _isChecked = poi.isChecked
            )
        }
    }

}
