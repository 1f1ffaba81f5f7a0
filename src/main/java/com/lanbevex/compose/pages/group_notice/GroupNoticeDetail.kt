/*
 * Shows one group notice. It reads the "id" argument from the current back-stack entry, stores it
 * in GroupNoticeKeywordHolder, and then gets a GroupNoticeDetailVM from the composition's
 * ViewModelStoreOwner. The page draws the view model's detail state through NoticePage. Below
 * that, it shows one centered, tappable image for each bitmap state that has loaded. Tapping an
 * image passes the matching entry of the notice's images list to openLink. The keyword is set on
 * every recomposition, before the view model is obtained.
 */
package com.lanbevex.compose.pages.group_notice

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanbevex.compose.ui.common.BasePage
import com.lanbevex.compose.ui.theme.ThemeExtraColors
import com.lanbevex.compose.ui.theme.ThemeTextSizes
import com.lanbevex.yzn_pro.R
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit
import com.renvovan.rbchat.logic.sns_group.model.GroupNoticeItem
import storage.FileDirUtils
import app.util.IntentBuilder

class GroupNoticeDetail: BasePage() {
    @Composable
    override fun PageContent() {
        val stackEntry = navController.currentBackStackEntry
        // A missing argument yields "", while a missing back-stack entry yields null. The next
        // line turns null into "" as well, so the holder always receives a non-null keyword.
        val id = stackEntry?.arguments?.getString("id", "")
        // global data
        GroupNoticeKeywordHolder.setKeyword(id ?: "")
        // retrieve the states
        val viewmodelStoreOwner = LocalViewModelStoreOwner.current?.let {
            it
        } ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        // viewModel returns the same instance for the same owner, so detailState and imageStates
        // survive recomposition.
        val vm: GroupNoticeDetailVM = viewModel(viewModelStoreOwner = viewmodelStoreOwner)
        // states
        val groupNotice = vm.detailState
        val imagesBitmap = vm.imageStates
        Scaffold(
            topBar = { return@Scaffold ComposableSingletonsGroupNoticeDetailKt.appBarLambda() },
            content =  {
                Column(modifier = Modifier
                    .fillMaxSize()
                    .padding(it)
                    .background(ThemeExtraColors.whiteColor),
                    Arrangement.Top,
                    Alignment.Start) {
                    this@GroupNoticeDetail.NoticePage(groupNotice.value)
                    // idx is the position in imageStates and is also used to index the notice's
                    // images list, so both lists are assumed to line up. States that are still
                    // null are skipped but still use up an index. For example, if bitmap 1 is
                    // null, the image drawn for bitmap 2 still opens images[2].
                    imagesBitmap.forEachIndexed {idx: Int, state: MutableState<Bitmap?> ->
                        val passbyBmp = state.value
                        if (passbyBmp != null) {
                            Row(modifier = Modifier
                                .padding(top = 10.dp)
                                .fillMaxWidth(),
                                Arrangement.Center,
                                Alignment.Top) {
                                Image(
                                    bitmap = passbyBmp.asImageBitmap(),
                                    contentDescription = "",modifier = Modifier
                                        .fillMaxWidth(0.9f)
                                        .clickable() {
                                            // groupNotice.value is read when the tap happens, not
                                            // when the image was composed. A null images list
                                            // passes null to openLink.
                                            openLink(groupNotice.value.images?.get(idx))
                                        }
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    @Composable
    fun NoticePage(groupNotice: GroupNoticeItem) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            Arrangement.Top,
            Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                Arrangement.Top,
                Alignment.Start
            ) {
                Text(
                    text = groupNotice.title?:"",
                    fontSize = ThemeTextSizes.bodySize
                )
                // A missing creation time falls back to 0L and is still formatted and shown rather
                // than hidden.
                val timestamp = groupNotice.creatortime?:0L
                val showTime = TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(timestamp),true, true)
                // Builds the byline as the author name, a fixed label, and then the formatted
                // time. A null userName leaves the line starting with a space.
                val byWho = "${groupNotice.userName ?: ""} 发布于 $showTime"
                Text(
                    text = byWho,
                    modifier = Modifier.padding(top = 10.dp),
                    color = colorResource(id = R.color.text_h3), fontSize = 10.sp)
            }
            // Separates the horizontally padded header (title and byline) from the notice body
            // below it.
            Divider(thickness = 0.5.dp, color = Color(0xFFDBDBDB))
            Text(
                text = groupNotice.notice?:"",
                modifier = Modifier.padding(10.dp),
                fontSize = ThemeTextSizes.bodySize,
                softWrap = true
            )
        }
    }

    /**
     * The intent is built from the URL, which may be null, and the directory returned by
     * FileDirUtils.getDir(). It is then started with the page's context.
     */
    fun openLink(url:String?) {
        val intent = IntentBuilder.buildIntent(context,url, FileDirUtils.getDir())
        context.startActivity(intent)
    }
}
