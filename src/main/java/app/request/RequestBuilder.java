/*
 * A fluent builder that fills one RequestOptions object and hands it to a new PickerView on build.
 * The constructor sets the context and listener, and each setter writes one field and returns this
 * for chaining.
 */
package app.request;

import android.content.Context;

import listener.OnPickerSelectListener;
import app.options.RequestOptions;
import picker.PickerView;

public class RequestBuilder {
    private RequestOptions options = new RequestOptions(1);


    public RequestBuilder(Context context, OnPickerSelectListener listener) {
        options.context = context;
        options.listener = listener;
    }


    /**
     * Each call creates a new PickerView from the options set so far, so setters should be called
     * before build.
     */
    public PickerView build() {
        return new PickerView(options);
    }

    public RequestBuilder setBufferSize(int bufferSize) {
        options.bufferSize = bufferSize;
        return this;
    }

    public RequestBuilder setTimeout(int timeout) {
        options.timeout = timeout;
        return this;
    }

    public RequestBuilder setRetryCount(int retryCount) {
        options.retryCount = retryCount;
        return this;
    }

    public RequestBuilder setPriority(int priority) {
        options.priority = priority;
        return this;
    }

    public RequestBuilder setUserAgent(String userAgent) {
        options.userAgent = userAgent;
        return this;
    }

    public RequestBuilder setPoolSize(int poolSize) {
        options.poolSize = poolSize;
        return this;
    }

    public RequestBuilder setReadTimeout(int readTimeout) {
        options.readTimeout = readTimeout;
        return this;
    }

    public RequestBuilder setCharset(String charset) {
        options.charset = charset;
        return this;
    }

}
