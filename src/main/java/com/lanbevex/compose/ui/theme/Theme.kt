/*
 * Picks a Material 3 color scheme and, if asked, makes the status bar transparent before wrapping
 * content in MaterialTheme. When dynamicColor is set and the device runs Android 12 (S) or later,
 * the scheme comes from the system wallpaper colors. Otherwise one of the two fixed schemes below
 * is used. The status-bar change runs in a SideEffect, which applies it after each successful
 * composition.
 */
package com.lanbevex.compose.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Both fixed schemes share the same background color, ThemeExtraColors.lightColor. In that respect
 * they differ only in onBackground: Gray here and Black in the light scheme.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = primaryColor,
    secondary = dividerColor,
    tertiary = backgroundColor,
    background = ThemeExtraColors.lightColor,
    onBackground = Color.Gray
)

private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = borderColor,
    secondary = cardColor,
    tertiary = accentColor,
    background = ThemeExtraColors.lightColor,
    onBackground = Color.Black

)

@Composable
fun ComposeTutorialTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    isImmersiveStatusBar: Boolean = true,
    content: @Composable () -> Unit
) {
    // Example: with dynamicColor true on API 30, the first branch fails the SDK check and the
    // choice falls through to darkTheme. With the default dynamicColor false and a dark system
    // theme, the result is DarkColorScheme.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    val view = LocalView.current
    // Edit mode, such as a layout preview, skips the window change.
    if (!view.isInEditMode && isImmersiveStatusBar) {
        SideEffect {
            // This needs view.context to be an Activity, or the cast throws.
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Transparent.toArgb()
            //状态栏图标使用深色
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
        }
    }


    MaterialTheme(
        colorScheme = colorScheme,
        typography = ThemeTypography.typography,
        content = content
    )
}
