/*
 * Holds the nav controller composition local and the route path that ComposeActivity reads as its
 * start destination.
 */
@file:JvmName("ComposeActivityKt")

package com.lanbevex.compose

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.compositionLocalOf
import androidx.navigation.NavHostController

/**
 * Reading this outside its provider throws rather than returning a default.
 */
val LocalNavController = compositionLocalOf<NavHostController> { error("MainNavController error") }

var currentPath = ""
    private set

fun launchWithPath(context: Context, intent: Intent, path: String) {
    currentPath = path
    context.startActivity(intent)
}
