/*
 * Holds one calendar day cell's label, number, flags and date.
 */
package com.lanbevex.compose.pages.sign.main

data class DayItemBean (
    var weekLabel: String,
    var day: Int,
    var isNormal: Boolean, // 是否是正常的日期
    var dateStr: String = "",
    var actived:Boolean? =false // 是否是当前选中的
)
