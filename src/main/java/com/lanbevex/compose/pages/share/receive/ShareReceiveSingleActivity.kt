/*
 * Receives content shared from other apps in a transparent activity, fills a ShareBean and
 * forwards it. onCreate calls handleIntent, which branches on action and MIME type. Text is split
 * into a URL and its remaining text, while file URIs are checked for scheme, size and count before
 * handleFiles records their paths. Success ends in navigateNext; each rejection shows a toast and
 * returns, after which onCreate finishes the activity.
 */
package com.lanbevex.compose.pages.share.receive

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import appkit.StorageUtils
import com.blankj.utilcode.util.UriUtils
import com.lanbevex.compose.pages.share.model.ShareBean
import com.lanbevex.compose.pages.share.type.ShareTypeActivity
import com.renvovan.rbchat.logic.main.SplashActivity
import toast.ToastUtils
import image.ShareSender
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

/**
 * 分享接收组件
 *
 * 该组件作为透明 Activity，用于接收来自系统分享的数据。
 */
class ShareReceiveSingleActivity : AppCompatActivity() {

    /**
     * 104,857,600 bytes; any single file longer than this stops the whole share with a warning.
     */
    private val maxFileSize = 100 * 1024 * 1024L /* 文件最大100m */
    /**
     * Filled in by handleIntent or handleFiles and passed to the next screen under the
     * "__shareBean__" extra.
     */
    private val shareBean = ShareBean()

    /**
     * Chooses the target by StorageUtils.networkErrorShown: false opens SplashActivity, true opens
     * ShareTypeActivity, both carrying the bean; the activity then finishes.
     */
    @SuppressLint("QueryPermissionsNeeded")
    /** 完成分享接收后执行下一步操作 */
   private fun navigateNext() {
       //判断登录状态

        if (!StorageUtils.networkErrorShown) {
            val intent = Intent(this, SplashActivity::class.java)
            intent.putExtra("__shareBean__", shareBean)
            startActivity(intent)

        } else {
            val intent = Intent(this, ShareTypeActivity::class.java)
            intent.putExtra("__shareBean__", shareBean)
            startActivity(intent)
        }
        finish()


    }

   /** 处理图片或文件分享 */
    private fun handleFiles(shareType: Int, fileUris: ArrayList<Uri>) {
        // Only types 1 and 5 are handled, and the caller passes no other value; both take their
        // paths from ShareSender.getImagePaths.
        when (shareType) {
            1 -> { /* 图片 */
                shareBean.type = 1
                if (fileUris.size > 0) shareBean.filePaths= ShareSender.getImagePaths(this, fileUris)
            }
            5 -> { /* 文件 */
                shareBean.type = 5
                if (fileUris.size > 0) shareBean.filePaths = ShareSender.getImagePaths(this, fileUris)
            }
        }
       // 准备完毕，下一步
       navigateNext()

    }

    /** 判断 file:// 类型的 Uri 是否指向本应用的私有数据目录 */
    private fun isAppPrivateUri(uri: Uri): Boolean {
        if (!ContentResolver.SCHEME_FILE.equals(uri.scheme, ignoreCase = true)) return false
        val path = uri.path ?: return false
        return try {
            val target = File(path).canonicalFile.path
            val dataDir = File(applicationInfo.dataDir).canonicalFile.path
            // Appending the separator keeps a sibling directory whose name merely starts with the
            // data directory's name from matching.
            target == dataDir || target.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            // If either path can't be resolved, the URI is treated as private, so the share is
            // rejected.
            true
        }
    }

    private fun splitTextAndUrl(text: String): List<String> {
        val pattern =
            Pattern.compile("https?:\\/\\/[^\\s]+", Pattern.DOTALL)
        val matcher = pattern.matcher(text)
        val result = mutableListOf<String>()

        var url = ""
        if (matcher.find()) {
            url = matcher.group()
            result.add(url)
        } else {
            result.add("")
        }

        val textContent = text.replace(url, "")
        result.add(textContent.ifEmpty { url })

        return result
    }

    /** 处理系统分享过来的intent */
    @SuppressLint("IntentReset")
    private fun handleIntent() {
        val receivedAction = this.intent.action
        // MIME类型（例如：纯文本：text/plain，图片：image/png,所有文件：*/*）
        val receivedType = this.intent.type

        // 如果无MIME类型说明真的没法分享了
        if (TextUtils.isEmpty(receivedType)) {
            ToastUtils.error("分享内容解析异常，无法分享")
            return
        }

        // 多选分享目前只支持图片文件，因此不支持的在入口即进行拦截，不进入对应界面
        if (receivedAction == Intent.ACTION_SEND_MULTIPLE) {
            if (!receivedType!!.startsWith("image/")) {

                    ToastUtils.error("多文件分享仅支持图片文件格式，请重新选择")

                return
            }
        }

        val fileUris = ArrayList<Uri>()
        // Checked in order; video (6) reaches no handler below and ends in the unsupported-type
        // toast.
        val shareType = when {
            receivedType!!.startsWith("video/") -> 6 /* 视频 */
            receivedType.startsWith("image/") -> 1 /* 图片 */
            receivedType.startsWith("text/") -> 0 /* 文本 */
            else -> 5 /* 文件 */
        }

        // 获取并判断文件
        if (Intent.ACTION_SEND == receivedAction || Intent.ACTION_VIEW == receivedAction) { // 单文件/文字

            // 文本分享直接分开文本和URL，无需经过后续判断处理
            if (shareType == 0) {
                val text = this.intent.getStringExtra(Intent.EXTRA_TEXT)
                this.intent.getStringExtra(Intent.EXTRA_TITLE)
                if (TextUtils.isEmpty(text)) {
                  ToastUtils.error("分享内容解析异常，无法分享")
                    return
                }
                // A found URL makes this a link share of type 10004 whose title is the text left
                // after removing the URL; otherwise it is plain text of type 0.
                val result = splitTextAndUrl(text!!)
                if (result[0].isNotEmpty()) { /* 分享URL */
                    shareBean.type = 10004
                    shareBean.text = text
                    shareBean.url = result[0]
                    shareBean.title = result[1]
                } else { /* 分享文本 */
                    shareBean.type = 0
                    shareBean.text = text
                }

               navigateNext()
                return
            }

            val fileUri =
                if (Intent.ACTION_SEND == receivedAction) this.intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) else this.intent.data

            if (fileUri != null) {
                if (isAppPrivateUri(fileUri)) {
                    ToastUtils.error("分享内容解析异常，无法分享")
                    return
                }
                val fileSize = UriUtils.uri2File(fileUri).length()
                if (fileSize > maxFileSize) {
                    ToastUtils.warning("文件大小不得超过100m")
                    return
                }
                fileUris.add(fileUri)
            }

        } else if (Intent.ACTION_SEND_MULTIPLE == receivedAction) { // 多文件
            // Every URI is validated before any is added, so one private or oversized file rejects
            // the whole batch.
            val fileUriList = this.intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            if (fileUriList != null) {
                for (fileUri in fileUriList) {
                    if (isAppPrivateUri(fileUri)) {
                        ToastUtils.error("分享内容解析异常，无法分享")
                        return
                    }
                    val fileSize = UriUtils.uri2File(fileUri).length()
                    if (fileSize > maxFileSize) {
                        ToastUtils.warning("文件大小不得超过100m")
                        return
                    }
                }
                fileUris.addAll(fileUriList)
            }
        }

        // Text has already returned above, so only images (1) and other files (5) go on, and the
        // list must hold 1 to 5 URIs.
        if ((shareType == 1) || (shareType == 5)) {

            if (fileUris.size == 0) {
              ToastUtils.error("分享内容解析异常，无法分享")
                return
            } else if(fileUris.size > 5){
                ToastUtils.error("最多同时分享5个内容，请重新选择")
                return
            }

            handleFiles(shareType, fileUris)
        } else {
           ToastUtils.error("不支持的分享类型！")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletonsShareReceiveSingleActivityKt.content)

        // 解析分拿过来的Intent数据
        handleIntent()
        // Covers the error returns, which leave the activity open; navigateNext has already
        // finished it on success.
        if (!isFinishing) finish()
    }
}
