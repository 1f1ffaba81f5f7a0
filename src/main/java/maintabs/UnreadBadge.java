/*
 * Builds a small red rounded TextView in code, sized in dp through the screen density and placed
 * top-center with an offset to the right. It stays hidden until setCount gets a positive number.
 * The caller must add getView to the anchor, whose parent layout must be a FrameLayout for these
 * layout params to apply.
 */
package maintabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 主界面底部导航项上的未读数角标。
 */
public class UnreadBadge
{
	private final TextView badgeView;

	/**
	 * @param context 上下文
	 * @param anchor 角标所属的导航项（调用方负责把 {@link #getView()} 加入其中）
	 */
	public UnreadBadge(Context context, View anchor)
	{
		// Every dp size below is multiplied by density. At density 3, the 16dp height becomes 48px
		// and the 8dp corner becomes 24px, which is half the height, so a one-digit badge at its
		// 48px minimum width is a circle.
		float density = context.getResources().getDisplayMetrics().density;

		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(8 * density);

		badgeView = new TextView(context);
		badgeView.setBackground(bg);
		badgeView.setTextColor(Color.WHITE);
		badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		badgeView.setGravity(Gravity.CENTER);
		badgeView.setMinWidth((int) (16 * density));
		badgeView.setPadding((int) (4 * density), 0, (int) (4 * density), 0);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT
				, (int) (16 * density), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		lp.leftMargin = (int) (14 * density);
		lp.topMargin = (int) (2 * density);
		badgeView.setLayoutParams(lp);
		badgeView.setVisibility(View.GONE);
	}

	/**
	 * 角标View.
	 */
	public View getView()
	{
		return badgeView;
	}

	/**
	 * 设置未读数：0及以下时隐藏角标，超过99时显示"99+".
	 */
	public void setCount(int count)
	{
		if(count > 0)
		{
			badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
			badgeView.setVisibility(View.VISIBLE);
		}
		else
			badgeView.setVisibility(View.GONE);
	}
}
