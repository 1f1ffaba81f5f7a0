/*
 * Base for screens composed inside ComposeActivity. Screen fills the lateinit context, intent and
 * navController fields from composition locals, then calls handleIntent, PageContent and onInit in
 * that order. Until Screen has run, reading those fields throws
 * UninitializedPropertyAccessException. createIntent builds an explicit Intent for
 * ComposeActivity.
 */
package com.lanbevex.compose.ui.common

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.lanbevex.compose.ComposeActivity
import com.lanbevex.compose.LocalNavController

abstract class BasePage {

    lateinit var context: Context

    lateinit var intent: Intent

    lateinit var navController: NavHostController

    /**
     * 加载子类页面
     */
    @Composable
    fun Screen() {
        context = LocalContext.current
        // The cast requires the hosting context to be a ComposeActivity; any other context throws
        // ClassCastException.
        intent = (LocalContext.current as ComposeActivity).intent
        navController = LocalNavController.current

        handleIntent(intent)

        PageContent()

        // onInit is called in the composable body, so it runs again on every recomposition of
        // Screen, not just once.
        onInit()
    }

    /**
     * 显示页面内容的方法，子类实现自己的布局
     */
    @Composable
    abstract fun PageContent()

    /**
     * 预留出布局初始化完成后执行的方法，在[PageContent]之后执行
     */
    open fun onInit() {

    }

    /**
     * 处理[Intent]
     */
    open fun handleIntent(intent: Intent) {

    }

    /**
     * 创建启动[ComposeActivity]的Intent
     */
    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, ComposeActivity::class.java)
        }
    }
}
