// Stand-in for the iFlytek SDK's SpeechError (com.iflytek.cloud): an error code with its
// description.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public static final int ERROR_NO_NETWORK = 20001;
    public static final int ERROR_NETWORK_TIMEOUT = 20002;
    public static final int ERROR_NET_EXCEPTION = 20003;
    public static final int ERROR_INVALID_RESULT = 20004;
    public static final int ERROR_INVALID_PARAM = 20012;
    public static final int ERROR_INTERRUPT = 20017;

    private final int errorCode;
    private final String description;

    public SpeechError(int errorCode) {
        this(errorCode, describe(errorCode));
    }

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
        this.description = description;
    }

    private static String describe(int code) {
        switch (code) {
            case 0: return "成功";
            case ERROR_NO_NETWORK: return "无有效的网络连接";
            case ERROR_NETWORK_TIMEOUT: return "网络连接超时";
            case ERROR_NET_EXCEPTION: return "网络连接发生异常";
            case ERROR_INVALID_RESULT: return "无效的结果";
            case ERROR_INVALID_PARAM: return "无效的参数";
            case ERROR_INTERRUPT: return "操作被取消";
            // Any code other than these six gets this generic description in this stub, while the
            // SDK's SpeechError has its own description for many more of its codes.
            default: return "未知错误";
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return description;
    }

    /** The description, with the error code appended when asked for. */
    public String getPlainDescription(boolean withCode) {
        return withCode ? description + "(错误码:" + errorCode + ")" : description;
    }
}
