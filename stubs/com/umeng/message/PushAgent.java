// Stand-in for Umeng push's PushAgent (com.umeng.message): push registration is a remote service
// that does nothing here.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /** Counts an app start for push statistics: nothing to count here. */
    public void onAppStart() {
    }
}
