/*
 * Hands out the SPUtils store named __common_pref__ for shared settings.
 */
package com.renvovan.rbchat.utils_new

import com.blankj.utilcode.util.SPUtils

object CommonPrefsHolder {
    fun getCommonPref(): SPUtils {
        return SPUtils.getInstance("__common_pref__")
    }
}
