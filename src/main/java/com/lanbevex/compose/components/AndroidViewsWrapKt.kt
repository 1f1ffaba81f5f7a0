/*
 * Wraps a native Android CheckBox for Compose as a display-only indicator. The view is created
 * once at 22 dp with a custom drawable and clicks disabled. Its checked state then follows the
 * _isChecked argument on each recomposition.
 */
@file:JvmName("AndroidViewsWrapKt")

package com.lanbevex.compose.components

import android.widget.CheckBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.blankj.utilcode.util.ConvertUtils
import com.lanbevex.yzn_pro.R

/**
 * 使用原生android view绘制的CheckBox
 *
 * @param modifier
 * @param _isChecked
 */
@Composable
fun AndCheckBox(modifier: Modifier = Modifier, _isChecked: Boolean = false) {
    var checked by remember { mutableStateOf(false) }
    // This is overwritten on every recomposition, so the remembered state only mirrors the
    // parameter and the initial false is never shown.
    checked = _isChecked
    AndroidView(
        modifier = modifier, factory = { context ->
            CheckBox(context).apply {
                setWidth(ConvertUtils.dp2px(22f))
                setHeight(ConvertUtils.dp2px(22f))
                setButtonDrawable(R.drawable.chatting_get_location_pio_item_checkbox_selector)  // 设置自定义图标
                // Clicks are disabled so taps cannot change the box; its state comes only from the
                // caller.
                isClickable = false
                isChecked = checked
            }
        }, update = { checkBoxView ->
            checkBoxView.isChecked = checked
        }, onReset = {

        }, onRelease = {

        })
}
