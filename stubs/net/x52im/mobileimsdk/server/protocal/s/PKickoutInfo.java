package net.x52im.mobileimsdk.server.protocal.s;

/**
 * A stand-in for the IM SDK's kick-out notice (the SDK cannot be had here). Code 1: the same
 * user logged in elsewhere; 2: kicked out by an administrator; 3: token no longer valid.
 */
public class PKickoutInfo {
    private int code;
    private String reason;

    public PKickoutInfo(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
