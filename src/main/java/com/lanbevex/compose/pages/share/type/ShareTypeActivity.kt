/*
 * Shows a share page that previews one shared item and lets the user pick where to send it.
 * initView copies two serialized intent extras into fields. PageContent then picks a preview from
 * the share bean's type and file list, and draws two destination rows built by SelectItem. Only
 * the friend row does real work: it opens a target-choosing screen carrying the share bean, then
 * finishes this page. The other row is drawn as disabled and only shows a toast when tapped.
 */
package com.lanbevex.compose.pages.share.type

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.image.IntentFactory

import com.lanbevex.compose.pages.share.model.ShareBean
import com.lanbevex.compose.pages.share.model.TransmitMsgBean
import com.lanbevex.compose.ui.common.BaseComposeActivity
import com.lanbevex.compose.ui.theme.ThemeExtraColors
import com.lanbevex.yzn_pro.R

import com.eva.android.widget.WidgetUtils

import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilterFactory

import app.util.BitmapLoader

/**
 * Keeps the incoming share data in nullable fields. When shareBean is null, every type check in
 * PageContent fails and the placeholder image is shown.
 */
class ShareTypeActivity : BaseComposeActivity() {
    private var transmitMsgBean: TransmitMsgBean? = null
    private var shareBean: ShareBean? = null

    companion object {}

    override fun preInit() {

    }

    override fun initView() {
        // The casts target nullable types, so a missing extra leaves the field null instead of
        // throwing. An extra of some other type would still fail the cast.
        transmitMsgBean = intent.getSerializableExtra("transmitMsgBean") as TransmitMsgBean?
        shareBean = intent.getSerializableExtra("__shareBean__") as ShareBean?
    }

    @Composable
    override fun PageContent() {
        Scaffold(topBar = {
            TopAppBar(getString(R.string.share))
        }) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // The branches are tested in order and only the first match renders. The image and
                // file previews also need a non-empty filePaths, so a type 1 or 5 share with no
                // paths drops through to the placeholder.
                Column(modifier = Modifier.fillMaxSize()) {
                    // type 1: image, 5: file, 0: text, 10004: link
                    if (shareBean?.type == 1 && shareBean?.filePaths?.isNotEmpty() == true) {
                        // Only the first path is previewed, even when the share lists several
                        // files.
                        val bitmap = BitmapLoader.loadLocalBitmap(shareBean!!.filePaths!![0])
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "",
                            modifier = Modifier.fillMaxWidth().height(178.dp).padding(16.dp)
                        )
                    } else if (shareBean?.type == 5 && shareBean?.filePaths?.isNotEmpty() == true) {
                        val fileName = shareBean!!.filePaths!![0]
                        // Keeps the text after the last slash. For "/sdcard/Download/a.pdf",
                        // lastIndexOf gives 16, so substring(17) yields "a.pdf". A path with no
                        // slash gives -1 + 1 = 0 and keeps the whole string.
                        val realFileName = fileName.substring(fileName.lastIndexOf("/") + 1)
                        Text(
                            text = "分享文件：$realFileName",
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            color = colorResource(R.color.text_h3),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3
                        )
                    } else if (shareBean?.type == 0) {
                        // A null text field is written into the label as the word "null" by the
                        // Kotlin string template.
                        Text(
                            text = "分享文字：${shareBean?.text}",
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            color = colorResource(R.color.text_h3),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3
                        )
                    } else if (shareBean?.type == 10004) {
                        // Link shares show the bean's title. The three-line limit with ellipsis
                        // cuts off long titles.
                        Text(
                            text = "分享链接：${shareBean?.title}",
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            color = colorResource(R.color.text_h3),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3
                        )
                    } else {
                        // Reached for any other type, a null bean, or an image or file share whose
                        // path list is null or empty.
                        Image(
                            painter = painterResource(id = R.drawable.no_photo),
                            contentDescription = "",
                            modifier = Modifier.fillMaxWidth().height(178.dp).padding(16.dp)
                        )
                    }

                    // Passes the share bean to the target chooser and finishes this page right
                    // after starting it, so pressing back in the chooser does not return here.
                    SelectItem(title = "分享至好友", onClick = {
                        val intent = IntentFactory.newTargetChooseIntent(
                            activityContext,
                            7,
                            TargetSourceFilterFactory.createLatestChattingFilter(
                                0,
                                ""
                            ),
                            null,
                            null,
                            shareBean, null
                        )
                        startActivity(intent)
                        finish()
                    })
                    // With disabled set, SelectItem shows a suffix and a toast instead of running
                    // onClick, so no click handler is supplied.
                    SelectItem(title = "分享至圈子", disabled = true)
                }
            }
        }
    }

    /**
     * Draws one destination row with an icon, a title and a trailing arrow. By default the divider
     * is shown, the row is enabled and a tap does nothing.
     */
    @Composable
    fun SelectItem(title: String, showDivider: Boolean = true, disabled: Boolean = false, onClick: () -> Unit = {}) {
        Column(modifier = Modifier.fillMaxWidth().background(ThemeExtraColors.whiteColor)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .padding(horizontal = 16.dp)
                    .clickable {
                        // A disabled row still takes taps; the tap shows an informational toast
                        // instead of calling onClick.
                        if (disabled) {
                            WidgetUtils.showToast(
                                activityContext,
                                "开发中...",
                                WidgetUtils.ToastType.INFO
                            )
                        } else onClick.invoke()
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(id = R.drawable.contact_list_header_my_groups_ico),
                        contentDescription = "",
                        modifier = Modifier.size(40.dp).padding(end = 10.dp)
                    )
                    // Disabled rows get an "unavailable for now" suffix after the title.
                    Text(
                        text = if (disabled) "$title(暂不可用)" else title
                    )
                }
                Image(
                    painter = painterResource(id = R.drawable.common_list_view_right_arrow),
                    contentDescription = "",
                    modifier = Modifier.size(20.dp)
                )
            }

            // The divider sits in the outer white column, not in the padded row, so it spans the
            // full width without the 16 dp side padding.
            if (showDivider) Divider(thickness = 0.5.dp, color = Color(0xFFDBDBDB))
        }
    }
}
