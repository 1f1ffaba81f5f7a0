package support;

/**
 * Splits scanned QR text of the form "scheme://action/data" into its type (the prefix up to and
 * including the "/" after the action) and its content (the rest).
 */
public final class QrParser {

    private QrParser() {
    }

    public static ParsedQr parse(String text) {
        int schemeEnd = text.indexOf("://");
        int typeEnd = schemeEnd < 0 ? -1 : text.indexOf('/', schemeEnd + 3);
        if (typeEnd < 0) {
            return new ParsedQr(null, text);
        }
        return new ParsedQr(text.substring(0, typeEnd + 1), text.substring(typeEnd + 1));
    }

    public static final class ParsedQr {
        private final String type;
        private final String content;

        ParsedQr(String type, String content) {
            this.type = type;
            this.content = content;
        }

        public String getType() {
            return type;
        }

        public String getContent() {
            return content;
        }
    }
}
