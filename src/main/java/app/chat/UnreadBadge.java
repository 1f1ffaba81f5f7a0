package app.chat;

import android.app.Activity;
import android.view.View;

/**
 * 聊天列表上的未读消息气泡按钮：点击时回调 {@link #onBadgeClick()} 后隐藏，
 * 列表滚动到底部时由 {@link #reset()} 隐藏。
 */
public abstract class UnreadBadge
{
	/** 气泡按钮 */
	private final View badgeView;

	/**
	 * @param activity 所在界面
	 * @param badgeViewId 气泡按钮在界面布局中的id
	 */
	public UnreadBadge(Activity activity, int badgeViewId)
	{
		this.badgeView = activity.findViewById(badgeViewId);
		if(badgeView != null)
		{
			badgeView.setOnClickListener(v -> {
				onBadgeClick();
				reset();
			});
		}
	}

	/**
	 * 点击气泡按钮时的处理（一般是把列表滚动到底部）.
	 */
	protected abstract void onBadgeClick();

	/**
	 * 隐藏气泡按钮.
	 */
	public void reset()
	{
		if(badgeView != null)
			badgeView.setVisibility(View.GONE);
	}
}
