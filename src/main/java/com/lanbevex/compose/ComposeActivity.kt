/*
 * Hosts a Compose navigation graph inside an activity. PageContent draws MainNavHost, which
 * creates a nav controller, exposes it to child composables through LocalNavController, and
 * registers every entry of routes as a destination. The start destination is read from
 * currentPath, so launchWithPath must set it before the activity starts.
 */
package com.lanbevex.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanbevex.compose.data.navigation.routes
import com.lanbevex.compose.ui.common.BaseComposeActivity

class ComposeActivity : BaseComposeActivity() {

    override fun initView() {
    }

    @Composable
    override fun PageContent() {
        MainNavHost()
    }

    @Composable
    fun MainNavHost() {
        val mNavController = rememberNavController()
        CompositionLocalProvider(LocalNavController provides mNavController) {
            // An empty currentPath, as on a plain launch without launchWithPath, falls back to the
            // notice list route.
            val startDestination = currentPath.ifEmpty {
                "groupNoticeList"
            }
            NavHost(
                navController = mNavController,
                startDestination = startDestination,
                modifier = Modifier.fillMaxSize(),
            ) {
                routes.forEach { route ->
                    composable(route.path, route.arguments.orEmpty()) { route.page(it) }
                }
            }
        }
    }
}
