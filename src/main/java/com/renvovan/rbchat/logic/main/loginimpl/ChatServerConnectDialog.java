/*
 * Keeps a single connecting-to-chat-server progress dialog for the current activity. The static
 * instance is reused only while callers pass the same non-null activity that built it; any other
 * activity gets a new dialog that replaces the shared one.
 */
package com.renvovan.rbchat.logic.main.loginimpl;

import android.app.Activity;

import com.eva.android.widget.TimeoutProgressDialog;
import com.renvovan.rbchat.R;

/**
 * 连接聊天服务器时的加载提示对话框类。
 */
public class ChatServerConnectDialog extends TimeoutProgressDialog {
	private static ChatServerConnectDialog instance = null;
	private final Activity owner;

	private ChatServerConnectDialog(Activity context) {
		super(context, context.getString(R.string.login_form_connect_chat_server), 6000);
		this.owner = context;
	}

	public static ChatServerConnectDialog getInstance(Activity context) {
		// Comparison is by object identity, so a recreated activity always gets a fresh dialog.
		if (instance != null && context != null && instance.owner == context) {
			return instance;
		} else {
            instance = new ChatServerConnectDialog(context);
            return instance;
        }
	}
}
