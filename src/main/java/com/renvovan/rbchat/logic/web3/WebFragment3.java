package com.renvovan.rbchat.logic.web3;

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
        return "http://203.0.113.10:8102/?token="+ MyApplication.getInstance().getImManager().accessToken;
    }
}
