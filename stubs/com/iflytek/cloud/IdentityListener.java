// Stand-in for the iFlytek SDK's IdentityListener (com.iflytek.cloud): hears the answer of the
// identity (face) service.
package com.iflytek.cloud;

import android.os.Bundle;

public interface IdentityListener {

    void onResult(IdentityResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
