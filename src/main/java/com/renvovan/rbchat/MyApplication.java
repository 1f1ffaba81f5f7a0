/*
 * Application subclass that sets up process-wide services when the app starts. onCreate installs a
 * crash handler that chains to the previous default handler, creates the IMClientManager that
 * other code reaches through from or getInstance, and registers an activity counter used for
 * foreground detection. It also switches Glide to the shared OkHttp client when the server root is
 * HTTPS, fetches the client IP asynchronously, and runs the push and startup initialisers.
 * Finally, it deletes leftover temp files on a separate thread. from casts the application
 * context, so it can be called with any Context of this process.
 */
package com.renvovan.rbchat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.renvovan.rbchat.logic.main.LoginActivity;

import common.AppLogger;

import app.image.ImageFiles;
import app.image.UmengPushInit;

import upload.UploadTaskManager;

import java.io.File;
import java.io.InputStream;

import http.OkHttpClientProvider;
import http.UrlChecker;

import startup.StartupInitializer;

import okhttp3.Request;

public class MyApplication extends MultiDexApplication {

    private static final String LOG_TAG = MyApplication.class.getSimpleName();

    private static MyApplication instance;

    public static int appHearthCheckFlag = -1;

    /**
     * Delegates to handleUncaughtException, which ends by handing the crash to the handler that
     * was installed before this one.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler = ((thread, ex) -> this.handleUncaughtException(thread, ex));

    private Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

    private IMClientManager imManager = null;

    private ActivityCounter activityCallbacks = new ActivityCounter();

    public IMClientManager getImManager() {
        return this.imManager;
    }

    public static MyApplication from(Context context) {
        return (MyApplication)context.getApplicationContext();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The previous default handler is saved before it is replaced, so the crash path can chain
        // to it.
        this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler exhandler = this.exceptionHandler;
        Thread.setDefaultUncaughtExceptionHandler(exhandler);

        // Created before fetchLocalIp, whose callback writes clientIp into this manager.
        this.imManager = new IMClientManager(this);
        // 监听整个应用Activity生命周期，以作为应用前后台状态判定
        registerActivityLifecycleCallbacks(this.activityCallbacks);

        String httpRootWithSlash = AppConfig.rainbowServerUrl;
        // Only an HTTPS root makes Glide load GlideUrl through the shared OkHttp client. If the
        // replacement throws, the error is logged and Glide keeps its default loader.
        if (UrlChecker.isHttps(httpRootWithSlash))
        {
            try
            {
                Log.i(
                        UploadTaskManager.class.getSimpleName(),
                        "【HTTPS】将为Glide启用https设置，HTTP_SERVER_ROOT_URL=" + httpRootWithSlash);

                Glide.get(this)
                        .getRegistry()
                        .replace(
                                GlideUrl.class,
                                InputStream.class,
                                new OkHttpUrlLoader.Factory((OkHttpClientProvider
                                        .getClient())));
            }
            catch (Exception e)
            {
                Log.e(MyApplication.class.getSimpleName(), e.getMessage(), e);
            }
        }

        // 异步获取当前客户端ip
        fetchLocalIp();

        UmengPushInit.initApp(this);
        StartupInitializer.init(this);

        // Cleanup runs on its own thread so onCreate does not wait on file I/O.
        new Thread(() -> cleanTempFiles()).start();
    }

    /**
     * 清理目录中创建的临时文件
     */
    private void cleanTempFiles() {
        try {
            String dirPath = ImageFiles.getImageDirectory();
            File dir = new File(dirPath);

            // A missing directory is created, which then lists as empty.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // 遍历目录中的文件
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                // listFiles returns null on an I/O error, so the loop is skipped in that case.
                if (files != null) {
                    for (File file : files) {
                        // 删除以 "tmp_" 开头的文件
                        if (file.getName().startsWith("tmp_")) {
                            boolean deleted = file.delete();
                            AppLogger.info(LOG_TAG, "删除文件 " + file.getName() + (deleted ? " 成功" : " 失败"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "清理临时文件失败: " + e.getMessage());
        }
    }

    private void fetchLocalIp() {
        ImApi.fetchClientIp(new ResultCallback<String>() {
            @Override
            public void onError(@NonNull Request request, @NonNull Exception e) {
                AppLogger.error(LOG_TAG, "获取到当前ip地址失败！");
            }

            @Override
            public void onResponse(@Nullable String response, @Nullable Integer errorCode, @Nullable String responseMessage) {
                AppLogger.info(LOG_TAG, "获取到当前ip地址：" + response);
                imManager.clientIp = response;
            }

        });
    }

    private void handleUncaughtException(Thread thread, Throwable ex) {
        if (ex != null)
        {
            Log.e("_unCaughtExHandler", ex.getMessage(), ex);
        }

        boolean keepIsServiceActive = true;
        // Marks the IM service as active before the crash is handed on.
        LoginActivity.setImServiceActive(this, keepIsServiceActive);

        // Chains to the saved default handler, which handles the crash from here.
        this.defaultExceptionHandler.uncaughtException(thread, ex);
    }

    /**
     * 判断APP是否在前台.
     *
     * 原理：利用Activity的生命周期回调统计处于started状态的Activity数量。
     *
     * 返回true表示APP运行在前台，否则认为APP运行在后台
     */
    public boolean isAppInForeground()
    {
        // Counts activities started but not yet stopped. For example, A starts (1), B starts (2)
        // and A stops (1), so the app is still in the foreground; it is background only at 0.
        if (activityCallbacks != null && activityCallbacks.getActivityCount() > 0)
        {
            return true;
        }
        return false;
    }

    // 监听整个应用Activity状态生命周期
    private class ActivityCounter implements Application.ActivityLifecycleCallbacks
    {
        // 当前处于started状态的Activity数量
        private int activityCount = 0;

        ActivityCounter()
        {}

        public int getActivityCount()
        {
            return activityCount;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityCreated （mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            // Paired with the decrement in onActivityStopped. Lifecycle callbacks run on the main
            // thread, so the plain int is updated there.
            activityCount++;
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityStarted【注意】（mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityResumed （mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityPaused （mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            activityCount--;
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityStopped【注意】（mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivitySaveInstanceState （mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityDestroyed （mActivityCount=" + activityCount + "）");
        }
    }

}
