package app.image;

import android.content.res.Resources;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.g_2;

/**
 * 全局的glide请求RequestOptions扩展类。
 */
public final class GlideRequestOptions extends g_2 implements Cloneable {
	/**
	 * Every override here only narrows the return type, so chained calls keep GlideRequestOptions.
	 * The cast throws ClassCastException if the superclass method ever returns an object of
	 * another type.
	 */
	@Override
	public GlideRequestOptions U(Priority priority) {
		return (GlideRequestOptions) super.U(priority);
	}

	@Override
	public GlideRequestOptions Z(g0.d option, Object value) {
		return (GlideRequestOptions) super.Z(option, value);
	}

	@Override
	public GlideRequestOptions a0(g0.b_2 option) {
		return (GlideRequestOptions) super.a0(option);
	}

	@Override
	public GlideRequestOptions b0(float v) {
		return (GlideRequestOptions) super.b0(v);
	}

	@Override
	public GlideRequestOptions c0(boolean useUnlimitedSourceGeneratorsPool) {
		return (GlideRequestOptions) super.c0(useUnlimitedSourceGeneratorsPool);
	}

	@Override
	public GlideRequestOptions d0(Resources.Theme theme) {
		return (GlideRequestOptions) super.d0(theme);
	}

	@Override
	public GlideRequestOptions f0(g0.h_2 transformation) {
		return (GlideRequestOptions) super.f0(transformation);
	}

	@Override
	public GlideRequestOptions i0(boolean isTransformationRequired) {
		return (GlideRequestOptions) super.i0(isTransformationRequired);
	}

	/**
	 * The argument may be any a_2 subtype, but the result is still cast to this class.
	 */
	@Override
	public GlideRequestOptions a(com.bumptech.glide.request.a_2<?> option) {
		return (GlideRequestOptions) super.a(option);
	}

	@Override
	public GlideRequestOptions b() {
		return (GlideRequestOptions) super.b();
	}

	/**
	 * The clone keeps the subclass type, so options derived from a shared instance can be chained
	 * without casts.
	 */
	@Override
	public GlideRequestOptions clone() {
		return (GlideRequestOptions) super.clone();
	}

	@Override
	public GlideRequestOptions d(Class<?> clazz) {
		return (GlideRequestOptions) super.d(clazz);
	}

	@Override
	public GlideRequestOptions e(com.bumptech.glide.load.engine.h_2 diskCacheStrategy) {
		return (GlideRequestOptions) super.e(diskCacheStrategy);
	}

	@Override
	public GlideRequestOptions f(DownsampleStrategy strategy) {
		return (GlideRequestOptions) super.f(strategy);
	}

	@Override
	public GlideRequestOptions g(int resId) {
		return (GlideRequestOptions) super.g(resId);
	}

	@Override
	public GlideRequestOptions L() {
		return (GlideRequestOptions) super.L();
	}

	@Override
	public GlideRequestOptions M() {
		return (GlideRequestOptions) super.M();
	}

	@Override
	public GlideRequestOptions N() {
		return (GlideRequestOptions) super.N();
	}

	@Override
	public GlideRequestOptions O() {
		return (GlideRequestOptions) super.O();
	}

	@Override
	public GlideRequestOptions R(g0.h_2 transformation) {
		return (GlideRequestOptions) super.R(transformation);
	}

	@Override
	public GlideRequestOptions S(int overrideWidth, int overrideHeight) {
		return (GlideRequestOptions) super.S(overrideWidth, overrideHeight);
	}

	@Override
	public GlideRequestOptions T(int drawableResId) {
		return (GlideRequestOptions) super.T(drawableResId);
	}
}
