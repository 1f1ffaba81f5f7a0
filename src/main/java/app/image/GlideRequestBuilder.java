/*
 * Keeps Glide's fluent request chain typed as GlideRequestBuilder, so calls made on builders from
 * GlideRequestManager can be chained without casts. Every override calls the RequestBuilder method
 * of the same name and casts the result. The casts rely on the superclass returning this builder,
 * or a copy of the same runtime class; a chain step that returned another builder type would throw
 * ClassCastException. The class holds no state of its own and uses raw types, so the resource type
 * set through the constructor is not checked when compiling.
 */
package app.image;

import android.content.Context;
import android.content.res.Resources;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * 全局的glide请求RequestBuilder扩展类。
 */
public class GlideRequestBuilder extends RequestBuilder implements Cloneable {

	/**
	 * Package-private, so GlideRequestManager.as is the only place shown that creates instances.
	 */
	GlideRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
		// transcodeClass is the resource class the finished request produces;
		// GlideRequestManager.as passes its resourceClass argument straight through to here.
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	public GlideRequestBuilder addListener(com.bumptech.glide.request.RequestListener requestListener) {
		// Adds the listener to those already on this builder rather than replacing them.
		return (GlideRequestBuilder) super.addListener(requestListener);
	}

	@Override
	public GlideRequestBuilder apply(com.bumptech.glide.request.BaseRequestOptions option) {
		// Copies the option fields set in the argument over this builder's options, so later apply
		// calls win where they overlap.
		return (GlideRequestBuilder) super.apply(option);
	}

	@Override
	public GlideRequestBuilder clone() {
		// Gives a separate builder, so one configured base can be reused for several loads without
		// them changing each other.
		return (GlideRequestBuilder) super.clone();
	}

	@Override
	public GlideRequestBuilder decode(Class clazz) {
		return (GlideRequestBuilder) super.decode(clazz);
	}

	@Override
	public GlideRequestBuilder diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
		return (GlideRequestBuilder) super.diskCacheStrategy(diskCacheStrategy);
	}

	@Override
	public GlideRequestBuilder downsample(DownsampleStrategy strategy) {
		return (GlideRequestBuilder) super.downsample(strategy);
	}

	@Override
	public GlideRequestBuilder error(int resId) {
		// The drawable resource id shown when the load fails.
		return (GlideRequestBuilder) super.error(resId);
	}

	@Override
	public GlideRequestBuilder load(Integer integer) {
		return (GlideRequestBuilder) super.load(integer);
	}

	/**
	 * The load overloads set the model to load, each taking a different model type.
	 */
	@Override
	public GlideRequestBuilder load(Object model) {
		return (GlideRequestBuilder) super.load(model);
	}

	@Override
	public GlideRequestBuilder load(String string) {
		// The string model is whatever Glide can resolve from text, such as a URL or a file path.
		return (GlideRequestBuilder) super.load(string);
	}

	@Override
	public GlideRequestBuilder optionalCenterCrop() {
		return (GlideRequestBuilder) super.optionalCenterCrop();
	}

	@Override
	public GlideRequestBuilder optionalCenterInside() {
		return (GlideRequestBuilder) super.optionalCenterInside();
	}

	@Override
	public GlideRequestBuilder optionalCircleCrop() {
		return (GlideRequestBuilder) super.optionalCircleCrop();
	}

	@Override
	public GlideRequestBuilder optionalFitCenter() {
		return (GlideRequestBuilder) super.optionalFitCenter();
	}

	@Override
	public GlideRequestBuilder override(int overrideWidth, int overrideHeight) {
		// Fixes the target size in pixels instead of taking it from the view the image is loaded
		// into.
		return (GlideRequestBuilder) super.override(overrideWidth, overrideHeight);
	}

	@Override
	public GlideRequestBuilder placeholder(int resId) {
		return (GlideRequestBuilder) super.placeholder(resId);
	}

	@Override
	public GlideRequestBuilder priority(Priority priority) {
		return (GlideRequestBuilder) super.priority(priority);
	}

	@Override
	public GlideRequestBuilder set(com.bumptech.glide.load.Option option, Object value) {
		return (GlideRequestBuilder) super.set(option, value);
	}

	@Override
	public GlideRequestBuilder signature(com.bumptech.glide.load.Key option) {
		// The key is mixed into the cache key, so giving a new key makes earlier cached results
		// miss.
		return (GlideRequestBuilder) super.signature(option);
	}

	@Override
	public GlideRequestBuilder sizeMultiplier(float v) {
		// Scales the target size, for example 0.5 on a 200 by 100 target decodes at 100 by 50; the
		// value must lie between 0 and 1.
		return (GlideRequestBuilder) super.sizeMultiplier(v);
	}

	@Override
	public GlideRequestBuilder skipMemoryCache(boolean skip) {
		// Only the memory cache is bypassed; disk caching is still governed by diskCacheStrategy.
		return (GlideRequestBuilder) super.skipMemoryCache(skip);
	}

	@Override
	public GlideRequestBuilder theme(Resources.Theme theme) {
		return (GlideRequestBuilder) super.theme(theme);
	}

	@Override
	public GlideRequestBuilder transform(com.bumptech.glide.load.Transformation transformation) {
		return (GlideRequestBuilder) super.transform(transformation);
	}

	/**
	 * The argument is the main glide package's TransitionOptions, not anything from the manager package used by
	 * GlideRequestManager.
	 */
	@Override
	public GlideRequestBuilder transition(TransitionOptions transitionOptions) {
		return (GlideRequestBuilder) super.transition(transitionOptions);
	}

	@Override
	public GlideRequestBuilder useUnlimitedSourceGeneratorsPool(boolean flag) {
		return (GlideRequestBuilder) super.useUnlimitedSourceGeneratorsPool(flag);
	}
}
