package listener;

import android.view.View;

/**
 * 选项选择器的选中回调：选择器调用 {@link #onOptionsSelect(int, int, int, View)}，
 * 其默认实现交给 {@link #onSelect(int, int, int, View)}，使用方重写其中之一即可。
 */
public abstract class OnPickerSelectListener
{
	/**
	 * 选中时的回调.
	 *
	 * @param options1 第一列选中项的索引
	 * @param options2 第二列选中项的索引
	 * @param options3 第三列选中项的索引
	 * @param v 触发选中的View
	 */
	public void onOptionsSelect(int options1, int options2, int options3, View v)
	{
		onSelect(options1, options2, options3, v);
	}

	/** 同 {@link #onOptionsSelect(int, int, int, View)}，默认空实现. */
	public void onSelect(int options1, int options2, int options3, View v)
	{
	}
}
