/*
 * Sets the map search SDK's privacy flags, then starts X5 WebView core initialization with the
 * application context and logs whether the X5 core was loaded.
 */
package setup;

import android.app.Activity;
import android.util.Log;

import com.amap.api.services.core.ServiceSettings;
import com.tencent.smtt.sdk.QbSdk;

/**
 * 初始化App相关配置和SDK：只在用户同意隐私政策后调用.
 */
public abstract class AppSetup {

    private static final String TAG = AppSetup.class.getSimpleName();

    public static void init(Activity activity) {
        // 高德搜索：用户已看到并同意隐私政策（否则 new PoiSearch 会抛异常）
        ServiceSettings.updatePrivacyShow(activity, true, true);
        ServiceSettings.updatePrivacyAgree(activity, true);

        // 腾讯X5内核：没有X5内核时WebView使用系统内核
        QbSdk.initX5Environment(activity.getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Log.i(TAG, "X5内核初始化完成，使用X5内核：" + isX5);
            }
        });
    }
}
