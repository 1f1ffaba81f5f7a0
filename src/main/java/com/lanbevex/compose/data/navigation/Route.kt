package com.lanbevex.compose.data.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NamedNavArgument

// 路由指的是在 导航中 每一个目的地

/**
 * Navigation entry pairing a required path with an optional title and arguments.
 */
class Route(
    val title: String? = null,//标题
    val path: String,//路由的路径
    val arguments: List<NamedNavArgument>? = null,//默认是没有参数的，如果有 就输入
    val page: @Composable (NavBackStackEntry) -> Unit // 路由所代表的界面
)
