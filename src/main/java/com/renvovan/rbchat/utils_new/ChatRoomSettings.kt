/*
 * Keeps chat-room settings in one singleton, reading font size, background and the x5 flag from
 * the common preference store when the object is first used. The font-size and x5 setters write
 * each new value back to the store, so memory and storage stay in step. It also turns text into
 * image overlays and draws them into a view.
 */
package com.renvovan.rbchat.utils_new

import android.content.Context
import android.widget.ImageView
import app.render.ComposerBuilder

object ChatRoomSettings {
    /** Java and Kotlin callers read the settings through ChatRoomSettings.instance. */
    @JvmField val instance = this

    /**
     * Defaults to 14f when no size has been saved.
     */
    var chatFontSize: Float = loadFontSize()
        set(value) {
            field = value
            // Persisting after the assignment means readers see the new size even if the store
            // write lags.
            CommonPrefsHolder.getCommonPref().put("chatRoomFontSize", value)
        }

    /**
     * Read once and never refreshed, so later store changes stay unseen until the process
     * restarts.
     */
    val chatBackground: String = loadBackground()

    private fun loadFontSize(): Float {
        return CommonPrefsHolder.getCommonPref().getFloat("chatRoomFontSize", 14f)
    }

    private fun loadBackground(): String {
        return CommonPrefsHolder.getCommonPref().getString("chatRoomBackground", "")
    }

    var isUseX5: Boolean = CommonPrefsHolder.getCommonPref().getBoolean("key_use_x5", false)
        set(value) {
            field = value
            CommonPrefsHolder.getCommonPref().put("key_use_x5", value)
        }

    // Parses the text into overlay items and renders them once into the image view
    fun loadImage(context: Context, imageView: ImageView, text: String) {
        val overlays = ImageUrlParser.parse(text)
        ComposerBuilder.fromView(context, imageView)
            .setOverlays(overlays)
            .setRepeat(false)
            .build()
            .showOn(imageView)
    }
}
