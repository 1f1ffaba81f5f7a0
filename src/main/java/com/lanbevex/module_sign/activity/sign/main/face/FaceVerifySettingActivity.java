/*
 * Lets a user capture or pick a face photo, preview it, and submit it either to
 * FaceRecognitionManager, whose register, verify and delete results come back through iFlytek
 * IdentityListener callbacks, or to a server through FaceHttpClient.uploadFace. Images arrive in
 * onActivityResult: code 1 passes a picked URI to ImageFileUtils, code 3 decodes a saved file, and
 * code 777 takes the bitmap left in FaceRecognitionManager.capturedBitmap. Codes 3 and 777 store
 * JPEG bytes in imageBytes, which register, verify and upload all read. The submitAfterPick flag
 * decides whether a new image from those codes is uploaded at once. One progress dialog covers
 * each request, and cancelling it cancels the SDK verifier.
 */
package com.lanbevex.module_sign.activity.sign.main.face;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvovan.rbchat.MyApplication;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.compose.ComposeActivityKt;
import com.lanbevex.compose.network.ResultCallback;
import com.lanbevex.module_sign.activity.sign.main.face.manage.FaceManagePage;
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity;
import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.AProgressDialog;
import com.eva.android.widget.ActivityNavigator;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.google.gson.Gson;
import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityResult;
import com.iflytek.cloud.IdentityVerifier;
import com.iflytek.cloud.SpeechError;
import com.renvovan.rbchat.AppConfig;

import face.FaceHttpClient;
import face.FaceRecognitionManager;
import face.ImageFileUtils;

import listener.ClickHandler;

import app.permission.PermissionHelper;

import app.image.PickerIntents;

import common.AppLogger;
import toast.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceVerifySettingActivity extends ActivityRoot
{
	/**
	 * Used as the log tag and also passed to FaceDetectExpActivity.newIntent for the plain
	 * capture, which sets it apart from the CNBI verify launch that passes its own tag.
	 */
	private static final String TAG = "FaceVerifySettingActivity";
	private Button pickButton, registerButton, verifyButton, deleteButton, rollupButton, cnbiVerifyButton;
	private ImageView photoView;
	/**
	 * When true, a new image from result codes 3 or 777 is uploaded right away. The pick button
	 * clears it; the roll-up button, the CNBI verify button and the "continue" choice after a
	 * successful upload set it.
	 */
	private boolean submitAfterPick = false;
	/**
	 * Only the delete button sets this, to 1, and nothing here resets it; deleteListener shows a
	 * toast only while it is 1.
	 */
	private int pendingAction;
	private Bitmap selectedBitmap = null;
    /**
     * JPEG bytes at quality 100 of the latest image from codes 3 or 777; null until one arrives,
     * and replaced by each new one.
     */
    private byte[] imageBytes = null;
	/**
	 * Created on first use in showPhotoChoicePopup and reused afterwards.
	 */
	private FaceSettingMoreDialog photoChoicePopup = null;
	private Bitmap decodedBitmap = null;
	private TextView manageTextButton;
	private AProgressDialog progressDialog;
	/**
	 * Read once in initDatas and sent with every uploadFaceImage request.
	 */
	private String userKey = null;

	@Override
	protected void initDatas()
	{
		super.initDatas();

		FaceRecognitionManager.getInstance(); // 主线程中进行初始化
		userKey = ImageFileUtils.getUserId();
	}

	@Override
	protected void processBusiness()
	{
		super.processBusiness();
		
		// The views must already have been found in initViews, because a null button here would
		// throw. All six buttons share one handler that branches on the view id.
		pickButton.setOnClickListener(clickListener);
        registerButton.setOnClickListener(clickListener);
        verifyButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        rollupButton.setOnClickListener(clickListener);
        cnbiVerifyButton.setOnClickListener(clickListener);
        manageTextButton.setOnClickListener(v -> openFaceManage(v));
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);
		
		titleBarResId = R.id.face_setting_activity_titleBar;
		setContentView(R.layout.activity_face_verify_setting);
		
		setTitle("考勤人脸设置");
        manageTextButton = getTitleBar().getTextBtn();
        manageTextButton.setVisibility(View.VISIBLE);
        manageTextButton.setText("人脸管理");
        
        deleteButton = (Button)findViewById(R.id.online_delete);
		pickButton = (Button)findViewById(R.id.online_pick);
        registerButton = (Button)findViewById(R.id.online_reg);
        verifyButton = (Button)findViewById(R.id.online_verify);
		photoView = (ImageView) findViewById(R.id.online_img);
		// The delete button is shown only when AppConfig.isDebug is set, so the delete path can
		// only be reached in debug builds.
		deleteButton.setVisibility(AppConfig.isDebug ? View.VISIBLE : View.GONE);
        rollupButton = (Button)findViewById(R.id.cnbi_rollup);
        cnbiVerifyButton = (Button)findViewById(R.id.cnbi_verify);

        progressDialog = new AProgressDialog(this, "请稍后");
        // The back key may cancel the dialog, but touching outside it may not; a cancel calls
        // cancelIdentityVerify to stop any pending verifier request.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(d -> cancelIdentityVerify(d));
	}

	private void openFaceManage(View v) {
	    Intent intent = FaceManagePage.Companion.createIntent(self());
        ComposeActivityKt.launchWithPath(self(), intent, "faceManagePage");
    }

    /**
     * Static because it only touches the shared FaceRecognitionManager.identityVerifier. The null
     * check covers the case where no verifier exists yet.
     */
    private static void cancelIdentityVerify(DialogInterface d) {
        IdentityVerifier identityVerifier = FaceRecognitionManager.identityVerifier;
        if (identityVerifier != null)
        {
            identityVerifier.cancel();
        }
    }

	private void onPhotoChoice(View v)
	{
		// The popup is dismissed before either action starts, so it does not stay on screen over
		// the camera or picker, even when launching throws.
		photoChoicePopup.dismiss();
		
		try
		{
			if(v.getId() == R.id.btn_take_photo)
			{
			    startFaceCapture();
			}
			else if (v.getId() == R.id.btn_select_photo)
			{
				// The picker result comes back under request code 1 and is handled in case 1 of
				// onActivityResult.
				PickerIntents.pickImage(this, 1);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			// Any exception from launching capture or the picker is logged and shown as a general
			// error alert, so the activity does not crash.
			WidgetUtils.showAlert(this, resString(R.string.general_prompt), resString(R.string.general_error));
		}
	}
	
	private void showPhotoChoicePopup()
	{
		if(photoChoicePopup == null)
		{
			photoChoicePopup = new FaceSettingMoreDialog(this, v -> onPhotoChoice(v));
		}
		
		// Shown against the window's decor view at the bottom centre with no offset, so it slides
		// up over the whole screen.
		photoChoicePopup.showAtLocation(self().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

    private static class FaceSettingMoreDialog extends ActivityNavigator
    {
        private Button takePhotoButton, selectPhotoButton, cancelButton;

        public FaceSettingMoreDialog(Activity activity, View.OnClickListener onClickListener)
        {
            super(activity, onClickListener, R.layout.face_setting_more_choice_dialog, R.id.face_setting_more_choice_dialog_pop_layout);

            setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        @Override
        protected void initContentViews(View rootViewForPopupWindow)
        {
            // These ids match the ones onPhotoChoice checks, which routes each tap to capture or
            // pick.
            takePhotoButton = rootViewForPopupWindow.findViewById(R.id.btn_take_photo);
            selectPhotoButton = rootViewForPopupWindow.findViewById(R.id.btn_select_photo);
            cancelButton = (Button) rootViewForPopupWindow.findViewById(R.id.face_setting_more_dialog_btn_cancel);
            cancelButton.setOnClickListener(getOnClickListener());

            takePhotoButton.setOnClickListener(onClickListener);
            selectPhotoButton.setOnClickListener(onClickListener);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 1:
			{
				if (resultCode != Activity.RESULT_OK || data == null)
				{
					return;
				}

				// When both ClipData and a data string are present, the data string replaces the
				// array. Only uriArr[0] is handed to ImageFileUtils, so any extra selections are
				// ignored.
				Uri[] uriArr = null;
				String uriStr = data.getDataString();
				Uri uri = null;
				ClipData clipData = data.getClipData();
				if (clipData != null)
				{
					uriArr = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++)
					{
						ClipData.Item item = clipData.getItemAt(i);
						Uri tempUri = item.getUri();
						uriArr[i] = tempUri;
					}
				}
				if (uriStr != null)
				{
					uri = Uri.parse(uriStr);
					uriArr = new Uri[]{uri};
				}
				if(uriArr != null){
					ImageFileUtils.handlePickedImage(this,uriArr[0]);
				}
			}
			break;
			case 3:
			{
				if (resultCode != Activity.RESULT_OK || data == null)
				{
					return;
				}

				Bitmap bitmap = data.getParcelableExtra("data");
				if (bitmap != null) {
					//保存图片
					ImageFileUtils.saveBitmap(this, bitmap);
				}
				String filePath = ImageFileUtils.getImagePath(this);
				// 为防止原始图片过大导致内存溢出，这里先缩小原图
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
				// returns null, so no pixels are loaded in this first pass.
				opts.inJustDecodeBounds = true; // 此步骤解析widthy
				decodedBitmap = BitmapFactory.decodeFile(filePath, opts);
				// The sample size is the ratio of the larger side to 1024, rounded up, with a
				// minimum of 1. A 3000x4000 file gives max(2.93, 3.91), which rounds up to 4; an
				// 800x600 file gives 1, so it is decoded at full size.
				opts.inSampleSize = Math.max(1,(int) Math.ceil(Math.max((double) opts.outWidth / 1024f,
						(double) opts.outHeight / 1024f)));
				opts.inJustDecodeBounds = false;
				decodedBitmap = BitmapFactory.decodeFile(filePath, opts);
				// decodeFile returns null when the file is missing or cannot be decoded; the
				// method then stops without touching imageBytes or the preview.
				if(decodedBitmap == null){
					ToastUtils.showWarning("图片信息无法正常获取！");
					return;
				}
				// The rotation is read from the file itself and applied only when it is non-zero,
				// so the stored bytes and the preview are upright.
				int digree = ImageFileUtils.readPictureDegree(filePath);
				if (digree != 0) {
					// 旋转图片
					decodedBitmap = ImageFileUtils.rotateBitmap(digree, decodedBitmap);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				decodedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				imageBytes = baos.toByteArray();
				photoView.setImageBitmap(decodedBitmap);
				// Auto-upload happens only in the roll-up or continue flows; after the pick
				// button, the image is just previewed and kept.
				if (submitAfterPick) {
					uploadFaceImage();
				}
			}
			break;
			case 777:
				if (resultCode == Activity.RESULT_OK) {
					// The captured photo is read from the static
					// FaceRecognitionManager.capturedBitmap, not from the Intent. It is set to
					// null after use, so a later result cannot reuse a stale capture.
					if (FaceRecognitionManager.capturedBitmap != null) {
						photoView.setImageBitmap(FaceRecognitionManager.capturedBitmap);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						FaceRecognitionManager.capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						imageBytes = baos.toByteArray();
						FaceRecognitionManager.capturedBitmap = null;
						if (submitAfterPick) {
							uploadFaceImage();
						}
					}
				} else {
					return;
				}
				break;
			case 888:
				// Only the result code decides which toast appears; this flow stores no image and
				// does not touch imageBytes.
				if (resultCode == Activity.RESULT_OK) {
					WidgetUtils.showToast(self(), "验证成功！", WidgetUtils.ToastType.OK);
				} else {
					WidgetUtils.showToast(self(), "验证失败！", WidgetUtils.ToastType.ERROR);
				}
				break;
		}
	}

    private void uploadFaceImage() {
		// Guards against uploading before any image has been stored; an empty array counts as no
		// image.
		if (imageBytes == null || imageBytes.length == 0) {
			ToastUtils.showWarning("请选择图片后再注册");
			return;
		}
        progressDialog.setProgressMessage("注册中...");
        progressDialog.show();
		// NO_WRAP keeps the Base64 text on one line, without the line breaks that the DEFAULT flag
		// adds every 76 characters.
		String imgBase64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
		Map<String, Object> paList = new HashMap<>();
		paList.put("file", imgBase64);
		// The image goes under the map key "file", together with userKey. Both callbacks below
		// dismiss the progress dialog shown above.
		FaceHttpClient.uploadFace(userKey, paList, new ResultCallback<Object>() {
			@Override
			public void onError(@NonNull Request request, @NonNull Exception e) {
				super.onError(request, e);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onResponse(@Nullable Object t, @Nullable Integer code, @Nullable String message) {
				boolean isWillRegister = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (t != null) {
					try {
						// t has the static type Object, so it is serialised with Gson and parsed
						// again into a JSONObject to read image_id. getString throws JSONException
						// when image_id is missing, which leaves isWillRegister false.
						JSONObject jsonObject = new JSONObject(new Gson().toJson(t));
						String image_id = jsonObject.getString("image_id");
						// Counts as success only when image_id exists and StringUtils.isEmpty returns false for
						// it.
						if (!StringUtils.isEmpty(image_id)) {
							isWillRegister = true;
						}
					} catch (JSONException e) {
						// 没有 image_id 时视为注册未成功
					}
				}
				// On success, choosing "continue" sets submitAfterPick and opens capture again, so
				// the next code-777 result uploads automatically. This repeats registrations until
				// the user picks cancel.
				if (isWillRegister) {
					new AlertDialogs.AlertDialogBuilder(self())
							.setTitle("注册成功！")
							.setMessage("是否继续注册？")
							.setNegativeButton(resString(R.string.general_cancel), null)
							.setPositiveButton("继续", (di, arg) -> {
								submitAfterPick = true;
								startFaceCapture();
							})
							.show();
				} else {
					// Every other outcome, including a null t or a missing or empty image_id, goes
					// to ImageFileUtils.showUploadError.
					ImageFileUtils.showUploadError(t);
				}
			}
		});
	}

	/**
	 * 启动人脸识别图片采集界面
	 */
	private void startFaceCapture() {
        // The camera permission is requested first, and launchFaceDetect is passed as the
        // callback, so capture starts from the permission helper rather than directly.
        PermissionHelper.requestCameraPermission(this, (o, arg) -> launchFaceDetect(o, arg), null);
	}

	private void launchFaceDetect(Observable o, Object arg) {
        // The result returns under request code 777, where the captured bitmap is read and stored.
        startActivityForResult(FaceDetectExpActivity.newIntent(this, TAG), 777);
    }

    private final ClickHandler clickListener = new ClickHandler()
    {
    	@Override
    	public void onClicked(View v)
    	{
			if(v.getId() == R.id.online_pick){
				// Clearing the flag means the next image is only previewed and kept for the
				// register or verify buttons.
				submitAfterPick = false;
				showPhotoChoicePopup();
			}else if(v.getId() == R.id.online_reg){
				// Registering needs a non-empty image. The listener is set on the shared manager
				// before register is called, so this call's result reaches registerListener.
				if (imageBytes != null && imageBytes.length > 0) {
					progressDialog.setProgressMessage("注册中...");
					progressDialog.show();
					FaceRecognitionManager.getInstance().setRegisterListener(registerListener);
					FaceRecognitionManager.getInstance().register(imageBytes);
				} else {
			        ToastUtils.showWarning("请选择图片后再注册");
				}
			}else if(v.getId() == R.id.online_verify){
				// Verification goes ahead whenever imageBytes is non-null; verifyListener is
				// installed on the shared manager before the call.
				if (imageBytes != null) {
					progressDialog.setProgressMessage("验证中...");
					progressDialog.show();
					FaceRecognitionManager.getInstance().setVerifyListener(verifyListener);
					FaceRecognitionManager.getInstance().verify(imageBytes);
				} else {
					ToastUtils.showWarning("请选择图片后再验证");
				}
			}else if(v.getId() == R.id.online_delete){
				// Marks the delete as started from here, so deleteListener shows its outcome; no
				// image is needed for a delete.
				pendingAction = 1;
				FaceRecognitionManager.getInstance().setDeleteListener(deleteListener);
				FaceRecognitionManager.getInstance().executeCommand("delete");
			} else if (v.getId() == R.id.cnbi_rollup) {
				// Roll-up uses the same photo popup as pick, but with the flag set, so the chosen
				// capture is uploaded as soon as it arrives.
				submitAfterPick = true;
				showPhotoChoicePopup();
			} else if (v.getId() == R.id.cnbi_verify) {
				// The flag is set here too, but the code-888 result only shows a toast and does
				// not read it.
				submitAfterPick = true;
				PermissionHelper.requestCameraPermission(self(), (o, arg) -> launchCnbiVerify(o, arg), null);
			}
    	}

        private void launchCnbiVerify(Observable o, Object arg) {
			// This tag tells FaceDetectExpActivity that it was opened for CNBI verification; its
			// result comes back under code 888.
			startActivityForResult(FaceDetectExpActivity.newIntent(self(), "FROM_SETTING_CNBI_VERIFY"), 888);
        }
    };

    /**
     * 注册监听器。
     */
    private final IdentityListener registerListener = new IdentityListener() {

        @Override
        public void onResult(IdentityResult result, boolean islast) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            try {
                // A ret of 0 means success; any other value is turned into readable text through
                // SpeechError's plain description.
                JSONObject obj = new JSONObject(result.getResultString());
                int ret = obj.getInt("ret");
                if (ret == 0) {
                    ToastUtils.showSuccess("注册成功");
                } else {
                    String infoStr = new SpeechError(ret).getPlainDescription(true);
                    ToastUtils.showError(infoStr);
                }
            } catch (JSONException e) {
                // A parse failure is only printed. The dialog has already been dismissed, so the
                // screen stays usable, but no toast appears.
                e.printStackTrace();
            }
        }

        @Override
        public void onEvent(int eventType, int i1, int i2, Bundle bundle) {
        }

        @Override
        public void onError(SpeechError error) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showError("错误码：" + error.getErrorCode() + "，" + error.getErrorDescription());
        }
    };

    /**
     * 验证监听器。
     */
    private final IdentityListener verifyListener = new IdentityListener() {

        @Override
        public void onResult(IdentityResult result, boolean islast) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            try {
                JSONObject obj = new JSONObject(result.getResultString());
                AppLogger.log(TAG, "object is: " + obj.toString());
                // The match passes only when "decision" equals "accepted", ignoring case; any
                // other value shows the mismatch message.
                if ("accepted".equalsIgnoreCase(obj.getString("decision"))) {
                    ToastUtils.showSuccess("通过验证");
                } else {
                    ToastUtils.showError("人脸信息不匹配");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onEvent(int eventType, int i1, int i2, Bundle bundle) {
        }

        @Override
        public void onError(SpeechError error) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showError("错误码：" + error.getErrorCode() + "，" + error.getErrorDescription());
        }
    };

    /**
     * 删除监听器。
     */
    private final IdentityListener deleteListener = new IdentityListener() {

        @Override
        public void onResult(IdentityResult result, boolean islast) {
            // The raw result string is logged before parsing.
            AppLogger.log(TAG, result.getResultString());
            int ret = 0;
            try {
                JSONObject obj = new JSONObject(result.getResultString());
                ret = obj.getInt("ret");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (1 == pendingAction) {
                if (ret == 0) {
                    ToastUtils.showSuccess("删除成功");
                } else {
                    ToastUtils.showWarning("删除失败");
                }
            }
        }

        @Override
        public void onEvent(int eventType, int i1, int i2, Bundle bundle) {
        }

        @Override
        public void onError(SpeechError error) {
            
            // Unlike the other two listeners, this one does not dismiss the progress dialog,
            // because the delete button never shows it.
            ToastUtils.showError("错误码：" + error.getErrorCode() + "，" + error.getErrorDescription());
        }
    };
}
