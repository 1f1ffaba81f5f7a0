/*
 * Starts MyActivity from the given main activity, on that activity's task.
 */
package navigation;

import android.content.Intent;

import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.logic.more.MyActivity;

/**
 * 从主界面打开"我的"页面.
 */
public class MyPageNavigator
{
	public static void open(MainActivity activity)
	{
		activity.startActivity(new Intent(activity, MyActivity.class));
	}
}
