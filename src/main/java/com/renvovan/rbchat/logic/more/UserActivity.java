/*
 * Shows the signed-in user's profile and lets them edit it. initViews takes the profile object
 * from the IM manager, fills the text views through showUserInfo and loads the avatar;
 * bindListeners then wires the buttons to dialogs, a menu or other screens. Nickname, sex,
 * signature and description edits go through UpdateTask, which calls HttpRestHelper in its
 * background step and, on success, writes the new value into the user object and redraws. Password
 * change and account deletion post to ImApi with a captcha whose timestamp is kept in
 * imageCodeTimestamp, and on code 200 send the user to login.
 */
package com.renvovan.rbchat.logic.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.EncryptUtils;

import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.ProgressDialogTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.logic.profile.ProfileHelper;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import app.image.IntentFactory;
import app.image.LoginInfoStore;
import app.image.UiHelper;

import toast.ToastUtils;

import util.StringUtils;

import avatar.ActivityResultHelper;
import avatar.AvatarViewHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 个人资料主界面。
 * 显示当前登录用户的基本信息，包括头像、昵称、用户名、性别、邮箱等。
 * 同时提供修改密码、注销账号、编辑个性签名等交互功能。
 */
public class UserActivity extends DataLoadableActivity {

	private static final String TAG = "UserActivity";


	private ImageView avatarView = null;

	// 昵称
	private Button nicknameButton;
	// 性别
	private Button genderButton;
	// 个性签名
	private Button whatsUpButton;
	// 自我描述
	private Button captionButton;
	// 二维码
	private Button qrcodeButton;
	// 图片
	private Button photosButton;
	// 声音
	private Button voicesButton;

	// 修改密码
	private Button passwordButton;
	private Button deleteAccountButton;

	// 昵称
	private TextView nameText;
	// 用户序号
	private TextView uidText;
	// 电话
	private TextView phoneText;
	// 邮箱
	private TextView emailText;
	// 性别
	private TextView sexText;
	// 个性签名
	private TextView whatsUpText;
	// 自我描述
	private TextView captionText;

	/**
	 * Badge for the number of profile photos; setPhotosCount hides it when the count is zero or
	 * less.
	 */
	private TextView photosCountView;
	/**
	 * Badge for the number of profile voices; setVoicesCount hides it when the count is zero or
	 * less.
	 */
	private TextView voicesCountView;

	/**
	 * Handles avatar-change results; any activity result whose request code is not 1 or 2 is
	 * forwarded to it. It is created at the end of initViews.
	 */
	private ActivityResultHelper resultHelper = null;

	/**
	 * 当前用户信息
	 */
	private RosterElementEntity user;

	/**
	 * Not used to fetch the profile: automatic loading is turned off in initViews and the data is
	 * read from the IM manager instead.
	 */
	@Override
	protected DataFromServer queryData(String... argv) {
		return null;
	}

	/**
	 * Left empty because the views are filled by showUserInfo.
	 */
	@Override
	protected void refreshToView(Object dataFromServer) {

	}

	/**
	 * Always reports RESULT_OK to the caller, whether or not anything was edited.
	 */
	@Override
	public void finish() {
		this.setResult(RESULT_OK);
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 1 and 2 are the photo and voice screens started from onPhotosClick and
		// onProfileVoicesClick; both hand back the current item count under the extra key read
		// below.
		if(requestCode == 1 || requestCode == 2) {
			if(resultCode == RESULT_OK) {
				Bundle bd = data.getExtras();

				if(bd != null) {
					// A missing key yields 0 from Bundle.getInt, which makes the setters below
					// hide the badge.
					int newCount = bd.getInt("__current_count_");

					if(requestCode == 1) {
						this.photosCountView.setText(String.valueOf(newCount));
						setPhotosCount(newCount);
					}
					else if(requestCode == 2) {
						this.voicesCountView.setText(String.valueOf(newCount));
						setVoicesCount(newCount);
					}
				}
			}
		} else {
			// Everything else, such as an avatar picked from the gallery or camera, is left to
			// resultHelper.
			this.resultHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Dereferences the views looked up in initViews, so it relies on those fields being set first;
	 * the superclass listeners are bound after the local ones.
	 */
	@Override
	protected void bindListeners() {
		this.avatarView.setOnClickListener(this::onAvatarClick);
		// 二维码
		this.qrcodeButton.setOnClickListener(this::onQrCodeClick);
		// 昵称
		this.nicknameButton.setOnClickListener(this::showNicknameDialog);
		// 个性签名
		this.whatsUpButton.setOnClickListener(this::showWhatsUpDialog);
		// 自我描述
		this.captionButton.setOnClickListener(this::showCaptionDialog);
		// 性别
		this.genderButton.setOnClickListener(this::showGenderDialog);
		// 修改密码
		this.passwordButton.setOnClickListener(this::showChangePasswordDialog);
		// 注销帐号
		this.deleteAccountButton.setOnClickListener(this::showDeleteAccountDialog);
		// 图片
		this.photosButton.setOnClickListener(this::onPhotosClick);
		// 声音
		this.voicesButton.setOnClickListener(this::onProfileVoicesClick);

		super.bindListeners();
	}

	/**
	 * Shows the badge only for a positive count: 3 shows "3", while 0 or a negative value hides
	 * the view entirely.
	 */
	private void setPhotosCount(int count) {
		if (count > 0) {
			this.photosCountView.setVisibility(View.VISIBLE);
			this.photosCountView.setText(String.valueOf(count));
		} else {
			this.photosCountView.setVisibility(View.GONE);
		}
	}

	private void setVoicesCount(int count) {
		if (count > 0) {
			this.voicesCountView.setVisibility(View.VISIBLE);
			this.voicesCountView.setText(String.valueOf(count));
		} else {
			this.voicesCountView.setVisibility(View.GONE);
		}
	}

	/**
	 * Both flags default to true, so each dot stays visible until its screen has been opened once;
	 * onPhotosClick and onProfileVoicesClick clear the flag and call back here to redraw.
	 */
	private void updateNewFlags() {
		View viewNewFlagPhoto = this.<View>findViewById(R.id.user_info_photos_viewNewFlag);
		View viewNewFlagVoice = this.<View>findViewById(R.id.user_info_voices_viewNewFlag);

		if(LoginInfoStore.getBoolean(this, "__my_profile_photo_new__", true)) {
			viewNewFlagPhoto.setVisibility(View.VISIBLE);
		} else {
			viewNewFlagPhoto.setVisibility(View.GONE);
		}

		if(LoginInfoStore.getBoolean(this, "__my_profile_voice_new__", true)) {
			viewNewFlagVoice.setVisibility(View.VISIBLE);
		} else {
			viewNewFlagVoice.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs one profile update chosen by the first start argument and applies it locally on
	 * success. Argument layout: type 0 is nickname, sex and uid; type 1 is three strings for the
	 * password call; types 2 and 3 are the new text and uid.
	 */
	protected class UpdateTask extends ProgressDialogTask {
		// 0=修改的是昵称和性别，1=修改的是密码，2=修改的是一句话留言，3=修改的是自我描述
		private int updateType = 0;
		/**
		 * Kept from doInBackground so onPostExecute can copy the submitted values into the user
		 * object.
		 */
		private Object[] params = null;

		public UpdateTask() {
			super(UserActivity.this, UserActivity.this.getStringRes(R.string.general_submitting));
		}

		@Override
		protected void onPostExecute(Object result) {
			// Starts from the generic error text; a result equal to "1" means success, and for
			// type 1 a result of "2" selects the wrong-old-password text.
			int msgId = R.string.general_error;

			if("1".equals(result)) {
				msgId = R.string.user_info_update_success;
			}

			if(updateType == 1) {
				if ("2".equals(result)) {
					msgId = R.string.user_info_update_user_psw_old_psw_false;
				}
			} else if(updateType == 0) {
				// The local user is updated from the values that were sent, e.g. params[1] the
				// nickname and params[2] the sex "1" or "0", then showUserInfo redraws, which also
				// re-queries both counts.
				if("1".equals(result)) {
					user.setNickname((String)this.params[1]);
					user.setUser_sex((String)this.params[2]);
					showUserInfo();
				} else {
					// Only type 0 has its own failure text; failures of types 2 and 3 keep the
					// generic error.
					msgId = R.string.user_info_update_failure;
				}
			}
			else if(updateType == 2) {
				if("1".equals(result)) {
					String whatsUp = (String)this.params[1];
					user.setWhatsUp(whatsUp);
					showUserInfo();
				}
			} else if(updateType == 3) {
				if("1".equals(result)) {
					String personalDesc = (String)this.params[1];
					user.setUserDesc(personalDesc);
					showUserInfo();
				}
			}

			// The success flag for the toast is the same "1" test, independent of which message
			// was chosen above.
			UiHelper.showToast(UserActivity.this, "1".equals(result), msgId, 0);
		}

		@Override
		protected DataFromServer doInBackground(Object... paramsPassed) {
			this.params= paramsPassed;

			// params[0] must be an Integer, otherwise the cast throws; the remaining slots are
			// read as Strings by position.
			updateType = (Integer)this.params[0];

			if(updateType == 1) { // 修改的密码
				return HttpRestHelper.submitUpdatePassword((String)this.params[1], (String)this.params[2], (String)this.params[3]);
			} else if(updateType == 0) { // 修改的是昵称和性别
				return HttpRestHelper.submitUpdateNicknameAndSex((String)this.params[1], (String)this.params[2], (String)this.params[3]);
			} else if(updateType == 2) {
				return HttpRestHelper.submitUpdateWhatsUp((String)this.params[1], (String)this.params[2]);
			} else if(updateType == 3) {
				return HttpRestHelper.submitUpdateUserDesc((String)this.params[1], (String)this.params[2]);
			} else if(updateType == 0) {
				DataFromServer dfs = new DataFromServer();
				dfs.setSuccess(false);
				return dfs;
			}
			return null;
		}
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.titleBarResId = R.id.user_info_title_bar;
		super.setContentView(R.layout.user_info);

		this.nameText = this.findViewById(R.id.user_info_name_text);
		this.uidText = this.findViewById(R.id.user_info_uid_text);
		this.phoneText = this.findViewById(R.id.user_info_phone);
		this.emailText = this.findViewById(R.id.user_info_email_text);
		this.sexText = this.findViewById(R.id.user_info_sex_text);

		this.passwordButton = this.findViewById(R.id.user_info_update_psw_btn);
		this.deleteAccountButton = this.findViewById(R.id.user_info_delete_account_btn);

		this.whatsUpText = this.findViewById(R.id.user_info_update_whatsup_text);
		this.captionText = this.findViewById(R.id.user_info_update_othercaption_text);

		this.photosCountView = this.findViewById(R.id.user_info_photos_count);
		this.voicesCountView = this.findViewById(R.id.user_info_voices_count);

		// 头像
		this.avatarView = findViewById(R.id.main_more_settings_avatarView);
		// 昵称
		this.nicknameButton = this.findViewById(R.id.user_info_nick_nameBtn);
		// 二维码
		this.qrcodeButton = this.findViewById(R.id.user_info_other_qrcodeBtn);
		// 性别
		this.genderButton = this.findViewById(R.id.user_info_sexBtn);
		// 个性签名
		this.whatsUpButton = this.findViewById(R.id.user_info_what_s_up_btn);
		// 自我描述
		this.captionButton = this.findViewById(R.id.user_info_other_captionBtn);
		// 图片
		this.photosButton = this.findViewById(R.id.user_info_photosBtn);
		// 声音
		this.voicesButton = this.findViewById(R.id.user_info_profilevoicesBtn);

		super.setTitle(R.string.user_info_title);
		// Turns off the base class's automatic load, since queryData has nothing to return and the
		// profile is read from the IM manager right below.
		super.setAutoLoadData(false);

		// UpdateTask writes successful edits into this object, and showUserInfo reads from it.
		this.user = MyApplication.from(this)
				.getImManager().getLocalUserInfo();

		// Both calls must follow the assignment of user above; when user is null showUserInfo
		// leaves the views as the layout defines them.
		this.updateNewFlags();

		this.showUserInfo();
		this.resultHelper = new ActivityResultHelper(this, this.findViewById(R.id.user_info_MainLL));
		loadAvatar();
	}

	/**
	 * Skipped when there is no local user; otherwise the avatar is looked up by uid and avatar
	 * file name.
	 */
	public void loadAvatar() {
		if(user != null) {
			AvatarLoader.loadAvatarWithContext(this,
					user.getUser_uid(),
					user.getUserAvatarFileName(),
					(ImageView) this.findViewById(R.id.main_more_settings_avatarView),
					30, R.drawable.default_avatar_yuan_60_3x, false, false);
		}
	}

	/**
	 * Time of the last captcha image requested by updateCaptchaImage; it is sent along with the
	 * typed code, so the code must come from the most recently loaded image. The password and
	 * delete dialogs share this one field.
	 */
	private long imageCodeTimestamp = 0;

	/**
	 * 验证修改密码的表单输入
	 *
	 * @return true表示成功，否则表示无效
	 */
	private boolean validatePasswordForm(TextView oldPswInputView, TextView newPswInputView, TextView confirmPswInputView, EditText captchaInputView) {
		// Checks run in a fixed order and stop at the first failure, so only one field shows an
		// error, except for the mismatch case, which marks both new-password fields.
		String oldPsd = String.valueOf(oldPswInputView.getText());
		String newPsd = String.valueOf(newPswInputView.getText());
		String confirmPsd = String.valueOf(confirmPswInputView.getText());
		String captchaInput = String.valueOf(captchaInputView.getText());

		if(StringUtils.isEmpty(oldPsd)) {
			oldPswInputView.setError(getStringRes(R.string.user_info_update_user_psw_invalid_hint1));
			return false;
		}
		if(StringUtils.isEmpty(newPsd)) {
			newPswInputView.setError(getStringRes(R.string.user_info_update_user_psw_invalid_hint2));
			return false;
		}
		if(StringUtils.isEmpty(confirmPsd)) {
			confirmPswInputView.setError(getStringRes(R.string.user_info_update_user_psw_invalid_hint3));
			return false;
		}
		if(StringUtils.isEmpty(captchaInput)) {
			captchaInputView.setError("验证码不可为空！");
			return false;
		}
		if(!newPsd.equals(confirmPsd)) {
			newPswInputView.setError(getStringRes(R.string.user_info_update_user_psw_new_psw_not_equal));
			confirmPswInputView.setError(getStringRes(R.string.user_info_update_user_psw_new_psw_not_equal));
			return false;
		}
		// Requires at least one lowercase letter, one uppercase letter and six or more characters:
		// "abcDEF" passes, while "abcdef" and "aB1" fail.
		String pswRegex = "^(?=.*[a-z])(?=.*[A-Z]).{6,}$";
		Pattern pattern = Pattern.compile(pswRegex);
		if(!pattern.matcher(newPsd).matches()) {
			newPswInputView.setError(getStringRes(R.string.user_info_new_password_length_hint));
			return false;
		}
		// Checked last, so a new password equal to the old one is reported only after it has
		// passed the format rule.
		if(oldPsd.equals(newPsd)) {
			newPswInputView.setError(getStringRes(R.string.user_info_update_user_psw_old_equal_new));
			return false;
		}

		return true;
	}

	// 显示用户信息
	private void showUserInfo() {
		Log.e(TAG,"----> u="+this.user);
		if(this.user != null) {
			Log.e(TAG,"----> u is not null");

			this.nameText.setText(this.user.getNickname());
			this.uidText.setText(this.user.getUser_uid());
			// The phone number comes from the IM manager, not from the user object.
			this.phoneText.setText(MyApplication.from(this).getImManager().mobilePhone);
			this.emailText.setText(this.user.getUser_mail());
			// isMan false shows the female label, so any non-male value is displayed as female.
			this.sexText.setText(this.getStringRes(this.user.isMan()?R.string.user_info_sex_male:R.string.user_info_sex_female));

			// Null or blank values show a hint text instead of an empty line; the description
			// below is handled the same way.
			if(!StringUtils.isBlank(this.user.getWhatsUp(), true)) {
				this.whatsUpText.setText(this.user.getWhatsUp());
			} else {
				this.whatsUpText.setText(getStringRes(R.string.user_info_what_s_up_enter_hint));
			}

			if(!StringUtils.isBlank(this.user.getUserDesc(), true)) {
				this.captionText.setText(this.user.getUserDesc());
			} else {
				this.captionText.setText(getStringRes(R.string.user_info_other_caption_hint));
			}

			// 头像处理
			Log.e(TAG,"----> u.getUserAvatarFileName="+this.user.getUserAvatarFileName()+", isNull?"+(this.user.getUserAvatarFileName()==null));
			if(StringUtils.isEmpty(this.user.getUserAvatarFileName())) {
				Log.e(TAG, "----> u.isMan?"+this.user.isMan());
			}

			// Runs on every call, so each successful UpdateTask also refreshes both count badges.
			this.loadPhotoAndVoiceCounts();
		}
	}

	private void loadPhotoAndVoiceCounts() {
		// The query reports each total to setPhotosCount and setVoicesCount; a count of 0 hides
		// the matching badge.
		new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, user.getUser_uid()) {
			@Override
			protected void onPhotosCountQueried(int totalCount) {
				UserActivity.this.setPhotosCount(totalCount);
			}

			@Override
			protected void onVoicesCountQueried(int totalCount) {
				UserActivity.this.setVoicesCount(totalCount);
			}
		}.start();
	}

	/**
	 * 显示修改密码Dialog
	 */
	private void showChangePasswordDialog(View v) {
		// 构建弹出输入框的View组件
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogContainerView = (View)inflater.inflate(R.layout.user_info_update_user_psw, (ViewGroup)this.findViewById(R.id.user_info_update_user_psw_LL));

		// 将inflate出来的View包含的控件实体取出
		final EditText oldPswInputView = (EditText)dialogContainerView.findViewById(R.id.user_info_update_user_psw_old_psw);
		final EditText newPswInputView = (EditText)dialogContainerView.findViewById(R.id.user_info_update_user_psw_new_psw);
		final EditText confirmPswInputView = (EditText)dialogContainerView.findViewById(R.id.user_info_update_user_psw_repeat_new_psw);
		final EditText captchaInputView = dialogContainerView.findViewById(R.id.user_info_update_user_psw_captcha);

		final ImageView inputCaptchaImg = dialogContainerView.findViewById(R.id.user_info_update_user_psw_captcha_img);

		// 更新验证码图片
		this.updateCaptchaImage(inputCaptchaImg);

		// Tapping the image loads a fresh captcha and moves imageCodeTimestamp to that image's
		// time.
		inputCaptchaImg.setOnClickListener(this::onPasswordCaptchaClick);

		oldPswInputView.setText("");
		newPswInputView.setText("");
		confirmPswInputView.setText("");
		captchaInputView.setText("");

		AlertDialogBuilder adb = new AlertDialogBuilder(this);
		adb.setTitle(getStringRes(R.string.user_info_update_psw_title))
			.setView(dialogContainerView)
			.setPositiveButton(getStringRes(R.string.general_save), (dialog, which) -> this.onChangePasswordConfirm(oldPswInputView, newPswInputView, confirmPswInputView, captchaInputView, dialog, which))
			.setNegativeButton(getStringRes(R.string.general_cancel), (dialog, which) -> UserActivity.onDialogCancel(dialog, which))
			.show();
	}

	/**
	 * Passes true to setDialogShowing, the same value as a successful save; only a failed password
	 * validation passes false.
	 */
	private static void onDialogCancel(DialogInterface dialog, int which) {
		UiHelper.setDialogShowing(dialog, true);
	}

	/**
	 * A null intent from IntentFactory means nothing is started.
	 */
	private void onQrCodeClick(View v) {
		Intent i = IntentFactory.newAddUserQrIntent(self());
		if(i != null) {
			startActivity(i);
		}
	}

	/**
	 * Item 0 shows the full-size avatar; item 1 picks from the gallery and item 2 takes a photo,
	 * so changeAvatar receives true only for the camera. Nothing happens without a local user.
	 */
	private void onAvatarClick(View v) {
		RosterElementEntity re_ = this.user;
		if(re_ != null) {
			// 查看大图，或更换头像（从相册选择、拍照）
			new AlertDialog.Builder(this).setItems(new String[]{"查看大图", "从相册选择", "拍照"}, (d, which) -> {
				if(which == 0)
					AvatarViewHelper.showAvatar(self(), re_.getUser_uid(), null);
				else
					this.resultHelper.changeAvatar(which == 2);
			}).show();
		}
	}

	private void onPasswordCaptchaClick(View v) {
		this.updateCaptchaImage((ImageView) v);
	}

	/**
	 * On a validation failure nothing is sent and false is passed to setDialogShowing; on success
	 * the request is sent and true is passed at once, before the response arrives.
	 */
	private void onChangePasswordConfirm(EditText oldPswInputView, EditText newPswInputView, EditText confirmPswInputView, EditText captchaInputView, DialogInterface dialog, int which) {
		if(this.validatePasswordForm(oldPswInputView, newPswInputView, confirmPswInputView, captchaInputView)) {
			String newPassword = String.valueOf(newPswInputView.getText());
			String oldPassword = String.valueOf(oldPswInputView.getText());
			String captcha = String.valueOf(captchaInputView.getText());

			// Both passwords are sent as hex MD5 digests rather than as typed; the captcha goes
			// with imageCodeTimestamp from the image last loaded.
			String oldMd5Password = EncryptUtils.encryptMD5ToString(oldPassword);
			String newMd5Password = EncryptUtils.encryptMD5ToString(newPassword);

			Map<String, Object> body = new HashMap<>();
			body.put("code", captcha);
			body.put("oldPassword", oldMd5Password);
			body.put("password", newMd5Password);
			body.put("timestamp", imageCodeTimestamp);

			ImApi.modifyPassword(body, new ResultCallback<Object>() {

				@Override
				public void onResponse(@Nullable Object result, @Nullable Integer code, @Nullable String message) {
					// Only code 200 counts as success: the server message is shown and the user is
					// sent to log in again. Any other code, or none, shows the message as an
					// error.
					if(code != null && code == 200) {
						// 更新成功的话直接要求重新登录哦
						WidgetUtils.showToast(UserActivity.this.self(), message, WidgetUtils.ToastType.OK);
						UiHelper.toLogin(UserActivity.this.self());
					} else {
						WidgetUtils.showToast(UserActivity.this.self(), message, WidgetUtils.ToastType.ERROR);
					}
				}
			});

			UiHelper.setDialogShowing(dialog, true);
		} else {
			UiHelper.setDialogShowing(dialog, false);
		}
	}

	/**
	 * 刷新验证码图片
	 */
	private void updateCaptchaImage(ImageView view) {
		// Each refresh stamps the current time in milliseconds into the URL, so the URL changes on
		// every call; a time of 1000 requests ".../api/file/ImageCode/1000".
		this.imageCodeTimestamp = TimeUtils.getNowMills();
		String url = AppConfig.oaServerUrl + "/api/file/ImageCode/"+ this.imageCodeTimestamp;
		AvatarLoader.loadAvatarWithSize(self(), url, null, view, 0, R.drawable.common_default_img_no_border_50dp_3x_r30px, -1, true, true);
	}

	// 显示注销账号对话框
	private void showDeleteAccountDialog(View v) {
		// 构建弹出输入框的View组件
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogContainerView = inflater.inflate(R.layout.user_info_delete_account, this.findViewById(R.id.user_info_delete_account_LL));

		// 将inflate出来的View包含的控件实体取出
		final EditText oldPswInputView = dialogContainerView.findViewById(R.id.user_info_update_user_psw_old_psw);
		final EditText captchaInputView = dialogContainerView.findViewById(R.id.user_info_update_user_psw_captcha);
		final EditText confirmWordInputView = dialogContainerView.findViewById(R.id.user_info_delete_account_input);
		final ImageView inputCaptchaImg = dialogContainerView.findViewById(R.id.user_info_update_user_psw_captcha_img);

		// 更新验证码图片
		updateCaptchaImage(inputCaptchaImg);

		// Tapping the image reloads it and moves imageCodeTimestamp, the same as in the password
		// dialog.
		inputCaptchaImg.setOnClickListener(this::onDeleteAccountCaptchaClick);

		new AlertDialogBuilder(self())
				.setTitle("账号注销").setView(dialogContainerView)
				.setPositiveButtonRes(R.string.general_ok, (dialog, which) ->
						confirm_delete_account(oldPswInputView, captchaInputView, confirmWordInputView, dialog, which))
				.setNegativeButton("取消", null).show();
	}

	/**
	 * Each input check shows a toast and returns before any request is made; the request body has
	 * the same shape as a password change.
	 */
	private void confirm_delete_account(EditText oldPswInputView, EditText captchaInputView, EditText confirmWordInputView, DialogInterface dialog, int which) {
		String oldPassword = String.valueOf(oldPswInputView.getText());
		String captcha = String.valueOf(captchaInputView.getText());
		if(com.blankj.utilcode.util.StringUtils.isTrimEmpty(oldPassword)) {
			ToastUtils.show("请输入账号密码！");
			return;
		}
		if(com.blankj.utilcode.util.StringUtils.isTrimEmpty(captcha)) {
			ToastUtils.show("请输入验证码！");
			return;
		}

		String inputWord = confirmWordInputView.getText().toString();
		// The typed text is compared exactly, with no trimming, so leading or trailing spaces
		// fail.
		if(!"确认注销".equals(inputWord)) {
			ToastUtils.show("输入确认文字！");
			return;
		}

		// Waits two seconds on the calling thread before submitting; an interrupt is swallowed and
		// the request still goes out.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}

		// 通过把密码改为“原密码+logout”来注销账号
		String newPassword = oldPassword + "logout";

		// E.g. an old password "Abc123" gives the new one "Abc123logout"; both are sent as MD5 hex
		// digests.
		String oldMd5Password = EncryptUtils.encryptMD5ToString(oldPassword);
		String newMd5Password = EncryptUtils.encryptMD5ToString(newPassword);

		Map<String, Object> body = new HashMap<>();
		body.put("code", captcha);
		body.put("oldPassword", oldMd5Password);
		body.put("password", newMd5Password);
		body.put("timestamp", imageCodeTimestamp);

		ImApi.modifyPassword(body, new ResultCallback<Object>() {

			@Override
			public void onResponse(@Nullable Object result, @Nullable Integer code, @Nullable String message) {
				// Fixed toast texts are used here; the server's message is not shown on either
				// path.
				if(code != null && code == 200) {
					// 注销成功后直接要求重新登录
					WidgetUtils.showToast(UserActivity.this.self(), "账号已注销", WidgetUtils.ToastType.OK);
					UiHelper.toLogin(UserActivity.this.self());
				} else {
					WidgetUtils.showToast(UserActivity.this.self(), "未知错误！", WidgetUtils.ToastType.ERROR);
				}
			}
		});
	}

	private void onDeleteAccountCaptchaClick(View view) {
		updateCaptchaImage((ImageView) view);
	}

	/**
	 * The new-photo flag is cleared even when there is no user and nothing is started; the
	 * returned count arrives in onActivityResult under request code 1.
	 */
	private void onPhotosClick(View v) {
		if(this.user != null) {
			startActivityForResult(IntentFactory.newPhotosViewIntent(UserActivity.this, this.user.getUser_uid(), true), 1);
		}
		LoginInfoStore.putBoolean(this, "__my_profile_photo_new__", false);
		updateNewFlags();
	}

	/**
	 * Same as onPhotosClick for voices, using request code 2 and the voice flag.
	 */
	private void onProfileVoicesClick(View v) {
		if(this.user != null) {
			startActivityForResult(IntentFactory.newPVoiceViewIntent(UserActivity.this, this.user.getUser_uid(), true), 2);
		}
		LoginInfoStore.putBoolean(this, "__my_profile_voice_new__", false);
		updateNewFlags();
	}

	// 显示昵称修改Dialog
	private void showNicknameDialog(View v) {
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogContainerView = inflater.inflate(R.layout.user_info_update_user_nickname, this.findViewById(R.id.user_info_update_user_nickname_LL));

		final EditText nicknameInputView = (EditText)dialogContainerView.findViewById(R.id.user_info_update_user_nicknameView);

		// Prefilled with the current nickname, or empty when there is no user.
		nicknameInputView.setText(this.user == null?"":this.user.getNickname());
		WidgetUtils.prepareInput(nicknameInputView, true);

		DialogInterface.OnClickListener onSaveListener = (dialog, which) -> {
			// Emptiness is tested on the raw text, while the change test trims it, and the
			// untrimmed text is what is sent. With current "Tom", input " Tom " sends nothing,
			// while "Tom2" starts UpdateTask type 0 with the current sex and uid.
			if(!StringUtils.isEmpty(nicknameInputView.getText().toString())) {
				// 只有新的昵称不为空，而且跟当前的不一样才会发起异步线程请求
				if(!user.getNickname().equals(nicknameInputView.getText().toString().trim())) {
					(new UpdateTask()).start(0, nicknameInputView.getText().toString(), user.getUser_sex(), user.getUser_uid());
				}
			} else {
				Toast.makeText(UserActivity.this, R.string.user_info_update_nick_name_validate, Toast.LENGTH_LONG).show();
			}
		};

		new AlertDialogBuilder(UserActivity.this)
				.setTitle(getStringRes(R.string.user_info_update_nick_name_title))
				.setView(dialogContainerView)
				.setPositiveButton(getStringRes(R.string.general_save), onSaveListener)
				.setNegativeButton(getStringRes(R.string.general_cancel), null).show();
	}

	// 显示性别修改Dialog
	private void showGenderDialog(View v) {
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogContainerView = inflater.inflate(R.layout.user_info_update_gender, (RadioGroup)this.findViewById(R.id.user_info_update_gender_radio_group));

		final RadioButton maleRadio = dialogContainerView.findViewById(R.id.user_info_update_gender_male);
		final RadioButton femaleRadioButton = dialogContainerView.findViewById(R.id.user_info_update_gender_female);

		// With no user, or a non-male user, the female button starts checked.
		if (this.user != null && this.user.isMan()) {
			maleRadio.setChecked(true);
		} else {
			femaleRadioButton.setChecked(true);
		}

		// Sends only when the checked button differs from the stored sex; male maps to "1" and
		// female to "0", and the nickname is resent unchanged because type 0 updates both.
		DialogInterface.OnClickListener onSaveListener = (dialog, which) -> {
			if (this.user.isMan() != maleRadio.isChecked()) {
				(new UpdateTask()).start(0, this.user.getNickname(), maleRadio.isChecked() ? "1" : "0", this.user.getUser_uid());
			}
		};

		new AlertDialogBuilder(this)
			.setTitle(getStringRes(R.string.user_info_update_gender_title))
			.setIcon(R.drawable.user_info_edit_icon_sex)
			.setView(dialogContainerView)
			.setPositiveButton(getStringRes(R.string.general_save), onSaveListener)
			.setNegativeButton(getStringRes(R.string.general_cancel), null)
			.show();
	}

	// 显示自我签名修改Dialog
	private void showWhatsUpDialog(View v) {
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogContainerView = inflater.inflate(R.layout.user_info_update_whatsup, this.findViewById(R.id.user_info_update_what_s_up_LL));

		final EditText whatsupInputView = (EditText)dialogContainerView.findViewById(R.id.user_info_update_whatsupView);
		WidgetUtils.bindLengthCounter(whatsupInputView, dialogContainerView.findViewById(R.id.user_info_other_whatsup_form_moreDescLengthCountView));
		whatsupInputView.setText(this.user == null ? "" : this.user.getWhatsUp());

		WidgetUtils.prepareInput(whatsupInputView, true);
		// 默认获取焦点哦
		whatsupInputView.requestFocus();

		// Nothing is sent when the stored signature is null or the trimmed input equals it;
		// otherwise UpdateTask type 2 sends the untrimmed text with the uid.
		DialogInterface.OnClickListener onSaveListener = (dialog, which) -> {
			// 如果当前会话对象的"自我签名"存在，且新输入的值确实有变化哦
			if (this.user.getWhatsUp() != null && !this.user.getWhatsUp().equals(whatsupInputView.getText().toString().trim())) {
				(new UpdateTask()).start(2, whatsupInputView.getText().toString(), this.user.getUser_uid());
			}
		};

		new AlertDialogBuilder(this)
			.setTitle(getStringRes(R.string.user_info_what_s_up))
			.setView(dialogContainerView)
			.setIcon(R.drawable.user_info_edit_icon_whatsup)
			.setPositiveButton(getStringRes(R.string.general_save), onSaveListener)
			.setNegativeButton(getStringRes(R.string.general_cancel), null)
			.show();
	}

	//显示自我描述修改对话框
	private void showCaptionDialog(View v) {
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogContainerView = inflater.inflate(R.layout.user_info_update_othercaption, this.findViewById(R.id.user_info_update_othercaption_LL));

		final EditText othercaptionInputView = dialogContainerView.findViewById(R.id.user_info_update_othercaptionView);
		WidgetUtils.bindLengthCounter(othercaptionInputView, dialogContainerView.findViewById(R.id.user_info_other_caption_form_moreDescLengthCountView));
		othercaptionInputView.setText(this.user == null ? "" : this.user.getUserDesc());

		WidgetUtils.prepareInput(othercaptionInputView, true);

		// Nothing is sent when the stored description is null or the trimmed input equals it;
		// otherwise UpdateTask type 3 sends the untrimmed text with the uid.
		DialogInterface.OnClickListener onSaveListener = (dialog, which) -> {
			// 如果当前会话对象的"自我描述"存在，且新输入的值确实有变化哦
			if (this.user.getUserDesc() != null && !this.user.getUserDesc().equals(othercaptionInputView.getText().toString().trim())) {
				(new UpdateTask()).start(3, othercaptionInputView.getText().toString(), this.user.getUser_uid());
			}
		};

		new AlertDialogBuilder(this)
			.setTitle(getStringRes(R.string.user_info_other_caption))
			.setIcon(R.drawable.user_info_edit_icon_othercaption)
			.setView(dialogContainerView)
			.setPositiveButton(getStringRes(R.string.general_save), onSaveListener)
			.setNegativeButton(getStringRes(R.string.general_cancel), null)
			.show();
	}

}
