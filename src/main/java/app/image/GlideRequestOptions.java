/*
 * Keeps chained RequestOptions calls typed as GlideRequestOptions, the options type
 * GlideRequestManager stores as its defaults. When the manager is given another RequestOptions, it
 * applies it onto a fresh instance of this class, so the stored defaults end up as this type
 * either way. Every override calls the superclass method of the same name and casts the result,
 * which works only because those methods return this object or a copy of the same runtime class.
 * The class is final and holds no state of its own.
 */
package app.image;

import android.content.res.Resources;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * 全局的glide请求RequestOptions扩展类。
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
	@Override
	public GlideRequestOptions priority(Priority priority) {
		return (GlideRequestOptions) super.priority(priority);
	}

	@Override
	public GlideRequestOptions set(com.bumptech.glide.load.Option option, Object value) {
		return (GlideRequestOptions) super.set(option, value);
	}

	@Override
	public GlideRequestOptions signature(com.bumptech.glide.load.Key option) {
		return (GlideRequestOptions) super.signature(option);
	}

	@Override
	public GlideRequestOptions sizeMultiplier(float v) {
		// Valid values lie between 0 and 1; 0.5 on a 300 by 300 target decodes at 150 by 150.
		return (GlideRequestOptions) super.sizeMultiplier(v);
	}

	@Override
	public GlideRequestOptions skipMemoryCache(boolean skip) {
		// Leaves disk caching alone; that is set by diskCacheStrategy.
		return (GlideRequestOptions) super.skipMemoryCache(skip);
	}

	@Override
	public GlideRequestOptions theme(Resources.Theme theme) {
		return (GlideRequestOptions) super.theme(theme);
	}

	@Override
	public GlideRequestOptions transform(com.bumptech.glide.load.Transformation transformation) {
		return (GlideRequestOptions) super.transform(transformation);
	}

	@Override
	public GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
		return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
	}

	/**
	 * The argument may be any BaseRequestOptions subtype, but the result is still cast to this class.
	 */
	@Override
	public GlideRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> option) {
		// GlideRequestManager calls this on a new instance, so every field set in its argument is
		// copied onto this type.
		return (GlideRequestOptions) super.apply(option);
	}

	@Override
	public GlideRequestOptions autoClone() {
		// Locks these options so that a later change made through a chain method works on a copy
		// instead, leaving shared defaults unchanged.
		return (GlideRequestOptions) super.autoClone();
	}

	@Override
	public GlideRequestOptions clone() {
		// A separate copy that can be changed without touching the options it came from.
		return (GlideRequestOptions) super.clone();
	}

	@Override
	public GlideRequestOptions decode(Class<?> clazz) {
		// Sets the resource class to decode into, which decides which decoders can serve the load.
		return (GlideRequestOptions) super.decode(clazz);
	}

	@Override
	public GlideRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
		return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
	}

	@Override
	public GlideRequestOptions downsample(DownsampleStrategy strategy) {
		return (GlideRequestOptions) super.downsample(strategy);
	}

	@Override
	public GlideRequestOptions error(int resId) {
		return (GlideRequestOptions) super.error(resId);
	}

	@Override
	public GlideRequestOptions optionalCenterCrop() {
		return (GlideRequestOptions) super.optionalCenterCrop();
	}

	@Override
	public GlideRequestOptions optionalCenterInside() {
		return (GlideRequestOptions) super.optionalCenterInside();
	}

	@Override
	public GlideRequestOptions optionalCircleCrop() {
		return (GlideRequestOptions) super.optionalCircleCrop();
	}

	@Override
	public GlideRequestOptions optionalFitCenter() {
		return (GlideRequestOptions) super.optionalFitCenter();
	}

	@Override
	public GlideRequestOptions optionalTransform(com.bumptech.glide.load.Transformation transformation) {
		// Unlike transform, the transformation is skipped without error when the resource type
		// cannot take it.
		return (GlideRequestOptions) super.optionalTransform(transformation);
	}

	@Override
	public GlideRequestOptions override(int overrideWidth, int overrideHeight) {
		return (GlideRequestOptions) super.override(overrideWidth, overrideHeight);
	}

	@Override
	public GlideRequestOptions placeholder(int drawableResId) {
		// The drawable resource id shown while the load is in progress.
		return (GlideRequestOptions) super.placeholder(drawableResId);
	}
}
