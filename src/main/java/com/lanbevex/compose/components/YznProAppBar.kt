/*
 * Draws a fixed-colour top app bar: a strip that fills the status-bar inset, a 50dp row, and a
 * thin divider underneath. The row is split into three weighted boxes: an optional back button, a
 * caller-supplied title slot, and an optional clickable action text. The back button pops the
 * given NavController, or falls back to the hosting Activity. appBarTitle is a ready-made title
 * for the middle slot.
 */
package com.lanbevex.compose.components

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.lanbevex.compose.ui.theme.ThemeTextSizes

/**
 * Shows a single-line title at the theme's title size; text that is too long is cut with an
 * ellipsis instead of wrapping.
 */
@Composable
fun appBarTitle(title:String, modifier: Modifier = Modifier){
    Text(text = title, modifier= modifier,
        fontSize = ThemeTextSizes.titleSize,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )

}

/**
 * Only one action label is shown, and actionText takes priority over boldActionText. Both labels
 * call the same onActionPressed. If both strings are empty, no action appears.
 */
@Composable
fun yznProAppBar(modifier:Modifier=Modifier,
                 title: @Composable () -> Unit,
                 actionText:String="",
                 boldActionText:String="",
                 onActionPressed: () -> Unit ={},
                 hasNaviIcon: Boolean = true,
                 onNavIconPressed: () -> Unit ={},
                 navController: NavController?=null){
    // These colours are fixed ARGB values and do not follow MaterialTheme, so the bar looks the
    // same in any theme.
    val appbarBackground=Color(0xFFFAFAFA)
    val textColor=Color(0xFFC1342D)
    val divider=Color(0xFFDBDBDB)
    val context=LocalContext.current
    val density = LocalDensity.current
    // The status-bar inset is read in pixels and converted to dp with the current density, so the
    // spacer below matches the real inset height.
    val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    Column(modifier= Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start){
        // The spacer paints the area behind the status bar in the bar's background colour, so the
        // bar appears to extend to the top edge.
        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(statusBarHeight)
            .background(appbarBackground))
        // With weights 1:2:1, a 360dp-wide row gives boxes of 90, 180 and 90dp. The side boxes
        // keep their share even when empty, so the title stays centred.
        Row (modifier=Modifier.fillMaxWidth().height(50.dp).background(appbarBackground),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically){
            Box(modifier=Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                if(hasNaviIcon){
                    IconButton(onClick={
                        // Without a NavController, fall back to the hosting Activity's back handling
                        if (navController!=null) {navController.popBackStack()} else {
                            // If there is no NavController and the context is not an Activity, the
                            // button does nothing.
                            if (context is Activity) {context.onBackPressed()}
                        }
                    },
                        modifier= Modifier.width(40.dp),
                        colors = IconButtonDefaults.iconButtonColors(contentColor = textColor)){
                        Icon(Icons.AutoMirrored.Filled.ArrowBack,
                            "backIcon")
                    }
                }
            }
            Box(modifier=Modifier.weight(2f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                title()
            }
            Box(modifier=Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
                //actionText默认为空，普通文本
                if (actionText.length>0){
                    Text(modifier=Modifier
                        .padding(end=12.dp)
                        .clickable{
                        onActionPressed()
                    },
                        text = actionText,
                        color = textColor,
                        softWrap = false,
                        style = MaterialTheme.typography.titleMedium)
                }

                else if (boldActionText.length>0){
                    // This label uses a fixed 25sp bold size instead of the theme typography used
                    // by the plain label.
                    Text(modifier=Modifier
                        .padding(end=12.dp)
                        .clickable{
                            onActionPressed()
                        },
                        text=boldActionText,
                        color= textColor,
                        fontSize=25.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                    )
                }
            }
        }
        // A 0.5dp line separates the bar from the content below it.
        Box(modifier=Modifier.fillMaxWidth().height(0.5.dp).background(divider))
    }

}
