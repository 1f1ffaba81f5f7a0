package net.x52im.mobileimsdk.server.protocal.c;

/**
 * A stand-in for the IM SDK's login payload (the SDK cannot be had here): the user id and the
 * token that the IM server checks.
 */
public class PLoginInfo {
    private String loginUserId;
    private String loginToken;

    public PLoginInfo(String loginUserId, String loginToken) {
        this.loginUserId = loginUserId;
        this.loginToken = loginToken;
    }

    public String getLoginUserId() {
        return loginUserId;
    }

    public String getLoginToken() {
        return loginToken;
    }
}
