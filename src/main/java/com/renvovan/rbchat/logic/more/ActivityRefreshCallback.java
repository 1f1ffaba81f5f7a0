/*
 * Result callback for a UserActivity request: a response with code 200 sends the user to the login
 * screen.
 */
package com.renvovan.rbchat.logic.more;

import androidx.annotation.Nullable;

import app.image.UiHelper;

import com.lanbevex.compose.network.ResultCallback;

class ActivityRefreshCallback extends ResultCallback<Object> {

    final UserActivity activity;

    ActivityRefreshCallback(UserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(@Nullable Object result, @Nullable Integer code, @Nullable String message) {
        if(code != null && code == 200) {
            // 请求成功后回到登录界面
            UiHelper.toLogin(activity.self());
        }
        // Runs for every response, success or not, so the loading state is cleared on both paths.
        activity.setLoading(false);
    }
}
