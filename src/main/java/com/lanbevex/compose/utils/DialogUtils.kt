/*
 * Provides a confirm dialog, an image load that reports into a MutableState, and a download that
 * saves to the system gallery, all callable from Java through JvmStatic. Each Glide load goes into
 * a CustomTarget whose callbacks write the result. onLoadCleared is left empty in each target, so
 * nothing is reset when a request is cleared.
 */
package com.lanbevex.compose.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Compose 页面用到的对话框与图片工具
 */
object DialogUtils {

    /**
     * 显示确认对话框：点击确认按钮时回调[onConfirm]，取消只关闭对话框
     */
    @JvmStatic
    fun showConfirmDialog(
        activity: Activity,
        message: String,
        confirmText: String = "确定",
        onConfirm: (DialogInterface, Int) -> Unit
    ) {
        // Skips the dialog when the activity is finishing, since its window is going away.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage(message)
            .setPositiveButton(confirmText) { dialog, which -> onConfirm(dialog, which) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 异步加载网络图片，返回的状态在图片到达后变为该图片；加载失败时为[errorRes]的图片（为0时保持null）
     */
    @JvmStatic
    @JvmOverloads
    fun loadImageState(context: Context, url: String?, errorRes: Int = 0): MutableState<Bitmap?> {
        // Returned at once as null; Compose readers recompose when a Glide callback later writes
        // it.
        val state = mutableStateOf<Bitmap?>(null)
        // Using the application context ties the request to the app rather than to an activity, so
        // leaving the screen does not cancel it.
        Glide.with(context.applicationContext).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                state.value = resource
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                if (errorRes != 0) state.value = BitmapFactory.decodeResource(context.resources, errorRes)
            }

            // Nothing is reset here, so the state keeps the last bitmap.
            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
        return state
    }

    /**
     * 下载图片并保存到系统相册
     */
    @JvmStatic
    fun saveImage(url: String?, activity: Activity) {
        // Tied to the activity, so the request stops if the activity is destroyed before the image
        // arrives.
        Glide.with(activity).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // insertImage returns null on failure, which selects the failure toast. The title
                // uses the current time in milliseconds.
                val saved = MediaStore.Images.Media.insertImage(
                    activity.contentResolver, resource, "IMG_" + System.currentTimeMillis(), null
                )
                Toast.makeText(activity, if (saved != null) "图片已保存到相册" else "图片保存失败", Toast.LENGTH_SHORT).show()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                Toast.makeText(activity, "图片下载失败", Toast.LENGTH_SHORT).show()
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }
}
