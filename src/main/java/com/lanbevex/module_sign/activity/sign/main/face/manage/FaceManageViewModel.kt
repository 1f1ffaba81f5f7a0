/*
 * Keeps the current user's face records for a Compose screen. It lists the records for the user
 * key, then downloads each record's image and adds the face to an observable list once its bytes
 * arrive. A generation counter makes callbacks from an outdated load do nothing. A
 * pending-download count hides the progress indicator after the last image callback. A successful
 * delete reloads the whole list.
 */
package com.lanbevex.module_sign.activity.sign.main.face.manage

import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import com.lanbevex.compose.ComposeActivity
import com.lanbevex.compose.network.ResultCallback
import face.ImageFileUtils
import face.FaceHttpClient
import okhttp3.Request
import toast.ToastUtils

class FaceManageViewModel(
    var composeActivity: ComposeActivity,
) : ViewModel() {

    /**
     * Records from the latest listing, including ones without an imageId; cleared at the start of
     * every load.
     */
    val faces = mutableListOf<ExamplePagedList.Face>()

    /**
     * State list the UI observes. It grows one face at a time as downloads succeed, so its order
     * follows completion order, not listing order.
     */
    val loadedFaces = mutableStateListOf<ExamplePagedList.Face>()

    private var userKey: String = ""

    /**
     * Raised by every load. Download callbacks capture the value when they start and return early
     * if it changed, so a refresh during downloads adds no old faces and leaves the new count
     * alone.
     */
    private var loadGeneration = 0

    /**
     * Downloads still outstanding for the current generation. For example, 3 faces of which 2 have
     * an imageId start it at 2, and the second callback hides the progress indicator.
     */
    private var pendingDownloads = 0

    /**
     * userKey must be set before loadFaces, because the listing request sends it.
     */
    init {
        initUserKey()
        loadFaces()
    }

    /**
     * 下载图片
     */
    private fun downloadImage() {
        if (faces.isEmpty()) {
            return
        }

        val generation = loadGeneration
        // Only faces with an imageId are requested, so this count matches the number of callbacks
        // that will arrive.
        pendingDownloads = faces.count { it.imageId != null }
        // With nothing to download, return before showing progress; the listing callback has
        // already hidden it.
        if (pendingDownloads == 0) {
            return
        }

        composeActivity.showProgress(true)

        faces.forEach { face ->

            val imageId = face.imageId
            if (imageId != null) {
                FaceHttpClient.downloadImage(imageId, object : ResultCallback<ByteArray>() {
                    override fun onError(request: Request, exception: Exception) {
                        // An outdated error shows no toast and leaves the count alone, because the
                        // newer load has reset it.
                        if (generation != loadGeneration) {
                            return
                        }
                        ToastUtils.showToast("下载失败！")

                        // A failed download still counts toward completion.
                        if (--pendingDownloads == 0) {
                            composeActivity.showProgress(false)
                        }
                    }

                    override fun onResponse(
                        response: ByteArray?,
                        response_code: Int?,
                        response_message: String?
                    ) {
                        if (generation != loadGeneration) {
                            return
                        }
                        // The last download to finish hides the progress indicator, on
                        // success and on error alike.
                        if (--pendingDownloads == 0) {
                            composeActivity.showProgress(false)
                        }
                        // 在这里处理响应的字节数组
                        // response 是你从服务器获得的字节数组
                        if (response == null || response.isEmpty()) {
                            // The count was already lowered above, so an empty body only means
                            // this face is never shown.
                            return
                        }

                        val imageBitmap =
                            BitmapFactory.decodeByteArray(response, 0, response.size).asImageBitmap()
                        face.bitmap = imageBitmap

                        // State list change, which lets the UI show this face.
                        loadedFaces.add(face)
                    }
                })
            }
        }
    }

    private fun loadFaces() {
        // Raised before clearing, so callbacks still in flight from the previous load are ignored.
        loadGeneration++
        composeActivity.showProgress(true)
        faces.clear()
        loadedFaces.clear()

        val callback = object : ResultCallback<ExamplePagedList>() {
            override fun onError(request: Request, exception: Exception) {
                composeActivity.showProgress(false)
                ToastUtils.showError(exception.message)
            }

            override fun onResponse(response: ExamplePagedList?, response_code: Int?, response_message: String?) {
                // Hidden here; downloadImage shows it again only if some face has an image.
                composeActivity.showProgress(false)
                val facesNew = response?.faces
                // A null or empty listing leaves faces empty, and downloadImage then returns at
                // once.
                if (facesNew != null && facesNew.isNotEmpty()) {
                    faces.addAll(facesNew as MutableList<ExamplePagedList.Face>)
                }

                downloadImage()
            }
        }

        FaceHttpClient.listFaces(userKey, callback)
    }

    /**
     * 初始化userKey
     */
    private fun initUserKey() {
        // Nickname and uid joined by an underscore, the key the face setting screen registers with.
        userKey = ImageFileUtils.getUserId()
    }

    /**
     * 根据imageId删除一个人脸
     * @param imageId
     */
    fun deleteFace(imageId: String) {
        composeActivity.showProgress(true)
        FaceHttpClient.deleteFace(imageId, object : ResultCallback<ExamplePagedList.Face>() {
            override fun onError(request: Request, exception: Exception) {
                composeActivity.showProgress(false)
                ToastUtils.showError("删除失败！")
            }

            override fun onResponse(response: ExamplePagedList.Face?, response_code: Int?, response_message: String?) {
                composeActivity.showProgress(false)
                // Only a reply carrying an imageId counts as a deletion; a reply without one is
                // reported as a failure.
                if (response?.imageId != null) {
                    ToastUtils.showToast("删除成功！")
                    // Reloads the full list from the server instead of removing the face locally.
                    refreshFaces()
                } else {
                    ToastUtils.showError("删除失败！")
                }
            }
        })
    }

    /**
     * 刷新人脸列表
     */
    fun refreshFaces() {
        loadFaces()
    }
}
