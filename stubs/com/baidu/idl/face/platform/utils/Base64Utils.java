// Stand-in for the Baidu face SDK's Base64Utils (com.baidu.idl.face.platform.utils): Base64 decoding
// by Android's own codec.
package com.baidu.idl.face.platform.utils;

import android.util.Base64;

public final class Base64Utils {

    private Base64Utils() {
    }

    public static byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }
}
