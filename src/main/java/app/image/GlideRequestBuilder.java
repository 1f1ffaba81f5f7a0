package app.image;

import android.content.Context;
import android.content.res.Resources;

import com.bumptech.glide.Priority;
import com.bumptech.glide.c_2;
import com.bumptech.glide.h_2;
import com.bumptech.glide.i_2;
import com.bumptech.glide.j_2;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * 全局的glide请求RequestBuilder扩展类。
 */
public class GlideRequestBuilder extends h_2 implements Cloneable {

	/**
	 * Package-private, so GlideRequestManager.b is the only place shown that creates instances.
	 */
	GlideRequestBuilder(c_2 glide, i_2 requestManager, Class transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	/**
	 * As in GlideRequestOptions, each override narrows the return type so the chain stays typed.
	 * Every cast depends on the superclass returning this class.
	 */
	@Override
	public GlideRequestBuilder j0(com.bumptech.glide.request.f_2 requestListener) {
		return (GlideRequestBuilder) super.j0(requestListener);
	}

	@Override
	public GlideRequestBuilder a(com.bumptech.glide.request.a_2<?> option) {
		return (GlideRequestBuilder) super.a(option);
	}

	/**
	 * Cloning keeps the subclass type, so one configured builder can serve as a template for
	 * several loads.
	 */
	@Override
	public GlideRequestBuilder clone() {
		return (GlideRequestBuilder) super.clone();
	}

	@Override
	public GlideRequestBuilder d(Class<?> clazz) {
		return (GlideRequestBuilder) super.d(clazz);
	}

	@Override
	public GlideRequestBuilder e(com.bumptech.glide.load.engine.h_2 diskCacheStrategy) {
		return (GlideRequestBuilder) super.e(diskCacheStrategy);
	}

	@Override
	public GlideRequestBuilder f(DownsampleStrategy strategy) {
		return (GlideRequestBuilder) super.f(strategy);
	}

	@Override
	public GlideRequestBuilder g(int resId) {
		return (GlideRequestBuilder) super.g(resId);
	}

	@Override
	public GlideRequestBuilder x0(Integer integer) {
		return (GlideRequestBuilder) super.x0(integer);
	}

	/**
	 * y0, z0 and x0 set the model to load, each taking a different model type.
	 */
	@Override
	public GlideRequestBuilder y0(Object model) {
		return (GlideRequestBuilder) super.y0(model);
	}

	@Override
	public GlideRequestBuilder z0(String string) {
		return (GlideRequestBuilder) super.z0(string);
	}

	@Override
	public GlideRequestBuilder L() {
		return (GlideRequestBuilder) super.L();
	}

	@Override
	public GlideRequestBuilder M() {
		return (GlideRequestBuilder) super.M();
	}

	@Override
	public GlideRequestBuilder N() {
		return (GlideRequestBuilder) super.N();
	}

	@Override
	public GlideRequestBuilder O() {
		return (GlideRequestBuilder) super.O();
	}

	@Override
	public GlideRequestBuilder S(int overrideWidth, int overrideHeight) {
		return (GlideRequestBuilder) super.S(overrideWidth, overrideHeight);
	}

	@Override
	public GlideRequestBuilder T(int resId) {
		return (GlideRequestBuilder) super.T(resId);
	}

	@Override
	public GlideRequestBuilder U(Priority priority) {
		return (GlideRequestBuilder) super.U(priority);
	}

	@Override
	public GlideRequestBuilder Z(g0.d option, Object value) {
		return (GlideRequestBuilder) super.Z(option, value);
	}

	@Override
	public GlideRequestBuilder a0(g0.b_2 option) {
		return (GlideRequestBuilder) super.a0(option);
	}

	@Override
	public GlideRequestBuilder b0(float v) {
		return (GlideRequestBuilder) super.b0(v);
	}

	@Override
	public GlideRequestBuilder c0(boolean useUnlimitedSourceGeneratorsPool) {
		return (GlideRequestBuilder) super.c0(useUnlimitedSourceGeneratorsPool);
	}

	@Override
	public GlideRequestBuilder d0(Resources.Theme theme) {
		return (GlideRequestBuilder) super.d0(theme);
	}

	@Override
	public GlideRequestBuilder f0(g0.h_2 transformation) {
		return (GlideRequestBuilder) super.f0(transformation);
	}

	/**
	 * The argument is a j_2 from the main glide package, not the manager package's j_2 imported by
	 * GlideRequestManager.
	 */
	@Override
	public GlideRequestBuilder E0(j_2 transitionOptions) {
		return (GlideRequestBuilder) super.E0(transitionOptions);
	}

	@Override
	public GlideRequestBuilder i0(boolean isTransformationRequired) {
		return (GlideRequestBuilder) super.i0(isTransformationRequired);
	}
}
