// A stand-in for the chat framework's class com.eva.android.widget.ActivityRoot (the framework
// cannot be had here): the screen base. onCreate calls the hooks a screen overrides in this
// order: read the intent, build the views, set the listeners, then load the data. A screen names
// its title bar's view (titleBarResId) before setContentView; the bar shows the activity's title,
// a back button and a right button.
package com.eva.android.widget;

import android.os.Bundle;
import android.view.View;

public class ActivityRoot extends BaseActivity {
    /** Id of the view in the layout that holds the title bar (any of these names may be set). */
    protected int titleBarResId = 0;
    protected int titleBarId = 0;
    protected int customTitleBarResId = 0;
    protected int customeTitleBarResId = 0;
    /** Whether the title bar is shown. */
    protected boolean showTitleBar = true;
    /** Back leaves to the home screen (the task stays) instead of closing this screen. */
    protected boolean goHomeOnBack = false;

    private TitleBar titleBar = null;
    private AProgressDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1. the data the screen was started with
        initDataFromIntent();
        readIntentExtras();
        readIntent();
        parseIntentExtras();
        readExtras();
        readIntentArgs();
        initParams();
        // 2. the views
        initViews(savedInstanceState);
        initView(savedInstanceState);
        initLayout(savedInstanceState);
        setupViews(savedInstanceState);
        initContent(savedInstanceState);
        // 3. the listeners
        initListeners();
        bindListeners();
        setListeners();
        // 4. the rest, then the data
        initOthers();
        initData(savedInstanceState);
        initData();
        initDatas();
        onInitData();
        processBusiness();
        onCreateExtra(savedInstanceState);
        loadData();
    }

    protected void initDataFromIntent() {}
    protected void readIntentExtras() {}
    protected void readIntent() {}
    protected void parseIntentExtras() {}
    protected void readExtras() {}
    protected void readIntentArgs() {}
    protected void initParams() {}

    protected void initViews(Bundle savedInstanceState) {}
    protected void initView(Bundle savedInstanceState) {}
    protected void initLayout(Bundle savedInstanceState) {}
    protected void setupViews(Bundle savedInstanceState) {}
    protected void initContent(Bundle savedInstanceState) {}

    protected void initListeners() {}
    protected void bindListeners() {}
    protected void setListeners() {}

    protected void initOthers() {}
    protected void initData(Bundle savedInstanceState) {}
    protected void initData() {}
    protected void initDatas() {}
    protected void onInitData() {}
    protected void processBusiness() {}
    protected void onCreateExtra(Bundle savedInstanceState) {}
    protected void loadData() {}

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        titleBar = null;
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        titleBar = null;
    }

    private int titleBarViewId() {
        if (titleBarResId != 0) return titleBarResId;
        if (titleBarId != 0) return titleBarId;
        if (customTitleBarResId != 0) return customTitleBarResId;
        return customeTitleBarResId;
    }

    /** The title bar in the view the screen named (a detached one if it named none). */
    public TitleBar getTitleBar() {
        if (titleBar == null) {
            int id = titleBarViewId();
            titleBar = new TitleBar(this, id != 0 ? findViewById(id) : null);
            if (!showTitleBar)
                titleBar.setVisibility(View.GONE);
        }
        return titleBar;
    }

    public TitleBar getCustomTitleBar() {
        return getTitleBar();
    }

    public TitleBar getCustomeTitleBar() {
        return getTitleBar();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleBar != null || titleBarViewId() != 0 && findViewById(titleBarViewId()) != null)
            getTitleBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        if (goHomeOnBack)
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }

    /** Shows or hides a "loading" progress dialog over this screen. */
    public void showLoading(boolean show) {
        if (show) {
            if (loadingDialog == null)
                loadingDialog = new AProgressDialog(this, getString(com.renvovan.rbchat.R.string.eva_loading));
            if (!isFinishing())
                loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void setLoading(boolean loading) {
        showLoading(loading);
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        super.onDestroy();
    }
}
