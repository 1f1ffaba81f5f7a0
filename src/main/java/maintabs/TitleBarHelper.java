/*
 * Reconfigures the main title bar's shared right button for the message tab, so that it starts the
 * QR scan screen for a result.
 */
package maintabs;

import android.view.View;
import android.widget.Button;

import com.renvovan.rbchat.logic.main.MainActivity;

import app.image.IntentFactory;

/**
 * 主界面【消息】Tab的标题栏：右侧按钮打开二维码扫描（结果在主界面的onActivityResult中处理）。
 */
public class TitleBarHelper
{
	private final MainActivity activity;

	public TitleBarHelper(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * 切换到【消息】Tab时设置标题栏右侧按钮.
	 */
	public void refresh()
	{
		Button btn = activity.getTitleBar().getRightGeneralButton();
		btn.setText("扫一扫");
		btn.setVisibility(View.VISIBLE);
		// Request code 1017 is how the main activity tells this scan result apart from others.
		btn.setOnClickListener(v -> activity.startActivityForResult(IntentFactory.newQrCodeScanIntent(activity), 1017));
	}
}
