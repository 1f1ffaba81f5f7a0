/*
 * Holds one approval status: its id, label, color and drawable icon.
 */
package com.renvovan.rbchat.logic.chat_root.components

import androidx.compose.ui.graphics.Color

data class StatusMap(
    val id: Int,
    val label: String,
    val color: Color,
    val icon: Int
)
