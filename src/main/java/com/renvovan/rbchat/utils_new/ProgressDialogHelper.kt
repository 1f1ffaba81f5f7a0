/*
 * Keeps at most one blocking progress dialog: showing one dismisses the previous dialog first, and
 * dismissing clears the reference so repeat calls do nothing.
 */
package com.renvovan.rbchat.utils_new

import android.content.Context
import com.eva.android.widget.AProgressDialog
import com.renvovan.rbchat.MyApplication

object ProgressDialogHelper {
    private val application: MyApplication = MyApplication.getInstance()
    private var progressDialog: AProgressDialog? = null

    fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun showProgress(context: Context, message: String?) {
        progressDialog?.dismiss()
        // A null message falls back to the default waiting text.
        progressDialog = AProgressDialog(context, message ?: "请稍候...")
        // Back presses and outside taps cannot close it, so dismissProgress must be called.
        progressDialog!!.setCancelable(false)
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.show()
    }
}
