/*
 * Lets the user edit the HTTP base URL, IM server IP and port and the web URL, then saves them and
 * restarts the app. The fields open with the current AppConfig values, and the default button
 * overwrites them with UrlConfig constants. The complete button hides the keyboard and saves all
 * four texts as one JSON string in SharedPreferences under "key_url_json". It then schedules a
 * full process exit 100 ms later.
 */
package com.renvovan.rbchat.logic.ip;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.SPUtils;
import com.eva.android.widget.ActivityRoot;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.R;

import app.image.UrlConfig;
import common.AppContextHolder;
import listener.ClickHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改Ip地址的功能
 */
public class SetIPActivity extends ActivityRoot {

    /**
     * Bound in initViews. Their texts are saved as typed, with no validation.
     */
    private EditText httpUrlEdit, imIpEdit, imPortEdit, webUrlEdit;
    private Button webFormalButton, webTestButton, defaultUrlsButton, completeButton;

    /**
     * Only refills the fields; nothing is saved until the complete button is pressed.
     */
    private void onDefaultUrlsClick(View view) {
        fillDefaultUrls();
    }

    // ================= 调用App重启 =================
    private static void restartApp() {
        // System.exit(0) ends the process, so ActivityUtils.finishAllActivities() must run first.
        ActivityUtils.finishAllActivities();
        // 退出进程
        System.exit(0);
    }

    /**
     * Every value, the port included, is stored as a string. The result is a fastjson object with
     * the keys httpUrl, imIp, imPort and webUrl.
     */
    private void saveIpConfig() {
        Map<String, String> jsonMap = new HashMap<>();
        String httpUrl = httpUrlEdit.getText().toString();
        String imIp = imIpEdit.getText().toString();
        String imPort = imPortEdit.getText().toString();
        String webUrl = webUrlEdit.getText().toString();
        jsonMap.put("httpUrl", httpUrl);
        jsonMap.put("imIp", imIp);
        jsonMap.put("imPort", imPort);
        jsonMap.put("webUrl", webUrl);
        String jsonString = JSON.toJSONString(jsonMap);
        SPUtils.getInstance().put("key_url_json", jsonString);
    }

    // ================= 填充默认ip=================
    private void fillDefaultUrls() {
        httpUrlEdit.setText(UrlConfig.DEFAULT_HTTP_URL);
        imIpEdit.setText(UrlConfig.DEFAULT_IM_IP);
        imPortEdit.setText(UrlConfig.DEFAULT_IM_PORT);
        webUrlEdit.setText(UrlConfig.DEFAULT_WEB_URL);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * imServerPort is turned into text by concatenating it with "". Fields left untouched
     * therefore save the settings already in use.
     */
    private void fillCurrentUrls() {
        httpUrlEdit.setText(AppConfig.httpBaseUrl);
        imIpEdit.setText(AppConfig.imServerIp);
        imPortEdit.setText(AppConfig.imServerPort +"");
        webUrlEdit.setText(AppConfig.webBaseUrl);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Runs after the base load, so the screen shows the current settings.
        fillCurrentUrls();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // 完成按钮
        completeButton.setOnClickListener(new ClickHandler() {
            @Override
            public void onClicked(View v) {
                hideKeyboard();
                saveIpConfig();
                // The restart is scheduled on a 100 ms delay rather than run inside the click
                // handler.
                AppContextHolder.runDelayed(SetIPActivity::restartApp, 100);
            }
        });

        // 默认按钮
        defaultUrlsButton.setOnClickListener(v -> onDefaultUrlsClick(v));
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        titleBarResId = R.id.set_ip_activity_titleBar;
        setContentView(R.layout.activity_set_ip);
        setTitle("修改IP");

        httpUrlEdit = findViewById(R.id.http_url);
        imIpEdit = findViewById(R.id.im_ip);
        imPortEdit = findViewById(R.id.im_port);
        webUrlEdit = findViewById(R.id.web_url);
        webFormalButton = findViewById(R.id.web_formal);
        webTestButton = findViewById(R.id.web_test);
        defaultUrlsButton = findViewById(R.id.default_urls);
        completeButton = findViewById(R.id.btn_complete);

    }
}
