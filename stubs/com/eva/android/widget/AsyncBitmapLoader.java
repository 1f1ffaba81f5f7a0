// A stand-in for the chat framework's class com.eva.android.widget.AsyncBitmapLoader (the
// framework cannot be had here): images by URL, kept in memory and as files in a cache folder.
// A call returns the image at once when it is at hand; otherwise Glide fetches it and the
// callback gets it (or hears of the failure).
package com.eva.android.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each image is keyed by its file name (or its URL when there is none) plus the size. For example,
 * "a.png" at 0x0 and at 96x96 are two entries. On a memory miss, Glide reads the cache file if it
 * exists, else the URL. The bitmap it returns goes into memory and, when it came from the URL, is
 * saved as a PNG on one shared background thread. Both methods return null when the image comes
 * later.
 */
public class AsyncBitmapLoader {
    /** Told when an image fetched later is ready, or could not be had. */
    public interface ImageCallback {
        void onImageLoaded(ImageView imageView, Bitmap bitmap);
        void onImageFailed(ImageView imageView);
    }

    private static final ExecutorService SAVER = Executors.newSingleThreadExecutor();
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final String cacheDir;

    public AsyncBitmapLoader(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public Bitmap loadBitmap(ImageView imageView, String url, String fileName, ImageCallback callback) {
        return load(imageView, url, fileName, callback, 0, 0);
    }

    public Bitmap loadScaledBitmap(ImageView imageView, String url, String fileName, ImageCallback callback, int width, int height) {
        return load(imageView, url, fileName, callback, width, height);
    }

    private Bitmap load(ImageView imageView, String url, String fileName, ImageCallback callback, int width, int height) {
        String key = (fileName != null ? fileName : url) + "@" + width + "x" + height;
        Bitmap cached = memory.get(key);
        if (cached != null)
            return cached;
        File file = cacheDir != null && fileName != null ? new File(cacheDir, fileName) : null;
        boolean fromFile = file != null && file.isFile();
        if (!fromFile && url == null) {
            callback.onImageFailed(imageView);
            return null;
        }
        RequestBuilder<Bitmap> request = Glide.with(imageView.getContext().getApplicationContext()).asBitmap()
                .load(fromFile ? file : url);
        if (width > 0 && height > 0)
            request = request.override(width, height);
        request.into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                memory.put(key, bitmap);
                if (!fromFile && file != null)
                    SAVER.execute(() -> save(bitmap, file));
                callback.onImageLoaded(imageView, bitmap);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                callback.onImageFailed(imageView);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
        return null;
    }

    private static void save(Bitmap bitmap, File file) {
        File dir = file.getParentFile();
        if (dir != null)
            dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            file.delete();
        }
    }
}
