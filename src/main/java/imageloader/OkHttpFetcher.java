/*
 * Glide DataFetcher that downloads an image as an InputStream through OkHttp. loadData builds a
 * request from the HttpUrlModel's URL and headers and enqueues it asynchronously, with this object
 * as the OkHttp callback. onResponse and onFailure then report to Glide's DataCallback. Glide
 * closes the stream and body with cleanup, and may call cancel to abort the enqueued call.
 */
package imageloader;

import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import model.HttpUrlModel;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.io.ExpectedLengthInputStream;
import app.io.NonNullUtils;

public class OkHttpFetcher implements DataFetcher,
        Callback {
    private final Call.Factory callFactory;
    private final HttpUrlModel glideUrl;
    private InputStream inputStream;
    private ResponseBody responseBody;
    private DataFetcher.DataCallback dataCallback;
    /**
     * Volatile so that cancel, possibly on another thread, sees the call set by loadData.
     */
    private volatile Call activeCall;

    public OkHttpFetcher(Call.Factory callFactory,
                         HttpUrlModel glideUrl) {
        this.callFactory = callFactory;
        this.glideUrl = glideUrl;
    }

    @Override
    public Class getDataClass() {
        return InputStream.class;
    }

    @Override
    public void cleanup() {
        // The stream is closed before the body; an IOException while closing is ignored so the
        // body still gets closed.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ignored) {
        }
        if (responseBody != null) {
            responseBody.close();
        }
        dataCallback = null;
    }

    @Override
    public void cancel() {
        // Copied to a local so the null check and the cancel act on the same reference.
        Call localCall = activeCall;
        if (localCall != null) {
            localCall.cancel();
        }
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    @Override
    public void loadData(Priority priority, DataFetcher.DataCallback callback) {
        Request.Builder requestBuilder = new Request.Builder().url(glideUrl.getUrl());
        for (Map.Entry<String, String> headerEntry : glideUrl.getHeaders().entrySet()) {
            String key = headerEntry.getKey();
            // addHeader appends, so every map entry becomes its own request header.
            requestBuilder.addHeader(key, headerEntry.getValue());
        }
        Request request = requestBuilder.build();
        // Stored before enqueue so it is set when OkHttp invokes a callback.
        dataCallback = callback;
        activeCall = callFactory.newCall(request);
        activeCall.enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (Log.isLoggable("OkHttpFetcher", Log.DEBUG)) {
            Log.d("OkHttpFetcher", "OkHttp failed to obtain result", e);
        }
        dataCallback.onLoadFailed(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Kept even for failed responses so cleanup can close it.
        responseBody = response.body();
        if (response.isSuccessful()) {
            long contentLength =
                    NonNullUtils.checkNotNull(responseBody).contentLength();
            inputStream =
                    ExpectedLengthInputStream.wrap(responseBody.byteStream(),
                            contentLength);
            dataCallback.onDataReady(inputStream);
        } else {
            // A non-2xx status (isSuccessful covers 200 to 299) is reported as an HttpException
            // carrying the status message and code.
            dataCallback.onLoadFailed(new HttpException(response.message(),
                    response.code()));
        }
    }
}
