/*
 * Holds one Policy that passes the privacy-shown and privacy-agreed flags to the search SDK.
 * beforePrivacyDialog must run before onPrivacyAccepted, because only it stores the context the
 * agreement call needs.
 */
package com.lanbevex.compose.utils

import android.content.Context
import com.amap.api.services.core.ServiceSettings

/**
 * 隐私合规：高德搜索 SDK 要求在弹出隐私政策前告知已展示、在用户同意后告知已同意，否则不能使用搜索。
 */
object PrivacyHelper {

    @JvmField
    val policy = Policy()

    class Policy {
        // Stores the application context only, so holding it does not keep an activity alive.
        private var context: Context? = null

        /** 弹出隐私政策对话框之前调用 */
        fun beforePrivacyDialog(context: Context) {
            this.context = context.applicationContext
            ServiceSettings.updatePrivacyShow(context, true, true)
        }

        /** 用户同意隐私政策后调用 */
        fun onPrivacyAccepted() {
            // Does nothing if beforePrivacyDialog has not run.
            context?.let { ServiceSettings.updatePrivacyAgree(it, true) }
        }
    }
}
