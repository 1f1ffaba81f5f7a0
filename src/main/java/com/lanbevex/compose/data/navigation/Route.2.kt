package com.lanbevex.compose.data.navigation

import app.func.q_2

/**
 * Navigation entry pairing a required path with an optional title and arguments.
 */
data class Route(
    val title: String? = null,
    val path: String,
    val arguments: List<*>? = null,
    val page: q_2<*, *, *, *>
)
