/*
 * Holds one page of face records parsed by Gson, with JSON keys taken from each SerializedName,
 * plus the page size, page number and total counts. Every property is nullable and has a default.
 */
package com.lanbevex.module_sign.activity.sign.main.face.manage

import androidx.compose.ui.graphics.ImageBitmap
import com.google.gson.annotations.SerializedName

data class ExamplePagedList(
    @SerializedName("faces")
    val faces: List<Face>? = listOf(),
    @SerializedName("page_size")
    val pageSize: Int? = 0,
    @SerializedName("page_number")
    val pageNumber: Int? = 0,
    @SerializedName("total_elements")
    val totalElements: Int? = 0,
    @SerializedName("total_pages")
    val totalPages: Int? = 0
) {
    /**
     * bitmap has no SerializedName and is a var, so a decoded image can be attached to a Face
     * after parsing.
     */
    data class Face(
        @SerializedName("image_id")
        val imageId: String? = "",
        @SerializedName("subject")
        val subject: String? = "",
        var bitmap: ImageBitmap? = null
    )
}
