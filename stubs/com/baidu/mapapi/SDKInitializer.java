// Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi): records the privacy consent,
// the initialisation and the coordinate system. The map itself is a plain stand-in.
package com.baidu.mapapi;

import android.content.Context;

public final class SDKInitializer {

    private static boolean agreePrivacy;
    private static CoordType coordType = CoordType.BD09LL;

    private SDKInitializer() {
    }

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    /** The SDK refuses to start before the user has agreed to its privacy terms. */
    public static void initialize(Context context) {
        if (!agreePrivacy) {
            throw new IllegalStateException("privacy terms not agreed");
        }
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }
}
