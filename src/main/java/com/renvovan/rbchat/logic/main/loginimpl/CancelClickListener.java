/*
 * Handles the cancel button of the connect-timeout alert by hiding the connecting dialog that
 * belongs to the activity which started this chat-server login.
 */
package com.renvovan.rbchat.logic.main.loginimpl;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final ConnectTimeoutObserver timeoutObserver;

    CancelClickListener(ConnectTimeoutObserver timeoutObserver) {
        this.timeoutObserver = timeoutObserver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 登录取消按钮点击后，把「登录风火轮」取消掉
        ChatServerConnectDialog.getInstance(timeoutObserver.chatServerLogin.activity).showLoading(false);
    }
}
