/*
 * Runs a QR scanning screen on top of CaptureActivity, plus static helpers that launch it and act
 * on decoded text. scanWithPermission asks for the camera permission and, once it is granted,
 * starts this screen for a result with request code 1017. handleScanResult turns decoded text into
 * an action: web-login URLs go to a server status check, add-user and join-group codes open their
 * screens, and anything else shows a toast. Inside the screen, a QR-only analyzer decodes camera
 * frames. The popup menu can also pick a gallery image under request code 1018, which is decoded
 * in the background and returned in the CameraScan.SCAN_RESULT extra before the screen finishes.
 */
package com.renvovan.rbchat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.eva.android.widget.BasePopupWindow;
import com.eva.android.widget.ProgressDialogTask;
import com.eva.android.widget.WidgetUtils;
import com.king.zxing.CaptureActivity;
import com.king.zxing.CameraScan;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.renvovan.rbchat.R;

import analyzer.QrCodeAnalyzer;
import decode.QrCodeDecoder;
import helper.ActivityTracker;
import helper.PhotoPicker;
import common.AppLogger;
import app.image.IntentFactory;
import app.permission.PermissionHelper;
import tasks.UserSearchTask;
import support.QrParser;
import app.ui.StatusBarUtil;
import util.StringUtils;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码扫描界面。
 *
 */
public class QRCodeScanActivity extends CaptureActivity{

	private static final String logTag = "QRCodeScanActivity";

	/**
	 * 打开扫一扫(检查一二维码扫一扫所要求的相机权限)。
	 *
	 * @param context
	 */
	public static void scanWithPermission(Activity context) {
		Observer reqPermissionListener = (observable, data) -> {
            // 权限申请已被允许直接开启扫一扫界面的activity
            QRCodeScanActivity.startScanIntent(context, observable, data);
        };
		// The observer runs only on the granted path and hands off to startScanIntent; nothing is
		// passed for the third argument.
		PermissionHelper.requestCameraPermission(context, reqPermissionListener, null);
	}
	/**
	 * 打开扫一扫界面。
	 *
	 * @param context
	 * @param requestCode
	 * @param permissions
	 */
	private static void startScanIntent(Activity context, Observable requestCode, Object permissions) {
        try {
            Intent intent = IntentFactory.newQrCodeScanIntent(context);
            // The launching activity receives this scan's result under 1017; this class's own
            // onActivityResult reacts only to 1018, its gallery-pick code.
            ActivityCompat.startActivityForResult(context, intent, 1017, null);
        } catch (Exception e) {
        	Log.w(logTag, e);
        	try {
        		WidgetUtils.showAlertDialog(context
        			, context.getString(R.string.general_error)
        			, context.getString(R.string.qrcode_scan_activity_not_surpport_camera));
        	} catch (Exception e2) {
            	Log.w(logTag, e2);
        	}
        }
	}

	/**
	 * 处理扫一扫得到的二维码内容
	 *
	 * @param ctx
	 * @param scanResultString
	 */
	public static void handleScanResult(Activity ctx, String scanResultString) {
        if (scanResultString != null) {
            try {
                if ((scanResultString.startsWith("http://") || scanResultString.startsWith("https://")) 
                    && scanResultString.contains("/ScanCode")) {
                    requestScanStatus(scanResultString, ctx);
                    return;
                }
                
                // QrParser splits the text into a type prefix and its content; if either is blank,
                // the invalid-code toast below is shown.
                QrParser.ParsedQr qr = QrParser.parse(scanResultString);
                String prefix = qr.getType();
                String content = qr.getContent();
                
        		if(!StringUtils.isEmpty(prefix, true) && !StringUtils.isEmpty(content, true)){
        			switch (prefix){
	        			case "examplechat://add_user/":
	        				UserSearchTask.openUserProfile(ctx,  content, null);
	        				break;
	        			case "examplechat://join_group/":
	        				Intent data = IntentFactory.newJoinGroupIntent(ctx,  content, 0);
	        				ctx.startActivity(data);
	        				break;
	        			default:
	        				WidgetUtils.showToast(ctx,
	        						ctx.getString(R.string.qrcode_scan_activity_not_surpport_qrcontent), WidgetUtils.ToastType.INFO);
	        				break;
        			}
        		} else{
        			WidgetUtils.showToast(ctx,
        					ctx.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
        		}
        	} catch (Exception e) {
            	Log.w(logTag, e);
        	}
        } else {
        	// Null text gets the same invalid-code toast as a blank parse result.
        	WidgetUtils.showToast(ctx,
        			ctx.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
        }
	}
	
	/**
	 * 发起网页版登录二维码扫描
	 * 
	 * @param url 二维码url
	 * @param ctx 
	 */
	private static void requestScanStatus(String url, Activity ctx) {
	    // The request is asynchronous; all user feedback happens in this callback.
	    ImApi.getUrl(url, new ResultCallback<Object>() {
	        @Override
	        public void onResponse(@Nullable Object data, @Nullable Integer errorCode, @Nullable String errorMessage) {
	            // Only code 200 with a body counts as a reply; a null code, another code or an
	            // empty body shows the request-error toast.
	            if (errorCode != null && errorCode == 200 && data != null) {
	                String barcodeStatus = null;
	                String uuid = null;
	                // getString throws on malformed JSON or a missing key, so either value can
	                // stay null here and the check below treats that as expired.
	                try {
	                    JSONObject obj = new JSONObject(data.toString());
	                    barcodeStatus = obj.getString("barcodeStatus");
	                    uuid = obj.getString("uuid");
	                }
	                catch(JSONException ignored){
	                }
	                // {"barcodeStatus":"scanned","uuid":"u1"} opens the login confirmation for u1;
	                // any other status, or a missing uuid, shows the expired toast.
	                if (("waiting".equals(barcodeStatus) || "scanned".equals(barcodeStatus)) && uuid != null) {
	                    ctx.startActivity(QRCodeLoginActivity.Companion.createIntent(ctx, uuid));
	                }
	                else {
	                    WidgetUtils.showToast(ctx, "二维码已过期！", WidgetUtils.ToastType.INFO);
	                }
	                AppLogger.debug(logTag, "barcodeStatus: " + barcodeStatus + " uuid: " + uuid);
	            }
	            else {
	                WidgetUtils.showToast(ctx, "二维码地址请求异常！", WidgetUtils.ToastType.INFO);
	            }
	        }
	    });
	}
	
	/**
	 * Set in initToolbar; clicking it opens the popup menu.
	 */
	private ImageView rightIcon = null;
	/**
	 * Replaced on every showPopupMenu call and dismissed by onPopupItemClick.
	 */
	private PopupMenu popupMenu = null;
	
	@Override
	public int getLayoutId() {
		return R.layout.qrcode_scan_activity;
	}
	
	@Override
	public void initCameraScan() {
	    // The base setup runs first, then this method sets a QR-only analyzer and feedback options
	    // on the camera scan.
	    super.initCameraScan();
	    
		// QR_CODE_HINTS limits decoding to QR codes, and full-area scanning is switched on.
		DecodeConfig codeConfig = new DecodeConfig();
		codeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS)
				.setFullAreaScan(true)
				.setAreaRectRatio(0.8f)
				.setAreaRectVerticalOffset(0)
                .setAreaRectHorizontalOffset(0);

		// Each hit beeps and vibrates, and touch zoom is enabled on the preview.
		getCameraScan()
				.setPlayBeep(true)
				.setVibrate(true)
				.setNeedTouchZoom(true)
				.setAnalyzer(new QrCodeAnalyzer(codeConfig));
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // A canceled pick or a missing result intent is ignored silently.
        if (resultCode == Activity.RESULT_OK && resultIntent != null) {
            switch (requestCode) {
                // 1018 is the code onFromPhoto passes to PhotoPicker.
                case 1018: {
                    try {
                        // The whole image is loaded from the returned URI; an IOException is only
                        // logged, with no dialog.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                                resultIntent.getData());
                        if (bitmap == null) {
                            Log.w(logTag, "二维码识别失败，从相册中选择的图片bitmap=null!");
                            WidgetUtils.showAlertDialog(this
                                    , getString(R.string.general_error)
                                    , getString(R.string.qrcode_scan_activity_distinguish_fail));
                        } else
                            scanBitmap(bitmap);
                    } catch (IOException e) {
                    	Log.w(logTag, e);
                    }
                    break;
                }
            }
        }
    }
	/**
	 * 0.2f is passed through to StatusBarUtil unchanged.
	 */
	private void initToolbar() {
		StatusBarUtil.setToolbar(this, findViewById(R.id.toolbar), 0.2f);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.qrcode_scan_activity_title);
		rightIcon = findViewById(R.id.ivRight);
		rightIcon.setVisibility(View.VISIBLE);
		rightIcon.setOnClickListener(this::onRightIconClick);
	}

    /**
     * Finishing without setResult gives the caller RESULT_CANCELED.
     */
    public void onBackClick(View view) {
        finish();
    }

    /**
     * 从相册选择图片按钮点击事件
     */
    public void onFromPhoto(View view) {
    	PhotoPicker.choosePhoto(this, 1018);
    }

    /**
     * 查看我的名片按钮点击事件
     */
    public void
    onShowMyCard(View view) {
    	// IntentFactory may return null; the screen is started only when an intent was built.
    	Intent data = IntentFactory.newAddUserQrIntent(this);
    	if (data != null) {
            startActivity(data);
        }
    }
    
    private void onRightIconClick(View view) {
		showPopupMenu();
	}
    /**
     * The menu is dismissed first; only the photo button triggers an action, so the cancel button
     * just closes it.
     */
    private void onPopupItemClick(View view) {
        popupMenu.dismiss();

        int id = view.getId();
        if (id == R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto) {
            onFromPhoto(null);
        }
	}
    /**
     * Decodes a gallery image; on success it reports the text the same way as a camera scan and
     * closes.
     */
    private void scanBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.w(logTag, "无效的参数：bitmap=null!");
            return;
        }


        // The progress dialog stays up while QrCodeDecoder works off the UI thread.
        new ProgressDialogTask(this,
                        getString(R.string.qrcode_scan_activity_scaning)) {

                    @Override
                    protected String doInBackgroundImpl(Object[] paramArrayOfParams) {
                        String result = QrCodeDecoder.parseQrCode(bitmap);
                        return result;
                    }

                    @Override
                    protected void onPostExecuteImpl(Object result) {
                        String scanResult = (String) result;

                        // A null result from parseQrCode means no code was found; the screen stays
                        // open with an alert.
                        if (scanResult != null) {
// 通过设置Result的返回值，可以返回扫描到的信息
			                Intent resultData = new Intent();
			                resultData.putExtra(CameraScan.SCAN_RESULT, scanResult);
			                
			                // 返回码必须为 RESULT_OK
			                setResult(RESULT_OK, resultData);
			                
			                finish();
                        } else {
                            Log.w(logTag, "二维码识别失败，识别从相册中选择的图片后result=null!");
                            WidgetUtils.showAlertDialog(QRCodeScanActivity.this
                                    , getString(R.string.general_error)
                                    , getString(R.string.qrcode_scan_activity_distinguish_fail));
                        }
                    }
                }.executeTask();
    }
	
	/**
	 * Registration here is paired with the unregister in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 用来统计当前所有打开过的activity，以备必要时finish()之用
    	ActivityTracker.getInstance().register(this);

    	// initToolbar uses findViewById, so it must follow super.onCreate, after the layout is in
    	// place.
    	initToolbar();
	}

	@Override
	protected void onDestroy() {
		// 用来统计当前所有打开过的activity，以备必要时finish()之用
        ActivityTracker.getInstance().unregister(this);

		super.onDestroy();
	}
	
	/**
	 * A new PopupMenu is built on each call and anchored at the bottom centre of the main layout.
	 */
	public void showPopupMenu() {
        final View.OnClickListener menuItemOnClickListener = this::onPopupItemClick;

        popupMenu = new PopupMenu(this, menuItemOnClickListener);
        // 设置layout在PopupWindow中显示的位置
        popupMenu.showAtLocation((View) findViewById(R.id.qrcode_scan_activity_MainLL),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Inflates the menu layout through BasePopupWindow; both buttons are given the item click
     * listener supplied to the constructor.
     */
    private class PopupMenu extends BasePopupWindow {
        
        private Button selectFromPhotoBtn;
        private Button cancelBtn;

        public PopupMenu(Activity context, View.OnClickListener onItemClickListener) {
            super(context, onItemClickListener
                    , R.layout.qrcode_scan_activity_popmenu_dialog
                    , R.id.qrcode_scan_activity_popmenu_dialog_pop_layout);
        }

        @Override
        protected void initContentView(View menu) {
            selectFromPhotoBtn = (Button) menu.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto);
            cancelBtn = (Button) menu.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_cancel);
            
            cancelBtn.setOnClickListener(getItemClickListener());
            selectFromPhotoBtn.setOnClickListener(itemClickListener);
        }
    }
}
