/*
 * Builds the extra-functions panel of a one-to-one chat.
 */
package app.menu;

import android.app.Activity;
import android.widget.FrameLayout;

import app.chat.ChatMenuBase;
import com.renvovan.rbchat.logic.chat_guest.TempChattingActivity;

/**
 * 一对一聊天（好友聊天与临时聊天）的"更多"功能面板.
 */
public abstract class ChatMenu extends ChatMenuBase {
    public ChatMenu(Activity activity, FrameLayout container) {
        // Items are id and label pairs. A temporary chat gets eight items, without voice call,
        // profile and gift, so the ids differ: 3 is file there but voice call here.
        super(activity, container, activity instanceof TempChattingActivity
                ? new Object[]{1, "相册", 2, "拍照", 3, "文件", 4, "短视频", 6, "位置", 7, "个人名片", 8, "群名片", 9, "抖一抖"}
                : new Object[]{1, "相册", 2, "拍照", 3, "语音通话", 4, "好友资料", 5, "礼物", 6, "文件", 7, "短视频",
                        8, "位置", 9, "个人名片", 10, "群名片", 11, "抖一抖"});
    }
}
