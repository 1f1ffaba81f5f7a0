package com.lanbevex.compose.ui.theme

import androidx.compose.ui.unit.sp

/**
 * Text sizes: body 16 sp, title 20 sp.
 */
object ThemeTextSizes {
    val bodySize = 16.sp
    val titleSize = 20.sp
}
