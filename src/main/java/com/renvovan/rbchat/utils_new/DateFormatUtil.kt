/*
 * Formats the current moment with a caller-given SimpleDateFormat pattern in the default locale.
 */
package com.renvovan.rbchat.utils_new

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatUtil {
    fun formatNow(format: String): String {
        val formatter = SimpleDateFormat(format, Locale.getDefault())
        return formatter.format(Date())
    }
}
