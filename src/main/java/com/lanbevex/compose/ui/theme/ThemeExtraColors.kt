package com.lanbevex.compose.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Singleton of extra colors. overlayColor and darkColor are private, so nothing outside this
 * object can read them.
 */
object ThemeExtraColors {
    val lightColor = Color(4294309882L)
    val whiteColor = Color(4294967295L)
    private val overlayColor = Color(741291775)
    private val darkColor = Color(4281085750L)
}
