/*
 * Sets up the group chat's "more" panel by passing ChatMenuBase seven numeric ids, each paired
 * with its label.
 */
package chatroom;

import android.app.Activity;
import android.widget.FrameLayout;

import app.chat.ChatMenuBase;

/**
 * 群聊的"更多"功能面板.
 */
public abstract class ChatAttachMenu extends ChatMenuBase {
    public ChatAttachMenu(Activity activity, FrameLayout container) {
        super(activity, container, 1, "相册", 2, "拍照", 3, "文件", 4, "短视频", 6, "位置", 7, "个人名片", 8, "群名片");
    }
}
