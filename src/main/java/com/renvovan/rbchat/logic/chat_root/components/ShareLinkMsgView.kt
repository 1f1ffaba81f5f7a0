/*
 * Renders a chat message that shares a web link as a fixed-width white card built with Jetpack
 * Compose. setShareLinkContent parses the message text into a ShareLinkBean and places the
 * ShareLink composable into a ComposeView. The card shows a bold title beside a thumbnail, then a
 * thin divider, then the link address in small gray text.
 */
package com.renvovan.rbchat.logic.chat_root.components

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanbevex.compose.utils.DialogUtils
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.chat_root.model.Message
import com.renvovan.rbchat.logic.chat_root.model.ShareLinkBean

/**
 * Lays out the link card from the bean's fields and falls back to fixed text wherever a field is
 * null.
 */
@Composable
fun ShareLink(msgBean: ShareLinkBean, context: Context) {

    // Reads the thumbnail through DialogUtils; whenever the returned state holds null, the bundled
    // share-link icon is drawn instead.
    val imageState = DialogUtils.loadImageState(context, msgBean.imageURL, R.drawable.msg_icon_share_link)

    Column (
        modifier = Modifier
            .width(250.dp)
            .background(color = Color.White, shape = RoundedCornerShape(12.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title takes all the width left after the 50 dp thumbnail, so a long title wraps to
        // two lines and then ends in an ellipsis rather than pushing the image out.
        Row (
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp, top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = msgBean.title ?: "分享链接",
                modifier = Modifier.weight(1f).padding(end = 5.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // Composable code re-runs when state changes, so the card switches from the icon to
            // the bitmap once the state gets a value.
            if(imageState.value == null) {
                Image(
                    painter = painterResource(id = R.drawable.msg_icon_share_link),
                    contentDescription = "link",
                    modifier = Modifier.size(50.dp),
                    contentScale = ContentScale.Crop
                )
            } else {
                Image(
                    bitmap = imageState.value!!.asImageBitmap(),
                    contentDescription = "link",
                    modifier = Modifier.size(50.dp),
                    contentScale = ContentScale.Crop
                )
            }
        }

        // Draws a 0.5 dp light-gray line that separates the title row from the URL.
        Box (
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0xFFDBDBDB))
        )

        // A missing URL shows "--", and a long URL is cut to one line.
        Text(
            text = msgBean.webUrl ?: "--",
            modifier = Modifier
                .padding(horizontal = 15.dp, vertical = 2.dp),
            color = Color.Gray,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Fills the given view with the card for this message; a null view does nothing.
 */
fun setShareLinkContent(view: ComposeView?, message: Message, context: Context) {

    // If the text cannot be parsed, an empty bean is used, so the card still shows its fallback
    // title and "--".
    val msgBean = ShareLinkBean.fromJson(message.text) ?: ShareLinkBean()
    view?.setContent {
        ShareLink(msgBean, context)
    }
}
