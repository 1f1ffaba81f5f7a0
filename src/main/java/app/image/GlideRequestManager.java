package app.image;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.i_2;
import com.bumptech.glide.manager.j_2;
import com.bumptech.glide.manager.o_2;
import com.bumptech.glide.request.g_2;

/**
 * 全局的glide请求RequestManager扩展类。
 */
public class GlideRequestManager extends i_2 {
	public GlideRequestManager(c_2 glide, j_2 lifecycle, o_2 treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	public GlideRequestBuilder b(Class resourceClass) {
		// Builds the subclass so that the casts in c, k, r and s succeed and chains return
		// GlideRequestBuilder.
		return new GlideRequestBuilder(a, this, resourceClass, b);
	}

	@Override
	public GlideRequestBuilder c() {
		return (GlideRequestBuilder) super.c();
	}

	@Override
	public GlideRequestBuilder k() {
		return (GlideRequestBuilder) super.k();
	}

	@Override
	public GlideRequestBuilder r(Integer resourceId) {
		return (GlideRequestBuilder) super.r(resourceId);
	}

	@Override
	public GlideRequestBuilder s(String string) {
		return (GlideRequestBuilder) super.s(string);
	}

	/**
	 * 应用请求配置；若不是GlideRequestOptions，先包装成GlideRequestOptions再应用。
	 *
	 * @param toSet 需要设置的配置的g_2对象
	 */
	@Override
	protected void x(g_2 toSet) {
		// Options that are already this subclass pass through as they are. Any other g_2 is
		// applied onto a fresh GlideRequestOptions first.
		if(toSet instanceof GlideRequestOptions) {
			// 不用再次转换了
			super.x(toSet);
		}
		else {
			super.x(new GlideRequestOptions().a(toSet));
		}
	}

}
