/*
 * Hosts a Compose screen inside an activity with a shared blocking progress dialog. onCreate runs
 * a fixed order: preInit, then initProgressDialog, then setContent, which wraps the subclass's
 * PageContent in a full-size themed Surface with the immersive status bar turned off, and finally
 * initView. Subclasses supply PageContent and initView. The progressDialog field links
 * initProgressDialog to showProgress, and showProgress works only once the dialog has been
 * assigned.
 */
package com.lanbevex.compose.ui.common

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanbevex.compose.ui.theme.ComposeTutorialTheme
import com.eva.android.widget.AProgressDialog
import com.eva.android.widget.BaseActivity

abstract class BaseComposeActivity : BaseActivity() {

    open fun preInit() {}

    /**
     * The dialog cannot be cancelled by back press or by touching outside it, so only
     * showProgress(false) closes it. An override that does not call super leaves progressDialog
     * null.
     */
    open fun initProgressDialog() {
        var dialog = AProgressDialog(this, "")
        progressDialog = dialog
        progressDialog!!.setCancelable(false)
        progressDialog!!.setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preInit()
        initProgressDialog()

        setContent {
            ComposeTutorialTheme(isImmersiveStatusBar = false) {
                // A surface container using the 'background' color from the theme
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    PageContent()
                }
            }
        }
        // initView runs only after setContent has been called, so it comes after the content is
        // registered.
        initView()
    }

    @Composable
    abstract fun PageContent()

    abstract fun initView()

    /**
     * 显示或关闭加载动画
     *
     * @param show
     */
    fun showProgress(show: Boolean) {
        // Both branches use !! on the dialog, so calling this before initProgressDialog has
        // assigned it throws NullPointerException.
        if (show) {
            progressDialog!!.show()
        } else {
            progressDialog!!.dismiss()
        }
    }

    private var progressDialog: AProgressDialog? = null

}
