/*
 * Runs the IM long-connection login for one set of credentials and turns its results into UI
 * feedback. When the socket connects (code 0) it shows the shared connecting dialog, hands that
 * dialog a ConnectTimeoutObserver, and registers an observer on the IM client that receives the
 * server's login response code. The Activity, login name, password and caller observer are kept as
 * fields so that the timeout alert and its retry button can rebuild the same login later.
 */
package com.renvovan.rbchat.logic.main.loginimpl;

import android.app.Activity;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;

import java.util.Observable;
import java.util.Observer;

import im.ImSendManager;

import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

class ChatServerLogin extends ImSendManager.LoginTask {
    final Observer observer;
    final Activity activity;
    final String loginName;
    final String loginPsw;

    ChatServerLogin(PLoginInfo loginInfo, Activity activity,  final String loginName, final String loginPsw, final Observer observer) {
        super(loginInfo);
        this.activity = activity;
        this.loginName = loginName;
        this.loginPsw = loginPsw;
        this.observer = observer;
    }

    final String getString2(int resId) {
        return activity.getResources().getString(resId);
    }

    @Override
    protected void onConnectResult(int code) {
        // 连接成功后的处理
        if (code == 0) {
            // 连接超时时的观察者
            final ConnectTimeoutObserver connectTimeoutObserver = new ConnectTimeoutObserver(ChatServerLogin.this);
            // 观察者模式：步骤1：定义观察者对象
            final Observer chatServerResponseObserver = new Observer() {
                // 观察者模式：步骤2： 当观察者被通知收到消息时要做的事
                @Override
                public void update(Observable o, Object arg) {
                    // 登录处理完成后立即把「登录风火轮」取消掉
                    ChatServerConnectDialog.getInstance(activity).showLoading(false);
                    // The IM client reports the login response as an Integer; 0 means accepted.
                    int loginResponsed = (Integer) arg;

                    // 从ChatServer反馈中拿到响应码并根据之显示对应的提示信息
                    switch (loginResponsed) {
                        case 0:
                            if (observer != null) {
                                // The caller's observer receives no arguments; being called at all
                                // is the success signal.
                                observer.update(null, null);
                            }
                            break;
                        default:
                            // Any non-zero code, for example 5, shows a non-cancelable alert
                            // reading "Connected to chat server failure(5)" and does not notify
                            // the caller observer.
                            new AlertDialogs.AlertDialogBuilder(activity).setCancelable(false)
                                    .setTitleRes(R.string.general_error)
                                    .setMessage("Connected to chat server failure(" + loginResponsed + ")")
                                    .setPositiveButtonRes(R.string.general_ok, null)
                                    .show();
                            break;
                    }
                }
            };

            // 显示「登录风火轮」并注册各观察者
            ChatServerConnectDialog.getInstance(activity).showLoading(true);
            ChatServerConnectDialog.getInstance(activity).setTimeoutObserver(connectTimeoutObserver);
            // Only one connect callback is held here, so each new attempt replaces the observer of
            // the previous one.
            MyApplication.from(activity).getImManager().getMobileImClient()
                    .setConnectCallbackObserver(chatServerResponseObserver);

            Log.d(LoginHelper.logTag, "登陆IM长连接服务器的指令已成功发出！");
        }
        // 连接失败后显示的提示信息
        else {
            // A failed socket connection hides the dialog at once, and no timeout or response
            // observer is registered.
            WidgetUtils.showToast(activity, "socket长连接失败，请检查您的网络！", WidgetUtils.ToastType.ERROR);
            ChatServerConnectDialog.getInstance(activity).showLoading(false);
        }
    }
}
