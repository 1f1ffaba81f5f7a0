/*
 * Builds a Glide request for a user or group avatar and loads it into an ImageView. The public
 * entry points differ only in how they get the RequestManager (from a Context, from a Fragment, or
 * passed in) and how they derive the URL. All of them end in applyImageOptions, which assembles
 * the signature key, cache bypass, corner transform, placeholder and error drawables, and a
 * cross-fade. Connection state is read from ConnectionManager when the request is made, so the
 * same call can bypass the caches when online and reuse cached copies when offline.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.sns_group.GroupsFragment;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import avatar.AvatarViewHelper;

import connection.ConnectionManager;

/**
 * Loads avatar images into ImageViews through Glide.
 */
public abstract class AvatarLoader {

    /**
     * Glide.with(context) ties the request to that context; every argument is passed on unchanged.
     */
    public static void loadAvatarWithContext(Context context, String userUid, String signature, ImageView imageView, int cornerRadius, int error, boolean apply
            , boolean render) {
        RequestManager requestManager = Glide.with(context);
        loadAvatarWithRequests(requestManager, userUid, signature, imageView, cornerRadius, error, apply, render);
    }

    /**
     * Binding to the Fragment ties the load to the fragment's lifecycle rather than to a
     * Context's.
     */
    public static void loadAvatarWithFragment(Fragment fragment, String userUid, String signature, ImageView imageView, int cornerRadius, int error, boolean apply, boolean render) {
        RequestManager requestManager = Glide.with(fragment);
        loadAvatarWithRequests(requestManager, userUid, signature, imageView, cornerRadius, error, apply, render);
    }

    /**
     * size (the error image) -1 means none of its own, because applyImageOptions only uses a size above 0.
     */
    public static void loadAvatarWithRequests(RequestManager requestManager, String id, String signature, ImageView imageView, int cornerRadius, int error, boolean apply, boolean render) {
        // The URL depends on the user id alone, so signature is what separates versions of the
        // same URL in Glide's cache.
        String avatarUrl = AvatarViewHelper.getUserAvatarUrl(id);
        // Passing -1 as size leaves the request with no error drawable of its own.
        applyImageOptions(requestManager, avatarUrl, signature, imageView, cornerRadius, error, -1, apply, render);
    }

    public static void loadGroupAvatar(RequestManager requestManager, String groupId, ImageView imageView, int cornerRadius, boolean render, int error) {
        // Connectivity is sampled here and again inside applyImageOptions; offline, both cache
        // flags passed on are false, so Glide may serve its disk or memory copy.
        boolean isNetworkAvaiable = ConnectionManager.getInstance().isConnected();
        GroupCache groupCache = MyApplication.getInstance().getImManager().getGroupsProvider();
        // The group's image-update timestamp becomes the signature, so
        // GroupCache.refreshImageTimestamp changes the cache key and forces a fresh fetch; a null
        // provider or a timestamp of 0 or less gives no signature.
        String groupUpdateId = groupCache != null ? groupCache.getGroupImageTimestampString(groupId) : null;
        String requestUrl = GroupsFragment.getGroupAvatarUrl(groupId);
        // An error of -1 selects the default group icon as placeholder; any other value is used as
        // given, and since applyImageOptions ignores values of 0 or less, passing 0 gives no
        // placeholder.
        applyImageOptions(requestManager,
            requestUrl, groupUpdateId, imageView, cornerRadius, error == -1 ? R.drawable.groupchat_groups_icon_default : error, -1,
            isNetworkAvaiable, render && isNetworkAvaiable);
    }

    /**
     * Unlike the other entry points, the URL is taken as given and size supplies the error
     * drawable.
     */
    public static void loadAvatarWithSize(Context context, String url, String signature, ImageView imageView, int cornerRadius, int error, int size, boolean apply, boolean render) {
        RequestManager requestManager = Glide.with(context);
        applyImageOptions(requestManager, url, signature, imageView, cornerRadius, error, size, apply, render);
    }

    /**
     * error (the placeholder) and size (the error image) are only applied when above 0, cornerRadius likewise. apply and render only
     * count while connected.
     */
    public static void applyImageOptions(RequestManager requestManager, String url, String signature, ImageView imageView, int cornerRadius, int error, int size, boolean apply, boolean render) {

        // the signature decides when a cached image is outdated
        RequestOptions requestOptions = new RequestOptions();
        if (signature != null) {
            requestOptions = requestOptions.signature(new com.bumptech.glide.signature.ObjectKey(signature));
        }

        // Read once, so the two cache decisions below agree even if connectivity changes during
        // the call.
        boolean currentNetworkAvaiable = ConnectionManager.getInstance().isConnected();

        // the cache options only take effect while the network is available
        if (apply && currentNetworkAvaiable) {
            // NONE keeps the image out of the disk cache, so each online load fetches the URL
            // again.
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        if (render && currentNetworkAvaiable) {
            // Skipping the memory cache makes an image that is already shown reload instead of
            // reusing the in-memory copy.
            requestOptions = requestOptions.skipMemoryCache(true);
        }

        // the radius is given in dp and converted to pixels
        if (cornerRadius > 0) {
            // CenterCrop runs before RoundedCorners, so the corners are cut from the cropped
            // bitmap that fills the view.
            requestOptions = requestOptions.transform(new com.bumptech.glide.load.MultiTransformation<>(new CenterCrop(), new RoundedCorners(WidgetUtils.dip2px(MyApplication.getInstance(), cornerRadius))));
        }
        if (error > 0) {
            requestOptions = requestOptions.placeholder(error);
        }
        if (size > 0) {
            requestOptions = requestOptions.error(size);
        }

        // The cross-fade is switched on explicitly so the image fades in over the placeholder;
        // into(imageView) starts the load with the options applied last.
        requestManager.load(url).transition(
                DrawableTransitionOptions.withCrossFade(
                        new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
                )
        ).apply(requestOptions).into(imageView);

    }

}
