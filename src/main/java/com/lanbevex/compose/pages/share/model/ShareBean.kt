/*
 * Serializable bundle of what to share: a numeric type, text, title, link, thumbnail and file
 * paths.
 */
package com.lanbevex.compose.pages.share.model

import java.io.Serializable

data class ShareBean(
    var type: Int = 0,
    var text: String? = null,
    var title: String? = null,
    var url: String? = null,
    var thumbUrl: String? = null,
    var filePaths: MutableList<String>? = ArrayList()
) : Serializable
