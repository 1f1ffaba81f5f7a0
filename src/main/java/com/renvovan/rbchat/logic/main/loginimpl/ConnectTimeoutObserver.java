/*
 * Shows a non-cancelable alert when the chat-server connect dialog reports a timeout. It reads the
 * activity and its strings from the ChatServerLogin it was built with. Retry starts the same login
 * again, and Cancel only hides the connecting dialog.
 */
package com.renvovan.rbchat.logic.main.loginimpl;

import com.eva.android.widget.alert.AlertDialogs;
import com.renvovan.rbchat.R;

import java.util.Observable;
import java.util.Observer;

class ConnectTimeoutObserver implements Observer {
    final ChatServerLogin chatServerLogin;

    ConnectTimeoutObserver(ChatServerLogin chatServerLogin) {
        this.chatServerLogin = chatServerLogin;
    }

    @Override
    public void update(Observable observable, Object o) {
        // 显示超时提示对话框
        AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(chatServerLogin.activity)
                .setCancelable(false) // 不可用返回键取消对话框
                .setTitle(chatServerLogin.getString2(R.string.login_form_connect_to_chatserver_timeout_title)) // 标题
                .setMessage(chatServerLogin.getString2(R.string.login_form_connect_to_chatserver_timeout_content)) // 内容
                .setPositiveButton(chatServerLogin.getString2(R.string.login_form_connect_to_chatserver_timeout_retry), new RetryClickListener(this))
                .setNegativeButton(chatServerLogin.getString2(R.string.general_cancel), new CancelClickListener(this));
        // 显示对话框
        builder.show();
    }
}
