package app.image;

import android.content.Context;

import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.renvovan.rbchat.MyApplication;

/**
 * Refreshes what the app knows about its network after the network changed.
 */
public abstract class ContextRefresher {

    /**
     * The client ip (sent with the login) is fetched again, as MyApplication does at start.
     */
    public static void refresh(Context context) {
        MyApplication app = MyApplication.from(context);
        ImApi.fetchClientIp(new ResultCallback<String>() {
            @Override
            public void onResponse(String response, Integer errorCode, String responseMessage) {
                app.getImManager().clientIp = response;
            }
        });
    }
}
