/*
 * Gson-mapped record of an uploaded picture: URL, file names, storage paths, extension, content
 * type, size, creation time and thumbnail fields. Every property has a default, so Kotlin
 * generates a no-argument constructor that Gson calls, and an absent JSON field keeps its default
 * rather than becoming null.
 */
package com.lanbevex.module_sign.activity.sign.out

import com.google.gson.annotations.SerializedName

/**
 * Only url is var, so it alone can be reassigned after parsing; the Any? fields accept any JSON
 * shape.
 */
data class PicRetItem(
    @SerializedName("id")
    val id: Any? = Any(),
    @SerializedName("url")
    var url: String? = "",
    @SerializedName("size")
    val size: Int? = 0,
    @SerializedName("filename")
    val filename: String? = "",
    @SerializedName("originalFilename")
    val originalFilename: String? = "",
    @SerializedName("basePath")
    val basePath: String? = "",
    @SerializedName("path")
    val path: String? = "",
    @SerializedName("ext")
    val ext: String? = "",
    @SerializedName("contentType")
    val contentType: String? = "",
    @SerializedName("platform")
    val platform: String? = "",
    @SerializedName("thUrl")
    val thUrl: Any? = Any(),
    @SerializedName("thFilename")
    val thFilename: Any? = Any(),
    @SerializedName("thSize")
    val thSize: Any? = Any(),
    @SerializedName("thContentType")
    val thContentType: Any? = Any(),
    @SerializedName("objectId")
    val objectId: Any? = Any(),
    @SerializedName("objectType")
    val objectType: Any? = Any(),
    @SerializedName("attr")
    val attr: PicRetAttr? = PicRetAttr(),
    @SerializedName("createTime")
    val createTime: String? = ""
) {

    /**
     * Has no properties, so Gson keeps none of the attr object's contents.
     */
    class PicRetAttr()

}
