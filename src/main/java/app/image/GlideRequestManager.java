package app.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * 全局的glide请求RequestManager扩展类。
 */
public class GlideRequestManager extends RequestManager {
	public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	public GlideRequestBuilder as(Class resourceClass) {
		// Builds the subclass so that the casts in asBitmap, asDrawable and load succeed and chains return
		// GlideRequestBuilder.
		return new GlideRequestBuilder(glide, this, resourceClass, context);
	}

	@Override
	public GlideRequestBuilder asBitmap() {
		return (GlideRequestBuilder) super.asBitmap();
	}

	@Override
	public GlideRequestBuilder asDrawable() {
		return (GlideRequestBuilder) super.asDrawable();
	}

	@Override
	public GlideRequestBuilder load(Integer resourceId) {
		return (GlideRequestBuilder) super.load(resourceId);
	}

	@Override
	public GlideRequestBuilder load(String string) {
		return (GlideRequestBuilder) super.load(string);
	}

	/**
	 * 应用请求配置；若不是GlideRequestOptions，先包装成GlideRequestOptions再应用。
	 *
	 * @param toSet 需要设置的配置的RequestOptions对象
	 */
	@Override
	protected void setRequestOptions(RequestOptions toSet) {
		// Options that are already this subclass pass through as they are. Any other RequestOptions is
		// applied onto a fresh GlideRequestOptions first.
		if(toSet instanceof GlideRequestOptions) {
			// 不用再次转换了
			super.setRequestOptions(toSet);
		}
		else {
			super.setRequestOptions(new GlideRequestOptions().apply(toSet));
		}
	}

}
