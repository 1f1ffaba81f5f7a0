/*
 * Holds the main activity reference and offers no methods of its own.
 */
package maintabs;

import com.renvovan.rbchat.logic.main.MainActivity;

/**
 * 主界面【朋友圈】Tab的辅助类（该Tab是网页，标题栏隐藏，无需设置）。
 */
public class CircleHelper
{
	private final MainActivity activity;

	public CircleHelper(MainActivity activity)
	{
		this.activity = activity;
	}
}
