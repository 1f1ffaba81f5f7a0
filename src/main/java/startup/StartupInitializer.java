package startup;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

/**
 * Work that must run in Application.onCreate, before any screen starts.
 */
public abstract class StartupInitializer {

    public static void init(Application app) {
        // SPUtils, ToastUtils, AppUtils and the other utilcode helpers read the application from here.
        Utils.init(app);
    }
}
