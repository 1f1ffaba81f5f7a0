package qrcode;

/**
 * The app's QR code contents: a scheme prefix followed by the data. A user's code holds
 * "examplechat://add_user/" and the user's uid; a group's code holds "examplechat://join_group/",
 * the group id, "/" and the uid of the user who shows it.
 */
public final class QrSchemes {

    public static final String USER_SCHEME = "examplechat://add_user/";
    public static final String GROUP_SCHEME = "examplechat://join_group/";

    private QrSchemes() {
    }

    public static boolean isUserScheme(String scheme) {
        return USER_SCHEME.equals(scheme);
    }

    public static boolean isGroupScheme(String scheme) {
        return GROUP_SCHEME.equals(scheme);
    }

    public static String buildUserContent(String scheme, String uid) {
        return scheme + uid;
    }

    public static String buildGroupContent(String gid, String sharerUid) {
        return GROUP_SCHEME + gid + "/" + sharerUid;
    }
}
