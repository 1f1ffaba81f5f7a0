package http;

public abstract class UrlChecker {

    /** Whether the address uses https (case ignored). A null address is not https. */
    public static boolean isHttps(String url) {
        return url != null && url.toLowerCase().startsWith("https://");
    }
}
