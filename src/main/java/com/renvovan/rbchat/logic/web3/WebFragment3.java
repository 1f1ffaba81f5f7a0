/*
 * Web page fragment whose URL is the app's web base URL with port 8102 set through
 * UrlConfig.withPort. The IM manager's current access token is appended as the "token" query
 * parameter.
 */
package com.renvovan.rbchat.logic.web3;

import app.image.UrlConfig;

import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.common.pages.WebViewFragment;

public class WebFragment3 extends WebViewFragment {

    private static final String TAG6 = WebFragment3.class.getSimpleName();

    @Override
    protected String provideTag() {
        return TAG6;
    }

    @Override
    protected String provideUrl() {
        return UrlConfig.withPort(AppConfig.webBaseUrl, 8102) + "/?token="+ MyApplication.getInstance().getImManager().accessToken;
    }
}
