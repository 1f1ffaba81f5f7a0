/*
 * Manages the photos attached to an outside sign-in: a Compose grid shows captured shots with
 * delete and add tiles, the add tile starts the camera into a temporary URI, and addCapturedPhoto
 * watermarks and compresses the shot into the shared selectedPics list. Two upload paths read that
 * list: uploadSignPics sends every photo plus form JSON in one multipart request, while
 * uploadPicsToServer sends each photo separately and gathers the returned items in uploadedPics
 * until the whole batch is back, then hands them to the activity. Both paths show a loading
 * indicator on start, retry a failed request once and log to a file through configureSignLogger.
 * The add tile must run before addCapturedPhoto, because it sets tempImageUri.
 */
package com.lanbevex.module_sign.activity.sign.out

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.image.ImageFiles
import app.image.PickerIntents
import app.render.ComposerBuilder
import com.blankj.utilcode.util.UriUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.lanbevex.compose.network.ResultCallback
import com.lanbevex.compose.network.OaApi
import com.lanbevex.yzn_pro.R
import com.eva.android.widget.ActivityRoot
import com.eva.android.widget.WidgetUtils
import com.google.gson.Gson
import com.renvovan.rbchat.MyApplication
import toast.ToastUtils
import app.util.BitmapLoader
import app.util.IntentBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import files.FileUtils
import app.render.model.OverlayItem
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val TAG = "UploadPicsView"

/**
 * Set by the add tile before the camera opens and read back by addCapturedPhoto; it holds only the
 * latest target, so a second launch before a result arrives replaces the first URI.
 */
private var tempImageUri: Uri? = null

/**
 * A snapshot state list of absolute paths to watermarked files, so adding or removing a path makes
 * UploadPics recompose.
 */
private val selectedPics = mutableStateListOf<String>()
/**
 * Filled by the per-photo callbacks in uploadPic; its size, compared with the batch count, tells
 * when every photo of a batch has come back.
 */
val uploadedPics = mutableListOf<PicRetItem>()
/**
 * One flag at file level used by uploadSignPics. It allows a single retry after a failure and
 * is reset after any response or after the second failure.
 */
private var isRetried = false

/**
 * Returns the live state list itself, so changes a caller makes show up in the grid.
 */
fun getSelectedPics() = selectedPics

fun clearSelectedPics() {
    selectedPics.clear()
}

fun isSelectedPicsEmpty() = selectedPics.isEmpty()

/**
 * Changes the process-wide LogUtils configuration on each call: file logs go to a sign_logs folder
 * in the app data path, external storage first, with the prefix sign_api, are kept five days, and
 * console output stays on.
 */
fun configureSignLogger() {
    LogUtils.getConfig()
        .setDir(
            "${PathUtils.getAppDataPathExternalFirst()}${File.separator}"
                    + "sign_logs${File.separator}"
        )
        .setFilePrefix("sign_api")
        .setSaveDays(5)
        .setLog2FileSwitch(true)
        .setConsoleSwitch(true)
}

/**
 * Draws one 100 dp tile; index is the photo's position in selectedPics at composition time and is
 * used only by the delete icon.
 */
@Composable
fun PicPreview(path: String, index: Int, context: Context) {
    val bitmap = BitmapLoader.loadLocalBitmap(path).asImageBitmap()

    Box(
        modifier = Modifier
            .width(100.dp)
            .height(100.dp)
            .padding(bottom = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            bitmap = bitmap,
            contentDescription = "",
            modifier = Modifier
                .fillMaxSize()
                .clickable {
                    // Tapping the photo opens it in a viewer via the intent IntentBuilder creates
                    // for this path.
                    context.startActivity(
                        IntentBuilder.createImageViewIntent(context, path)
                    )
                },
            contentScale = ContentScale.Inside,
        )

        Image(
            painter = painterResource(id = R.drawable.ic_sign_image_del),
            contentDescription = "",
            modifier = Modifier
                .width(25.dp)
                .height(25.dp)
                .align(Alignment.TopEnd)
                .clickable {
                    // Removing shifts later entries down, and the recomposed grid gives each
                    // remaining tile its new index.
                    selectedPics.removeAt(index)
                }
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UploadPics(context: Context) {
    // Previews wrap across rows with 10 dp gaps, and the add tile always comes last.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        selectedPics.forEachIndexed { index, pathStr ->
            PicPreview(pathStr, index, context)
        }

        Image(
            painter = painterResource(id = R.drawable.message_chat_group_notice_add_img),
            contentDescription = "",
            modifier = Modifier
                .width(100.dp)
                .height(100.dp)
                .padding(bottom = 10.dp)
                .clickable {
                    // A fresh timestamped URI is made on each tap and kept at file level, because
                    // the camera result reaches the activity later rather than this lambda.
                    tempImageUri = ImageFiles.getTimestampedImageUri(context, "outSign_tmp_img")

                    if (tempImageUri != null) {
                        // The cast throws ClassCastException if context is not an Activity; the
                        // activity's result handling has to match request code 7777.
                        PickerIntents.captureImage(
                            context as Activity,
                            tempImageUri,
                            7777
                        )
                    } else {
                        // Without a URI the camera is not started and only a warning toast is
                        // shown.
                        WidgetUtils.showToast(context, "无法获取存储信息！", WidgetUtils.ToastType.WARN)
                    }
                }
        )
    }
}

/**
 * Sends every selected photo and the sign-in form in one request; only OutSignTdtActivity supplies
 * form data and acts on success, while the other two activity types send an empty form string.
 */
fun uploadSignPics(activity: Activity) {
    configureSignLogger()

    if (selectedPics.isEmpty()) {
        WidgetUtils.showToast(activity, "请拍摄打卡照片！", WidgetUtils.ToastType.WARN)
        return
    }

    (activity as ActivityRoot).showLoading(true)

    // Stays an empty string unless the activity is OutSignTdtActivity.
    var signParams = ""
    if (activity is OutSignActivity) {
    } else if (activity is OutSignTdtActivity) {
        signParams = Gson().toJson(activity.buildSignParams())
    } else if (activity is OutSignBdActivity) {
    }

    val requestBody = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("folderName", "WebAnnexFile/oa/outsign/")
        .addFormDataPart("fileName", "")
        .addFormDataPart("outsideapplyFormJson", signParams)
        .apply {
            // Collects index, name and byte length of each photo, used only for the log line
            // below.
            var sizeList = mutableListOf<Map<String, Any>>()

            // Iterates over a copy, so a removal from selectedPics during building does not
            // disturb the loop.
            selectedPics.toList().forEachIndexed { index, pathStr ->
                File(pathStr).let {
                    val fileName = it.name
                    sizeList.add(mapOf("index" to index, "filename" to fileName, "filesize" to it.length()))

                    // OkHttp file bodies read the file when the request is written, so this timing
                    // covers only building the part, and the file must still exist for the send
                    // and any retry.
                    val start = System.currentTimeMillis()
                    addFormDataPart(
                        "files",
                        fileName,
                        it.asRequestBody("image/jpeg".toMediaType())
                    )
                    val end = System.currentTimeMillis()
                    Log.d(TAG, "打卡图片asBody时长：${end - start}")
                    LogUtils.file(TAG, "打卡图片asBody时长：${end - start}\n")
                }
            }

            val picInfoStr = Gson().toJson(sizeList)
            LogUtils.file(TAG, "${System.currentTimeMillis()}" +
                    "-发起请求，打卡图片信息：${picInfoStr}\n")
            Log.e(TAG, "${System.currentTimeMillis()}" +
                    "-发起请求，打卡图片信息：${picInfoStr}\n")
        }
        .build()

    val callback = object: ResultCallback<PicRetItem>() {
        override fun onResponse(item: PicRetItem?, code: Int?, msg: String?) {
            LogUtils.file(TAG, "${System.currentTimeMillis()}" +
                    "-请求结果：data: ${Gson().toJson(item)}" +
                    "  msg: ${msg}\n")
            Log.e(TAG, "${System.currentTimeMillis()}-" +
                    "请求结果：data: ${Gson().toJson(item)}" +
                    "  msg: ${msg}\n")

            (activity as ActivityRoot).showLoading(false)

            // A null code counts as failure, and the server message is shown as a toast.
            if (code != null && code == 200) {
                if (activity is OutSignActivity) {
                } else if (activity is OutSignTdtActivity) {
                    activity.gotoSignResult()
                } else if (activity is OutSignBdActivity) {
                }
            } else {
                ToastUtils.toastPre(msg)
            }

            // Resetting lets the next submission get its own retry.
            isRetried = false
        }

        override fun onError(request: Request, exception: Exception) {
            val errorStr = Log.getStackTraceString(exception)
            LogUtils.file(TAG, "${System.currentTimeMillis()} - onError\n" +
                    "${errorStr}\n")
            Log.e(TAG, "${System.currentTimeMillis()} - onError\n" +
                    "${errorStr}\n")

            // On the first failure the same body and callback are resent after a 500 ms pause that
            // blocks the thread calling onError.
            if (!isRetried) {
                isRetried = true
                LogUtils.file(TAG, "${System.currentTimeMillis()} - 第一次失败，开始重试\n")
                Thread.sleep(500)
                OaApi.submitClock(requestBody, this)
            } else {
                // On the second failure the base class handles the error, loading is hidden and
                // the flag is cleared for later submissions.
                super.onError(request, exception)

                (activity as ActivityRoot).showLoading(false)
                isRetried = false
            }
        }
    }

    OaApi.submitClock(requestBody, callback)
}

/**
 * addrStrs needs at least two entries, place then address, or saveWatermarkedImage throws
 * ArrayIndexOutOfBoundsException.
 */
fun addCapturedPhoto(context: Context, addrStrs: Array<String>) {
    configureSignLogger()

    // Returns silently when no capture was started.
    if (tempImageUri == null) {
        return
    }

    val file = UriUtils.uri2File(tempImageUri!!)

    val options = BitmapFactory.Options().apply {
        // Decodes at half width and height, so a 4000x3000 photo becomes 2000x1500 before
        // watermarking.
        inSampleSize = 2
    }

    BitmapLoader.loadLocalBitmap(file.absolutePath, options).apply watermark@ {
        val bitmap = this@watermark

        val filePath = saveWatermarkedImage(context, bitmap, addrStrs)
        // The appended path makes the grid recompose with the new tile.
        selectedPics.add(filePath)
    }
}

/**
 * Connects the grid to a ComposeView that lives in a view-based layout.
 */
fun setUploadPicsViewContent(view: ComposeView, context: Context) {
    view.setContent {
        UploadPics(context)
    }
}

fun saveWatermarkedImage(
    context: Context, bitmap: Bitmap, addrStrs: Array<String>
): String {
    // The watermark's first line is the nickname of the local user taken from the app's IM
    // manager.
    val name = MyApplication.getInstance().imManager.getLocalUserInfo().getNickname()
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
    val position = "签到地点：${addrStrs[0]}"
    val address = "签到地址：${addrStrs[1]}"

    // PositionY steps by 0.05 from 0.8 to 0.95, stacking name, time, place and address in that
    // order; the name uses a larger text size than the other three.
    val nameItem = OverlayItem(name)
        .setPositionX(0.03).setPositionY(0.8).setTextColor(0xFFFFFFFF.toInt()).setTextAlpha(255)
        .setTextShadow(0.1f, 5f, 5f, 0xFF888888.toInt()).setTextSize(22.0)
    val timeItem = OverlayItem(time)
        .setPositionX(0.03).setPositionY(0.85).setTextColor(0xFFFFFFFF.toInt()).setTextAlpha(255)
        .setTextShadow(0.1f, 5f, 5f, 0xFF888888.toInt()).setTextSize(14.0)
    val locationItem = OverlayItem(position)
        .setPositionX(0.03).setPositionY(0.9).setTextColor(0xFFFFFFFF.toInt()).setTextAlpha(255)
        .setTextShadow(0.1f, 5f, 5f, 0xFF888888.toInt()).setTextSize(14.0)
    val addressItem = OverlayItem(address)
        .setPositionX(0.03).setPositionY(0.95).setTextColor(0xFFFFFFFF.toInt()).setTextAlpha(255)
        .setTextShadow(0.1f, 5f, 5f, 0xFF888888.toInt()).setTextSize(14.0)

    // 创建水印
    val watermarkedBitmap = ComposerBuilder
        .from(context, bitmap)
        .setOverlays(listOf(nameItem, timeItem, locationItem, addressItem))
        .build().result

    // 创建目标文件
    val targetFile = ImageFiles
        .createTimestampedImageFile("tmp_outSign")

    // Target size in KB; the check uses integer division, so a 230.9 KB file counts as 230 and is
    // accepted.
    val desireSize = 230
    val initQuality = 40
    val repeatTimes = 3

    // 使用动态质量压缩
    var maxCount = repeatTimes
    // 设置初始质量
    var quality = initQuality

    // Trace: the first save is at quality 40; while the file is over 230 KB, it is saved again at
    // 30, 20 and 10, at most three more times.
    BitmapLoader.saveBitmap(watermarkedBitmap, quality, targetFile)
    LogUtils.file(TAG, "质量=${quality}, " +
            "文件大小=${targetFile.length()/1024}KB, " +
            "路径=${targetFile.absolutePath}")

    // 文件大于desireSize KB时，降低质量重新生成
    while (maxCount > 0 && quality > 0 && targetFile.exists()
        && targetFile.length()/1024 > desireSize) {
        maxCount --
        quality -= 10

        // Starting at 40 with three rounds the lowest quality is 10, so this break only matters if
        // the constants change.
        if (quality <= 0) {
            break
        }

        BitmapLoader.saveBitmap(watermarkedBitmap, quality, targetFile)

        LogUtils.file(TAG, "maxCount=${maxCount} ,"
                + "质量=${quality}, " +
                "文件大小=${targetFile.length()/1024}KB, " +
                "路径=${targetFile.absolutePath}")
    }

    // The path is returned even if the file is still above the target size after the last round.
    return targetFile.absolutePath
}

fun uploadPicsToServer(activity: Activity) {
    configureSignLogger()

    if (selectedPics.isEmpty()) {
        WidgetUtils.showToast(activity, "请拍摄打卡照片！", WidgetUtils.ToastType.WARN)
        return
    }

    (activity as ActivityRoot).showLoading(true)

    // Clearing is needed because completion is judged by uploadedPics.size equalling the count;
    // leftovers from an earlier batch would break that check.
    uploadedPics.clear()

    // 上传当前所有的打卡图片
    selectedPics.forEach { pic ->
        uploadPic(pic, selectedPics.size, activity)
    }
}

/**
 * All requests start at once, one per photo, each with picNum equal to the selectedPics size at
 * the time of the call.
 */
fun uploadPic(filePath: String, picNum: Int, activity: Activity) {
    val fileName = FileUtils.getFileName(filePath)

    val file = File(filePath)

    val requestBody = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("pathType", "selfPath")
        .addFormDataPart("folder", "/oa/")
        .addFormDataPart("folderName", "WebAnnexFile/oa/")
        .addFormDataPart("fileName", fileName)
        .addFormDataPart("bpm", "/bpm/")
        .addFormDataPart("file",
            fileName,
            file.asRequestBody("image/jpeg".toMediaType()))
        .build()

    LogUtils.file(TAG, "${System.currentTimeMillis()}" +
            "-发起请求：${fileName}，文件大小：${file.length()/1024}KB\n")

    val callback = object: ResultCallback<PicRetItem>() {
        // Each photo request keeps its own retry flag.
        private var isRetried = false

        override fun onResponse(item: PicRetItem?, code: Int?, msg: String?) {
            LogUtils.file(TAG, "${System.currentTimeMillis()}" +
                    "-请求结果：${Gson().toJson(item)}\n")

            if (item != null) {
                uploadedPics.add(item)

                // The check is equality, so if any photo fails for good the count never reaches
                // picNum and nothing is submitted.
                if (uploadedPics.size == picNum) {
                    // 当上传完所有打卡照片后，提交打卡数据
                    uploadedPics.forEach {
                        // Example: a filename of a.jpg gives the url /api/file/oa/a.jpg.
                        it.url = "/api/file/oa/" + it.filename
                    }

                    (activity as ActivityRoot).showLoading(false)

                    if (activity is OutSignActivity) {
                        activity.submitSign(uploadedPics)
                    } else if (activity is OutSignTdtActivity) {
                        activity.doSign(uploadedPics)
                    } else if (activity is OutSignBdActivity) {
                        activity.submitSignRecord(uploadedPics)
                    }
                }
            } else {
                ToastUtils.toastPre(msg)

                // The batch can no longer complete, so the loading indicator is hidden.
                (activity as ActivityRoot).showLoading(false)
            }

            isRetried = false
        }

        override fun onError(request: Request, exception: Exception) {
            val errorStr = Log.getStackTraceString(exception)
            LogUtils.file(TAG, "${System.currentTimeMillis()} - onError\n" +
                    "${errorStr}\n")

            if (!isRetried) {
                isRetried = true
                LogUtils.file(TAG, "${System.currentTimeMillis()} - 第一次失败，开始重试\n")
                // Waits 1500 ms on the thread calling onError, then resends the same body with
                // this callback, whose flag is now set.
                Thread.sleep(1500)
                OaApi.uploadFile(requestBody, this)
            } else {
                // A second failure ends this photo; the batch cannot complete, so loading is
                // hidden.
                super.onError(request, exception)

                (activity as ActivityRoot).showLoading(false)
                isRetried = false
            }
        }
    }

    OaApi.uploadFile(requestBody, callback)
}
