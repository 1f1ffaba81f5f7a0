// Stand-in for the iFlytek SDK's IdentityResult (com.iflytek.cloud): the identity service's answer,
// a JSON text.
package com.iflytek.cloud;

public class IdentityResult {

    private final String resultString;

    public IdentityResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
