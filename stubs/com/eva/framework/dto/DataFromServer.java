// A stand-in for the chat framework's class com.eva.framework.dto.DataFromServer (the framework
// cannot be had here): what a server call hands back, a success flag and the returned value.
package com.eva.framework.dto;

import java.io.Serializable;

public class DataFromServer implements Serializable {
    private boolean success = false;
    private Object returnValue = null;

    /** A failed result with no returned value. */
    public static DataFromServer createDefaultFailed() {
        return new DataFromServer();
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }
}
