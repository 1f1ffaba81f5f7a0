/*
 * A "me" page. createView inflates the layout, finds the views and sets the message-tone checkbox
 * from LoginInfoStore. initListeners then wires each view to a handler, so it needs the fields
 * createView filled. Each onResume redraws nickname, ID, version and avatar from the IM manager's
 * local user. The message-tone row only flips the checkbox, and the checkbox's change listener
 * saves the value and shows a toast. The version button fetches a list and passes its first entry
 * to VersionChecker.
 */
package com.renvovan.rbchat.logic.more;

import com.renvovan.rbchat.MyApplication;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanbevex.compose.ComposeActivityKt;
import com.lanbevex.compose.data.model.AppVersionItem;
import com.lanbevex.compose.data.model.AppVersionObj;
import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.lanbevex.compose.ui.common.BasePage;
import com.eva.android.widget.BaseFragment;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;

import java.util.List;

import app.image.IntentFactory;
import app.image.LoginInfoStore;
import app.image.UiHelper;
import common.AppLogger;
import okhttp3.Request;
import app.chat.ui.VersionChecker;

import avatar.AvatarViewHelper;

/**
 * “我”界面。
 */
public class MyFragment extends BaseFragment {
	static final String TAG = "MyFragment";
	private Button aboutButton = null;
	private Button exitButton = null;
	private Button helpButton = null;
	private Button settingButton = null;

	private Button versionButton = null;
	private Button recordLoginNameButton;
	private CheckBox msgToneSwitch;
	private ViewGroup userInfoView;
	private ImageView avatarView = null;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View ret = inflater.inflate(R.layout.main_my_fragment, container, false);

		userInfoView = (ViewGroup)ret.findViewById(R.id.main_more_settings_currentUserBtn);

		// 消息提示音开关
		msgToneSwitch = (CheckBox) ret.findViewById(R.id.sms_block_info_switch);

		recordLoginNameButton = (Button)ret.findViewById(R.id.main_more_settings_recordLoginNameBtn);
		exitButton = (Button)ret.findViewById(R.id.main_more_settings_exitSystemBtn);
		aboutButton = (Button)ret.findViewById(R.id.main_more_settings_aboutBtn);

		//技巧帮助界面
		helpButton = (Button)ret.findViewById(R.id.main_more_settings_helpBtn);
		// 设置页面
		settingButton = (Button)ret.findViewById(R.id.main_more_settings_settingBtn);
		avatarView = (ImageView)ret.findViewById(R.id.main_more_settings_avatarView);

		// 检查版本更新按钮
		versionButton = (Button)ret.findViewById(R.id.main_more_settings_currentVersionBtn);
		// No change listener is attached yet, so restoring the saved state here neither re-saves
		// it nor shows a toast.
		msgToneSwitch.setChecked(LoginInfoStore.isMsgToneOpen(getContext()));

		return ret;
	}

	@Override
	protected void initListeners() {
		avatarView.setOnClickListener(v -> MyFragment.this.onAvatarClick(v));

		userInfoView.setOnClickListener(v -> {
			MyFragment.this.openUserActivity(v);
		});
		exitButton.setOnClickListener(v -> {
			showLogoutConfirm(v);
		});
		aboutButton.setOnClickListener(v -> {
			openAbout(v);
		});
		recordLoginNameButton.setOnClickListener(v -> {
			toggleMsgTone(v);
		});
		// Fires for user taps and for toggleMsgTone alike, so both paths save and toast in the
		// same way.
		msgToneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onMsgToneChanged(buttonView, isChecked));

		// 使用功能帮助界面
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelp(v);
			}
		});

		// 设置页面
		settingButton.setOnClickListener(v -> openSettingPage(v));

		// 检查app版本更新
		versionButton.setOnClickListener(v -> checkAppVersion(v));
	}

	private void onAvatarClick(View v) {
		// With no local user, tapping the avatar does nothing.
		RosterElementEntity userInfo = getLocalUser();
		if (userInfo != null) {
			AvatarViewHelper.showAvatar(getActivity(), userInfo.getUser_uid(), null);
		}
	}

	private void openUserActivity(View v) {
		final Intent it = new Intent(getContext(), UserActivity.class);
		// Request code 1 is the one onActivityResult checks for.
		startActivityForResult(it, 1);
	}

	private void showLogoutConfirm(View v) {
		new AlertDialogs.AlertDialogBuilder(getContext())
				.setTitle(resString(R.string.general_are_u_sure))
				.setMessage(resString(R.string.main_more_msg_tone_exit_to_login))
				.setPositiveButton(resString(R.string.general_ok),
						(dialog, which) -> {logout(dialog, which);})
				.setNegativeButton(resString(R.string.general_cancel), null).show();
	}

	private void logout(DialogInterface dialog, int which) {
		// Runs only on the positive button. The negative button has a null listener and just
		// closes the dialog.
		UiHelper.toLogin(getActivity());
	}

	private void openAbout(View v) {
		startActivity(new Intent(getContext(), AboutActivity.class));
	}

	private void toggleMsgTone(View v) {
		// Only flips the checkbox. Saving happens in onMsgToneChanged, which the change triggers.
		msgToneSwitch.setChecked(!msgToneSwitch.isChecked());
	}

	private void onMsgToneChanged(CompoundButton buttonView, boolean isChecked) {
		LoginInfoStore.setMsgToneOpen( getActivity(), isChecked);
		WidgetUtils.showToast(getActivity()
				, resString(isChecked? R.string.main_more_msg_tone_opend_hint
						: R.string.main_more_msg_tone_closed_hint)
				, WidgetUtils.ToastType.OK);
	}

	private void openHelp(View v) {
		// HelpActivity reads these two values back through IntentFactory.readHelpExtras.
		startActivity(IntentFactory.newHelpIntent(getActivity(), 0, true));
	}

	private void openSettingPage(View v) {
		Intent it = BasePage.Companion.createIntent(getHostActivity());
		// Opens the host activity's page through a BasePage intent routed by the path
		// "settingPage".
		ComposeActivityKt.launchWithPath(getHostActivity(), it, "settingPage");
	}

	private void checkAppVersion(View v) {
		ImApi.fetchOnlineDevList(new ResultCallback<AppVersionObj>() {
			@Override
			public void onError(@NonNull Request request, @NonNull Exception e) {

				// A failed request is only logged, and the user sees nothing.
				AppLogger.error(TAG,e.getMessage());
			}

			@Override
			public void onResponse(@Nullable AppVersionObj appInfoObj, @Nullable Integer bizCode,
								   @Nullable String bizMsg) {
				// Stops on a null object or a null or empty list. Otherwise only the first entry
				// is checked against the installed version.
				if (appInfoObj != null && appInfoObj.getList() != null && !appInfoObj.getList().isEmpty()){
					List<AppVersionItem> appInfoObjList = appInfoObj.getList();

					VersionChecker.checkVersionWithPrompt(appInfoObjList.get(0), getHostActivity());
				}

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		refreshUserInfo();
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Non-OK results return early, which also skips the super call.
		if (arg1 != Activity.RESULT_OK) return;
		// A successful return from UserActivity reads the local user here. The visible fields are
		// redrawn by onResume.
		if (arg0 == 1)
			getLocalUser();
		super.onActivityResult(arg0, arg1, arg2);
	}

	/**
	 * 刷新用户信息显示
	 */
	private void refreshUserInfo() {
		try {
			RosterElementEntity re = getLocalUser();
			if (re != null) {
				((TextView) getView().findViewById(R.id.main_more_settings_currentUserInfoView)).setText(re.getNickname());
				((TextView) getView().findViewById(R.id.main_more_settings_kchatIdView)).setText("Chat ID: " + re.getUser_uid());
			}

			// Debug builds add a suffix inside the parentheses, for example name 2.1.0 and code 21
			// give "2.1.0(21-debug)".
			String str = AppConfig.isDebug ? "-debug":"";
			TextView currentVersionInfoView = ((TextView) getView().findViewById(R.id.main_more_settings_currentVersionInfoView));
			currentVersionInfoView.setText(String.format("%s(%d%s)",LoginHelper.getVersionName(), LoginHelper.getVersionCode(),str));

			// Loads the user's avatar into avatarView at size 30, falling back to the default
			// round drawable. Any exception in this method, including a missing view or user, is
			// caught and logged below.
			AvatarLoader.loadAvatarWithFragment(this, re.getUser_uid(), re.getUserAvatarFileName(), avatarView,
					30, R.drawable.default_avatar_yuan_60_3x,false, false);

		}catch(Exception e){
			Log.w(TAG,e);
		}

	}

	private RosterElementEntity getLocalUser() {
		// Every caller receives the IM manager's current local user, which may be null.
		return MyApplication.getInstance().getImManager().getLocalUserInfo();
	}
}
