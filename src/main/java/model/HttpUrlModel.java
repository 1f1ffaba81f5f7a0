package model;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

/**
 * A Glide model of an http(s) address with its request headers, fetched by
 * imageloader.OkHttpFetcher.
 */
public class HttpUrlModel extends GlideUrl {

    public HttpUrlModel(String url, Headers headers) {
        super(url, headers);
    }

    public String getUrl() {
        return toStringUrl();
    }
}
