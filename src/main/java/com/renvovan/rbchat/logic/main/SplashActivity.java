/*
 * Shows a splash view that fades in over two seconds, then checks a stored consent value and
 * either shows a privacy dialog with clickable policy links or goes straight on. Agreeing stores
 * consent and starts SDK setup and a permission request, and either permission outcome leads to
 * navigateNext. navigateNext picks a help screen on first run, otherwise an update check that
 * leads on to login when saved auto-login data is complete, otherwise the logout-intent screen.
 * Shared data from the launching intent is read in onCreate and passed to LoginHelper on the login
 * path.
 */
package com.renvovan.rbchat.logic.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.blankj.utilcode.util.SPUtils;
import com.lanbevex.compose.pages.share.model.ShareBean;
import com.lanbevex.compose.utils.PrivacyHelper;
import com.eva.android.widget.BaseActivity;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.LoginInfo2;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rbchat.logic.main.loginimpl.LoginInfoToSave;

import java.util.Observable;
import java.util.Observer;

import app.permission.PermissionHelper;

import app.image.LoginInfoStore;
import app.image.IntentFactory;
import app.image.UmengPushInit;
import appkit.StorageUtils;

import app.image2.WindowFlags;

import common.AppContextHolder;
import setup.AppSetup;

/**
 * 应用启动Activity，显示Splash画面并决定后续跳转。
 */
public class SplashActivity extends BaseActivity {
    /** App私有数据存放的sp中文件名 */
    public static String PREFS_NAME = "first_pref";
    /** 用户是否允许同意隐私政策的存放的key名 */
    public static String PRIVACY_POLICY_KEY = "PRIVACY_POLICY_ALLOW";
    /** 来自外部应用分享的数据 */
    private ShareBean shareBean = null;
    /**
     * 退出确认对话框中点击【确定】。
     */
    private void onExitConfirmed(DialogInterface dialog, DialogInterface dialog2, int keys) {
        // The dialog passed in is the privacy dialog carried from showExitDialog, not the confirm
        // dialog d, which is otherwise unused.
        StorageUtils.setDialogShowing(dialog, true);
        // 用户选择【退出】后，保存【拒绝】此隐私协议，下次进入仍旧弹出
        SPUtils.getInstance().put(PRIVACY_POLICY_KEY, 0);
        // Closing here skips initSdkAndLoad, so no SDK is set up when the user quits.
        finish();
    }
    private static void onExitCancelled(DialogInterface dialog, DialogInterface dialog2, int keys) {
        // Cancel leaves the stored consent value untouched and starts no further step.
        StorageUtils.setDialogShowing(dialog, false);
    }
    private void showExitDialog(DialogInterface dialog, int keys) {
        // Called from the privacy dialog's reject button; that dialog is handed on to both
        // confirm-dialog callbacks.
        StorageUtils.setDialogShowing(dialog, false);
        // 对话框
        new AlertDialogs.AlertDialogBuilder(getActivityContext())
                .setTitle(R.string.general_prompt)
                .setMessage("退出示例应用？")
                .setPositiveButton(R.string.general_ok, (d, w) -> onExitConfirmed(dialog, d, w))
                .setNegativeButton(R.string.general_cancel, (d, w) -> onExitCancelled(dialog, d, w))
                .show();
    }

    /**
     * 自动登录检查成功后的回调。
     */
    private void onLoginUpdateDone(Observable observable, Object data) {
        // Ignores its arguments and opens the same screen as the fallback at the end of
        // navigateNext.
        startActivity(IntentFactory.newLogoutIntent(this));
        finish();
    }

    /**
     * 自动登录检查的另一回调，交给LoginHelper处理跳转。
     */
    private void startLogin(Observable observable, Object data) {
        // Passes the shareBean read in onCreate so shared content reaches the next screen.
        LoginHelper.navigateAndFinish(this, shareBean);
    }

    /**
     * 权限检测完成后的回调，继续启动流程。
     */
    private void onUpdateCheckDone(Observable observable, Object data) {
        // Both permission outcomes continue startup, so a refused permission does not stop
        // navigation.
        navigateNext();
    }

    private void onUpdateCheckFailed(Observable observable, Object data) {
        navigateNext();
    }

    private void navigateNext() {
        // 根据有无存放第一次运行的key，来判断是否是第一次运行，如果未保存就默认true
        SharedPreferences preferences = getSharedPreferences(SplashActivity.PREFS_NAME, 0);
        // Only a stored false clears the flag: missing key gives true, stored true gives true,
        // stored false gives false; nothing in this class writes "isFirstIn".
        boolean isFirstRun = true;
        if(preferences.contains("isFirstIn")) {
            if(preferences.getBoolean("isFirstIn", true) == false) {
                isFirstRun = false;
            } else {
                isFirstRun = true;
            }
        } else {
            isFirstRun = true;
        }
        // The shared loginRequired flag mirrors the first-run result for later screens.
        StorageUtils.loginRequired = isFirstRun;
        if (isFirstRun) {
            startActivity(IntentFactory.newHelpIntent(this, 1, false));
            finish();
        } else {
            // 尝试使用保存的登录信息自动登录
            LoginInfoToSave infoSaved = LoginInfoStore.load(this);
            if (infoSaved != null) {
                String loginName = infoSaved.getLoginName();
                String loginPwd = infoSaved.getLoginPsw();
                // All three checks must pass; empty strings still pass the null checks.
                if (loginName != null && loginPwd != null && infoSaved.isAutoLogin()) {
                    Observer observer1 = (observable, data) -> onLoginUpdateDone(observable, data);
                    Observer observer2 = (observable, data) -> startLogin(observable, data);
                    // 检查更新
                    LoginInfo2 info = LoginHelper.buildLoginInfo(this, loginName, loginPwd);
                    new LoginHelper.Login.CheckUpdateAsyc(this, info, observer1, observer2).execute();
                    // Returning stops the fallback below from also starting a screen; the two
                    // observers choose the next screen.
                    return;
                }
            }
            // Reached when nothing is saved, a credential is null or auto-login is off.
            startActivity(IntentFactory.newLogoutIntent(this));
            finish();
        }
    }

    /**
     * Runs only after consent, either already stored as 1 or just given in onPrivacyAgreed.
     */
    private void initSdkAndLoad() {
        // 1. 初始化App相关配置和SDK
        AppSetup.init(this);
        // 2. 同意隐私政策后才能进行统计初始化
        UmengPushInit.initAsync(getActivityContext());

        // 3. 百度地图SDK初始化
        SDKInitializer.setAgreePrivacy(getActivityContext().getApplication(), true);
        // setAgreePrivacy must come before initialize, as the Baidu map SDK requires privacy
        // consent before it starts.
        SDKInitializer.initialize(getActivityContext().getApplication());
        // Map coordinates are handled in the BD09LL system.
        SDKInitializer.setCoordType(CoordType.BD09LL);

        // 4. 权限检测
        PermissionHelper.requestStartupPermissions(this,
                (data, v) -> onUpdateCheckDone(data, v),
                (data, v) -> onUpdateCheckFailed(data, v));
    }

    private void openWebPage(String url, String title, boolean shareable) {
        // Links built in createLinkSpan always pass shareable as false.
        startActivity(IntentFactory.newCommonWebIntent(
                this,
                url,
                title,
                shareable));
    }
    private void showPrivacyDialog() {
        // 1为已同意隐私政策，否则弹出隐私协议
        int policyAgreed = SPUtils.getInstance().getInt(PRIVACY_POLICY_KEY, 0);
        // Only 1 counts as agreed; the default 0 and the 0 written on exit confirm both show the
        // dialog again.
        if(policyAgreed==1) {
            // 同意后，加载sdk。并开始请求权限和APP初始化检查
            initSdkAndLoad();
        } else {
            // 隐私政策提示
            PrivacyHelper.policy.beforePrivacyDialog(getActivityContext());
            // 设置隐私政策自定义布局
            View privacyView = getLayoutInflater().inflate(R.layout.license_tip_dialog, null);
            ((TextView)privacyView.findViewById(R.id.tv_content)).setText(buildPrivacyText());
            ((TextView)privacyView.findViewById(R.id.tv_content)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView)privacyView.findViewById(R.id.tv_content)).setHighlightColor(Color.TRANSPARENT);
            // Agree leads to onPrivacyAgreed, reject opens the exit confirmation.
            new AlertDialogs.AlertDialogBuilder(getActivityContext())
                    .setTitle("温馨提示")
                    .setView(privacyView)
                    .setPositiveButton("同意", (d, w) -> onPrivacyAgreed(d, w))
                    .setNegativeButton("拒绝", (d, w) -> showExitDialog(d, w))
                    .show();
        }
    }

    private SpannableString buildPrivacyText() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Text is one intro paragraph, then a sentence joining the two link spans with plain text.
        ssb.append("\t\t\t\t为了更好地体验到示例应用的移动办公服务，保证示例应用各项功能稳定安全运行，在使用过程中示例应用会申请必要的手机权限并在合法合规的前提下收集用户信息。\n");
        ssb.append("\t\t\t\t请务必仔细阅读示例应用");
        ssb.append(createLinkSpan("《服务条款》",
                "https://www.app.example/soft/clause/app_pro/terms_conditions.html",
                getResString(R.string.main_about_terms_conditions)));
        ssb.append("和");
        ssb.append(createLinkSpan("《隐私政策》",
                "https://www.app.example/soft/clause/app_pro/privacy_cn.html",
                getResString(R.string.main_about_privacy_policy)));
        ssb.append("并确保已经全部了解个人信息的收集使用权限。");
        // valueOf keeps the clickable spans attached to the returned text.
        return SpannableString.valueOf(ssb);
    }
    private SpannableString createLinkSpan(String text, String url,
                                           String title) {
        SpannableString linkSpan = new SpannableString(text);
        // The span covers the whole label, and EXCLUSIVE_EXCLUSIVE keeps text appended later from
        // joining the link.
        linkSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openWebPage(url, title, false);
            }
            // 自定义链接颜色
            @Override
            public void updateDrawState(TextPaint ds) {
                // Overriding without calling super sets only the colour, so the default underline
                // is not drawn.
                ds.setColor(AppContextHolder.getColor(R.color.common_btn_text_color_red)); // 设置链接颜色
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return linkSpan;
    }

    /**
     * 来自其他APP分享的内容数据
     */
    private void readShareBean() {
        // 来自外部应用分享过来的数据
        shareBean = (ShareBean) getIntent().getSerializableExtra("__shareBean__");
    }

    private void onPrivacyAgreed(DialogInterface dialog, int keys) {
        // 隐私政策已同意的处理
        PrivacyHelper.policy.onPrivacyAccepted();
        StorageUtils.setDialogShowing(dialog, true);
        // 保存【同意】此隐私协议的状态
        SPUtils.getInstance().put(PRIVACY_POLICY_KEY, 1);
        // 同意后，加载sdk。并开始请求权限和APP初始化检查
        initSdkAndLoad();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 非任务栈根时由桌面图标启动则直接关闭
        if (!this.isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                // super.onCreate is still called before returning, as Activity requires it on
                // every onCreate path.
                super.onCreate(savedInstanceState);
                return;
            }
        }
        MyApplication.appHearthCheckFlag = 1;

        // 1. 强制半透明状态栏
        WindowFlags.setTranslucentStatusBar(this, true);
        // 设置半透明导航栏
        WindowFlags.setTranslucentNavigation(this, true);

        // 2. super.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        View view = View.inflate(this, R.layout.main_splash_activity_v9_light,
                null);
        setContentView(view);
        // 欢迎页面Splash的透明度动画
        AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
        aa.setDuration(2000);
        view.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation arg0) {
                // 隐私政策
                showPrivacyDialog();
            }
        });

        // 获取外部如他人分享的参数
        readShareBean();
    }
}
