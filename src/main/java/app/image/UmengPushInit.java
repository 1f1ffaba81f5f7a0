package app.image;

import android.app.Application;
import android.content.Context;

import com.umeng.message.PushAgent;

/**
 * 友盟推送初始化：应用启动时只做预初始化，用户同意隐私政策后再在后台线程完成初始化.
 */
public abstract class UmengPushInit {

    /** Application start: the push agent is created; nothing is sent before the consent. */
    public static void initApp(Application app) {
        PushAgent.getInstance(app);
    }

    /** After the privacy consent: push starts on a background thread. */
    public static void initAsync(Context context) {
        Context app = context.getApplicationContext();
        new Thread(() -> PushAgent.getInstance(app).onAppStart()).start();
    }
}
