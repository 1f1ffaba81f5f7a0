/*
 * Handles the retry button of the connect-timeout alert by running the whole IM login again with
 * the original request's values.
 */
package com.renvovan.rbchat.logic.main.loginimpl;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final ConnectTimeoutObserver timeoutObserver;

    RetryClickListener(ConnectTimeoutObserver timeoutObserver) {
        this.timeoutObserver = timeoutObserver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 再次发送登录指令
        ChatServerLogin chatServerLogin = timeoutObserver.chatServerLogin;
        // Reuses the same activity, credentials and caller observer, so IM clients are
        // re-initialized and a new ChatServerLogin starts.
        LoginHelper.login(chatServerLogin.activity, chatServerLogin.loginName, chatServerLogin.loginPsw, chatServerLogin.observer);
    }
}
