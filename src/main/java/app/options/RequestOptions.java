package app.options;

import android.content.Context;

import listener.OnPickerSelectListener;

/**
 * The settings RequestBuilder collects for a PickerView. Values stay as set, with no checks.
 */
public class RequestOptions {

    public final int type;

    public Context context;
    public OnPickerSelectListener listener;

    public int bufferSize;
    public int timeout;
    public int retryCount;
    public int priority;
    public String userAgent;
    public int poolSize;
    public int readTimeout;
    public String charset;

    public RequestOptions(int type) {
        this.type = type;
    }
}
