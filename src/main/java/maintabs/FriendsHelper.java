/*
 * When the contacts tab shows, reuses the title bar's shared right button: relabels it, shows it
 * and points it at the find-friend screen. It then refreshes the friend list fragment.
 */
package maintabs;

import android.view.View;
import android.widget.Button;

import com.renvovan.rbchat.logic.contact.FriendListFragment;
import com.renvovan.rbchat.logic.main.MainActivity;

import app.image.IntentFactory;

/**
 * 主界面【联系人】Tab的标题栏：右侧按钮打开查找好友界面。
 */
public class FriendsHelper
{
	private final MainActivity activity;
	private final FriendListFragment friendListFragment;

	public FriendsHelper(MainActivity activity, FriendListFragment friendListFragment)
	{
		this.activity = activity;
		this.friendListFragment = friendListFragment;
	}

	/**
	 * 切换到【联系人】Tab时设置标题栏右侧按钮并刷新好友列表.
	 */
	public void refresh()
	{
		Button btn = activity.getTitleBar().getRightGeneralButton();
		btn.setText("添加");
		btn.setVisibility(View.VISIBLE);
		// This replaces any listener that another tab set on the same shared button.
		btn.setOnClickListener(v -> activity.startActivity(IntentFactory.newFindFriendFormIntent(activity)));
		friendListFragment.refresh();
	}
}
