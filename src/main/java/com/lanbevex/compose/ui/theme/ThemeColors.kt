@file:JvmName("ThemeColors")

package com.lanbevex.compose.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed app palette. Each value is built once through Compose Color, so every read returns the
 * same value.
 */
val primaryColor = Color(4291869951L)
val backgroundColor = Color(4291609308L)
val dividerColor = Color(4293900488L)
val borderColor = Color(4284895396L)
val accentColor = Color(4284636017L)
val cardColor = Color(4286403168L)
