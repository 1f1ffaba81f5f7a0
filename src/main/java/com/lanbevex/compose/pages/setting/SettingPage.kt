/*
 * A settings screen with two rows, message font size and WebView kernel, each opening its own
 * dropdown anchored at the row's top end. The labels and menu visibility flags are mutableStateOf
 * fields, so changing them recomposes the page. The labels start from ChatRoomSettings.instance
 * when the page is constructed. Clicking a row sets its visibility flag to true. Picking an item
 * writes the value back to ChatRoomSettings, refreshes the label and closes the menu. Dismissing a
 * menu only closes it.
 */
package com.lanbevex.compose.pages.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lanbevex.compose.ui.common.BasePage
import com.lanbevex.compose.ui.theme.ThemeExtraColors
import com.renvovan.rbchat.utils_new.ChatRoomSettings
import com.lanbevex.yzn_pro.R

class SettingPage : BasePage() {

    // 消息字号菜单显示状态
    private val showFontSizeMenu = mutableStateOf(false)

    // 显示当前字号
    private val fontSizeLabel = mutableStateOf(computeFontSizeLabel())

    // 切换WebView内核菜单显示状态
    private val showKernelMenu = mutableStateOf(false)

    // 显示当前内核
    private val kernelLabel = mutableStateOf(if (ChatRoomSettings.instance.isUseX5) "X5" else "系统")

    // 预留状态，当前未使用
    private val pendingFlag = mutableStateOf(false)

    /**
     * Only exactly 14f shows as the default label; any other size is truncated by toInt, so 16.5f
     * would read "16sp".
     */
    private fun computeFontSizeLabel(): String {
        val fs = ChatRoomSettings.instance.chatFontSize
        return if (fs == 14f) "默认" else "${fs.toInt()}sp"
    }

    // 聊天背景标签
    private val themeLabel = mutableStateOf(computeThemeLabel())

    /**
     * Any non-empty chatBackground counts as custom; only the empty string maps to the default
     * label.
     */
    private fun computeThemeLabel(): String {
        val bg = ChatRoomSettings.instance.chatBackground
        return if (bg.isEmpty()) "默认" else "自定义"
    }



    /**
     * Reading fontSizeLabel.value, kernelLabel.value and the two menu flags inside composition is
     * what makes the rows and menus update after a selection.
     */
    @Composable
    override fun PageContent() {
        Scaffold(
            topBar = {
                Text("设置", Modifier.padding(10.dp))
            },
            content = { innerPadding: PaddingValues ->

                Box(
                      Modifier.fillMaxSize().padding(innerPadding)
                ) {

                    Column(Modifier) {

                        Spacer(modifier = Modifier.fillMaxWidth().height(15.dp))
                        // 消息字体大小配置
                        Box(Modifier.fillMaxWidth()) {


                            // The row only opens the menu; the selection and closing happen in
                            // applyFontSize or on dismiss.
                            MenuItem("消息字体大小", fontSizeLabel.value){
                                showFontSizeMenu.value = true
                            }
                            // 字号下拉菜单（上方锚定）
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                            ) {
                                // Placed as a sibling of the row in the same full-width Box, so
                                // the dropdown positions itself against the row's top-right corner
                                // instead of the whole column.
                                DropMenu()
                            }
                        }

                        Box(Modifier.fillMaxWidth()) {


                            // Same pattern as the font row, driven by showKernelMenu and
                            // kernelLabel.
                            MenuItem("切换webView内核", kernelLabel.value) {
                                showKernelMenu.value = true
                            }
                            // 内核下拉菜单（上方锚定）
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                            ) {
                                DropMenuWebView()
                            }
                        }

                    }


                }
            }
        )
    }


    // 字体大小 下拉
    @Composable
    fun DropMenu(){
        // The sizes offered run from 14 to 20; 14 is labelled as default to match the 14f check in
        // computeFontSizeLabel.
        DropdownMenu(expanded = showFontSizeMenu.value,
            onDismissRequest = { showFontSizeMenu.value = false }) {
            DropdownMenuItem(
                { Text("默认") },
                onClick = { applyFontSize(14) })
            DropdownMenuItem(
                { Text("15sp") },
                onClick = { applyFontSize(15) })
            DropdownMenuItem(
                { Text("16sp") },
                onClick = { applyFontSize(16) })
            DropdownMenuItem(
                { Text("17sp") },
                onClick = { applyFontSize(17) })
            DropdownMenuItem(
                { Text("18sp") },
                onClick = { applyFontSize(18) })
            DropdownMenuItem(
                { Text("19sp") },
                onClick = { applyFontSize(19) })
            DropdownMenuItem(
                { Text("20sp") },
                onClick = { applyFontSize(20) })
        }
    }
    // webview加载 下拉
    @Composable
    fun DropMenuWebView(){
        // Passes false for the system kernel and true for X5 to applyKernelChoice.
        DropdownMenu(expanded = showKernelMenu.value,
            onDismissRequest = { showKernelMenu.value = false }) {
            DropdownMenuItem(
                { Text("系统") },
                onClick = { applyKernelChoice(false) })
            DropdownMenuItem(
                { Text("X5") },
                onClick = { applyKernelChoice(true) })
        }
    }


    /**
     * 设置消息字体大小
     */
    private fun applyFontSize(size: Number) {
        // The label is recomputed after the store because computeFontSizeLabel reads back from
        // ChatRoomSettings. For example, applyFontSize(17) stores 17f, which shows as "17sp".
        ChatRoomSettings.instance.chatFontSize = size.toFloat()
        fontSizeLabel.value = computeFontSizeLabel()
        showFontSizeMenu.value = false
    }

    /**
     * 切换 WebView 内核
     * @param useX5 是否使用 X5
     */
    private fun applyKernelChoice(useX5: Boolean) {
        // Unlike the font label, this label is set from the parameter rather than read back from
        // ChatRoomSettings.
        ChatRoomSettings.instance.isUseX5 = useX5
        kernelLabel.value = if (useX5) "X5" else "系统"
        showKernelMenu.value = false
    }

    /**
     * A single 55dp settings row with the title on the left and the description plus an arrow on
     * the right. A divider is drawn below unless showDivider is false.
     */
    @Composable
    fun MenuItem(
        title: String,
        desc : String = "",
        showDivider:Boolean = true,
        onClick: () -> Unit = {}
        ){
        Column(
            Modifier.fillMaxWidth().background(ThemeExtraColors.whiteColor)
        ) {
            // Because clickable comes before padding, the whole row width, including the 10dp side
            // padding, responds to taps.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(55.dp)

                    .clickable{ onClick()}
                    .padding(horizontal = 10.dp)
                ,
                Arrangement.SpaceBetween,
                Alignment.CenterVertically
            ) {
                Text(title)
                Row(
                    Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Even with an empty desc, the 10dp end padding still separates the arrow from
                    // the right edge of the text area.
                    Text(desc, modifier = Modifier.padding(end = 10.dp))
                    Image(
                        painterResource(R.drawable.common_list_view_right_arrow_small),
                        "",
                        Modifier.requiredSize(18.dp)
                    )

                }

            }
            // A 0.5dp grey line under the row, drawn only when showDivider is true.
            if(showDivider) {
                Divider(
                    thickness = 0.5.dp,
                    color = Color(0xFFDBDBDB)
                )
            }

        }


    }


}
