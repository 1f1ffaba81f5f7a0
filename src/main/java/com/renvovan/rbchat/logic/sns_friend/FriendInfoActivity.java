/*
 * Shows one user's profile from the roster entity passed in the intent, and changes its buttons
 * and remark sections by whether that uid is in the local roster cache. friendEntity is the shared
 * state that every handler reads, so initDataFromIntent must set it before initViews uses it.
 * initViews binds the views, picks the friend or stranger layout, passes friendEntity straight to
 * refreshToView and starts background loads for photo and voice counts and preview thumbnails.
 * Click handlers lead to chat, temporary chat, avatar, album, remark editing, the dialer and the
 * delete popup. After a remark edit, onActivityResult reads the cache again and refreshes the
 * remark fields.
 */
package com.renvovan.rbchat.logic.sns_friend;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.IMClientManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.friend.TempChatHelper;


import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.PopupMenuWindow;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.cache.RosterCache;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.profile.ProfileHelper;
import com.renvovan.rbchat.logic.profile.photo.PhotoPathHelper;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.text.MessageFormat;
import java.util.Vector;

import appinfo.AppInfo;

import app.image.IntentFactory;
import app.image.UiHelper;
import tasks.FriendDeleteTask;
import util.StringUtils;
import avatar.AvatarViewHelper;

public class FriendInfoActivity extends DataLoadableActivity
{
	/**
	 * Log tag for the warning written when refreshToView gets data that is not a roster entity.
	 */
	private static String TAG = FriendInfoActivity.class.getSimpleName();
	
	/**
	 * Request code for the remark edit screen; onActivityResult compares against it to know when
	 * to reload remark data.
	 */
	public final int editRequestCode = 1;
	
	/**
	 * Created only in initViews and only for friends, so it stays null for strangers;
	 * initListeners guards its use with the same isFriend check.
	 */
	private Button moreButton = null;
	
	/**
	 * 悬浮菜单弹出框类实例。
	 */
	private MoreMenuPopup popupMenu = null;
	
	/** 用户的相册预览信息区域（区域整体包括上方指示部分+预览大中下三图）*/
	private ViewGroup photosLayout = null;
	/** 用户的声音相册预览信息区域 */
	private ViewGroup profileVoicesLayout = null;
	/** 用户的相册张数统计信息 */
	private TextView photosCountView = null;
	/** 用户的声音相册张数统计信息 */
	private TextView profileVoicesCountView = null;

	/**
	 * Shows the nickname with the remark applied; both refreshToView and refreshFriendInfo
	 * overwrite it.
	 */
	private TextView nickNameView = null;

	/**
	 * Shows the plain nickname; for friends it is visible only when a remark is set.
	 */
	private TextView originalNickNameView = null;

	private TextView extraInfoView = null;

	private TextView phoneNumView = null;

	private TextView registerTimeView = null;


	private TextView statusView = null;

	private TextView latestLoginTimeView = null;

	/**
	 * Hidden for friends; for strangers it shows either an administrator label or the guest label.
	 */
	private TextView guestFlagView = null;

	private TextView whatsUpView = null;

	private TextView otherCaptionView = null;

	private ImageView avatarImageView = null;

	/**
	 * For friends this button is relabelled as video chat; either way its click goes to
	 * onChatButtonClick.
	 */
	private Button addFriendButton = null;//好友信息界面中的按钮视频
	
	/**
	 * Labelled as friend chat or temporary chat; its click goes to onAddOrProfileClick.
	 */
	private Button tempChatButton = null;//好友信息界面中的按钮

	/**
	 * Holds the remark rows; initViews shows it only for friends.
	 */
	private ViewGroup remarkLayout = null;
	private ViewGroup mobileNumLayout = null;
	private ViewGroup moreDescLayout = null;
	private View mobileNumSeparator = null;
	private View moreDescSeparator = null;
	private Button setRemarkButton = null;
	private Button mobileNumButton = null;
	private Button moreDescButton = null;
	private TextView mobileNumTextView = null;
	private TextView moreDescTextView = null;
	
	/**
	 * The user being shown, taken from the intent; nearly every handler and both background tasks
	 * read its uid.
	 */
	private RosterElementEntity friendEntity = null;

	public FriendInfoActivity()
	{}

	/**
	 * Takes element 0 of the list that IntentFactory reads from the launching intent.
	 */
	@Override
	protected void initDataFromIntent()
	{
		friendEntity = (RosterElementEntity)IntentFactory.readFriendInfoExtras(getIntent()).get(0);
	}

	/**
	 * No server query is made here; the screen is filled from friendEntity, which initViews passes
	 * directly to refreshToView.
	 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	/**
	 * Fills the profile fields when given a RosterElementEntity; any other input is logged and
	 * toasted. After that, if friendEntity is null it shows an alert and returns; otherwise it
	 * starts the async query of photo and voice counts.
	 */
	@Override
	protected void refreshToView(Object dataToView)
	{

		if (dataToView != null && dataToView instanceof RosterElementEntity) {
			RosterElementEntity remoteFriend = (RosterElementEntity)dataToView;

			nickNameView.setText(remoteFriend.getNickNameWithRemark());
			originalNickNameView.setText("昵称："+remoteFriend.getNickname());
			phoneNumView.setText(remoteFriend.getMobilePhone());
			registerTimeView.setText(remoteFriend.getRegister_time());
			// An empty last-login value shows the "never logged in" text; otherwise the stored
			// timestamp goes through formatTime.
			latestLoginTimeView.setText(StringUtils.isEmpty(remoteFriend.getLatest_login_time())?"从未登陆":formatTime(remoteFriend.getLatest_login_time()));

			statusView.setText(this.getResString(remoteFriend.isOnline()
					?R.string.sns_friend_list_form_item_status_online:R.string.sns_friend_list_form_item_status_offline));
			statusView.setTextColor(remoteFriend.isOnline()
					?getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_online)
							:getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_offline));

			// whatsUp is set only when present, so otherwise the layout's default text remains;
			// the description below falls back to "-" instead.
			if (!StringUtils.isEmpty(remoteFriend.getWhatsUp(),true)) {
				whatsUpView.setText(remoteFriend.getWhatsUp());
			}
			if (!StringUtils.isEmpty(remoteFriend.getUserDesc(),true)) {
				otherCaptionView.setText(remoteFriend.getUserDesc());
			}else{
				otherCaptionView.setText("-");
			}

			// The gender icon is drawn at the right of the status text. setBounds is needed
			// because setCompoundDrawables draws a drawable at its current bounds, which would
			// otherwise be empty.
			int genderIconResId = remoteFriend.isMan() ? R.drawable.sns_friend_list_form_item_male_img
					: R.drawable.sns_friend_list_form_item_female_img;
			Drawable startIcon = getResources().getDrawable(genderIconResId);
			startIcon.setBounds(0, 0, startIcon.getMinimumWidth(), startIcon.getMinimumHeight());
			statusView.setCompoundDrawables(null, null, startIcon, null);
			
			// The avatar comes from friendEntity, not from the passed entity, and loads only when
			// a file name exists; otherwise the image view keeps its layout default.
			if (!StringUtils.isEmpty(friendEntity.getUserAvatarFileName())) {
				final String _avatarFileNameNew = friendEntity.getUserAvatarFileName();
				AvatarLoader.loadAvatarWithContext(this
						, friendEntity.getUser_uid(), _avatarFileNameNew
						, avatarImageView
						, 35
						, R.drawable.default_avatar_yuan_70_3x
						, true, true);
			}

			// Applies the remark-dependent fields, which onActivityResult also refreshes after an
			// edit.
			refreshFriendInfo(remoteFriend);
		} else {
			Log.w(TAG, "dateToView="+dataToView);
			WidgetUtils.showMessage(this, "dateToView="+dataToView, WidgetUtils.ToastType.WARN);
		}

		// With no friend entity there is no uid to query counts for, so the user is told to
		// restart and the method stops.
		if(friendEntity == null)
		{
			new AlertDialogBuilder(this)
				.setTitle("提示")
				.setMessage("APP出现了未知异常，请退出后再重新启动应用！")
				.setPositiveButton(getResString(R.string.general_ok), null)
				.show();
			return;
		}

		// ** 加载用户的相册、声音相册数量信息
		// ***************************************************************************************/
		ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask listPVoicesAsyncTask = new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, friendEntity.getUser_uid())
		{
			// A positive count shows the voice album area and its number; zero or less hides only
			// the count view and leaves the area's visibility as it was.
			@Override
			protected void onVoicesCountQueried(int result)
			{
				if(result > 0)
				{
					profileVoicesLayout.setVisibility(View.VISIBLE);
					profileVoicesCountView.setVisibility(View.VISIBLE);
					profileVoicesCountView.setText(String.valueOf(result));
				}
				else
				{
					profileVoicesCountView.setVisibility(View.GONE);
				}
			}

			// Same rule as the voice count: a positive photo count reveals the album area,
			// otherwise only the number is hidden.
			@Override
			protected void onPhotosCountQueried(int result) 
			{
				if(result > 0)
				{
					photosLayout.setVisibility(View.VISIBLE);
					photosCountView.setVisibility(View.VISIBLE);
					photosCountView.setText(String.valueOf(result));
				}
				else
				{
					photosCountView.setVisibility(View.GONE);
				}
			}
		};
		// Runs the count query through the helper task's own start method.
		listPVoicesAsyncTask.start();
		// ***************************************************************************************/
	}

	/**
	 * Each flag turns on one check, and the first failing check toasts and returns false. Example:
	 * if the shown uid and the local uid are both "400070", the self check fails. Callers in this
	 * class pass (true, false), so only the self check runs here.
	 */
	private boolean canStartTempChat(boolean imCheckSelf, boolean imCheckFriend){
		
		// 临时聊天的目录肯定是他人，不可以是自己，否则不允许点击
		if(imCheckSelf) {
			// When there is no local user, the comparison is against null; equals then returns
			// false and the check passes.
			if(friendEntity.getUser_uid().equals((getLocalUser()==null?null:getLocalUser().getUser_uid()))) {
				WidgetUtils.showToast(getThisActivity()
						, getResString(R.string.sns_friend_info_form_tempchat_self_tip)
						, WidgetUtils.ToastType.WARN);
				return false;
			}
		}

		if(imCheckFriend) {
			if(isFriend()) {
				WidgetUtils.showToast(getThisActivity()
						, AppInfo.formatString(this
								, R.string.sns_friend_info_form_tempchat_hasadd_tip, friendEntity.getNickname())
						, WidgetUtils.ToastType.WARN);
				return false;
			}
		}
		return true;
	}

	/**
	 * Converts a stored timestamp string to the default time zone in "yyyy-MM-dd HH:mm" form.
	 */
	private static String formatTime(String srcTime)
	{
		return TimeToolKit.convertTimstampToDefaultTimeZone(srcTime, "yyyy-MM-dd HH:mm");
	}

	/**
	 * Friendship means the uid is present in the roster cache. The cache is checked again on every
	 * call, so the answer follows any change to the cache.
	 */
	private boolean isFriend()
	{
		// 重新从缓存中获得好友列表
		RosterCache rosterCache = getImManager().getCacheProvider();
		return friendEntity != null
				&& rosterCache != null && rosterCache.hasCachedElement(friendEntity.getUser_uid());
	}

	private void onMoreButtonClick(View view) {
		showMoreMenu();
	}

	/**
	 * Refuses to chat with oneself. A friend opens the friend chat; anyone else gets a temporary
	 * chat limited by the local user's friend cap.
	 */
	private void onChatButtonClick(View view) {
		
		// 临时聊天的目录肯定是他人，不可以是自己，否则不允许点击
		if(canStartTempChat(true, false) == false)
			return;

		if(isFriend()) {
			FriendChattingActivity.openFriendDetail(this, friendEntity.getUser_uid(), friendEntity.getNickname());
		}
		// 对方还不是好友：按本地用户的好友上限发起临时聊天
		else
		{
			// The initial 1 is always overwritten below. When the local user is missing, the
			// string "1" is parsed, which gives a cap of 1.
			int mMaxFriendCountForTempChat = 1;
			RosterElementEntity mySelf = getImManager().getLocalUserInfo();
			mMaxFriendCountForTempChat = StringUtils.getIntValue(mySelf==null?"1":mySelf.getMaxFriend());
			
			TempChatHelper.startTempChat(this, friendEntity.getUser_uid(), friendEntity.getNickname(), mMaxFriendCountForTempChat);
		}
	}

	/**
	 * After the same self check, starts the friend chat screen for a friend, or the temporary chat
	 * screen with the nickname for anyone else.
	 */
	private void onAddOrProfileClick(View view) {
		
		// 临时聊天的目录肯定是他人，不可以是自己，否则不允许点击
		if(canStartTempChat(true, false) == false)
			return;
	
		if(isFriend()) {
			startActivity(IntentFactory.newFriendChattingIntent(getThisActivity(), friendEntity.getUser_uid()));
		} else {
			startActivity(IntentFactory.newTempChattingIntent(getThisActivity(), friendEntity.getUser_uid(), friendEntity.getNickname()));
		}
	}
	
	/**
	 * Uids for which UiHelper.isSuccessCode returns true are treated as system accounts, per the
	 * toast, and have no avatar view.
	 */
	private void onAvatarClick(View view) {
    	boolean isSpecialUser = UiHelper.isSuccessCode(friendEntity.getUser_uid());
    	// 不是系统账号才让看头像
    	if(isSpecialUser) {
    		WidgetUtils.showToast(getThisActivity()
        			, "系统账号，没有头像可看哦！", WidgetUtils.ToastType.WARN);
    		return;
    	} 
    	
    	// Opens the avatar viewer only when an avatar file name is recorded; otherwise a toast
    	// says there is no image.
    	if(!StringUtils.isEmpty(friendEntity.getUserAvatarFileName()))
			AvatarViewHelper.showAvatar(getThisActivity()
					, friendEntity.getUser_uid(), null);
		else{
			WidgetUtils.showToast(getThisActivity()
					, getResString(R.string.user_info_avatar_image_not_exists)
					, WidgetUtils.ToastType.WARN);
		}
	}
	
	/**
	 * 列表项中”照片“组件被点击（查看好友的所有个人照片时）。
	 * 
	 * @param view 所触发此事件的View组件
	 */
	private void onPhotosClick(View view) {
		if(friendEntity != null)
		{
			startActivity(IntentFactory.newPhotosViewIntent(getThisActivity(), friendEntity.getUser_uid(), false));
		}
	}
	
	/**
	 * 列表项中”声音相册“组件被点击（查看好友的所有声音相册时）。
	 * 
	 * @param view 所触发此事件的View组件
	 */
	private void onProfileVoicesClick(View view)
	{
		if(friendEntity != null)
		{
			startActivity(IntentFactory.newPVoiceViewIntent(getThisActivity(), friendEntity.getUser_uid(), false));
		}
	}
	
	/**
	 * Opens the remark editor for this uid; its result comes back to onActivityResult under
	 * editRequestCode.
	 */
	private void onEditInfoClick(View view) {
		startActivityForResult(IntentFactory.newFriendRemarkEditIntent(getThisActivity(), friendEntity.getUser_uid()), editRequestCode);
	}

	/**
	 * Dials the number currently shown in phoneNumView, which refreshToView filled from
	 * getMobilePhone. ACTION_DIAL only opens the dialer with the number; it does not place the
	 * call.
	 */
	private void onPhoneClick(View view) {
		String phone = this.phoneNumView.getText().toString();
		if(!com.blankj.utilcode.util.StringUtils.isTrimEmpty(phone)) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:"+phone));
			startActivity(intent);
		}
	}
	
	/**
	 * Results other than RESULT_OK return early, and super is not called for them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode != Activity.RESULT_OK) {
			return;
		}
		
		// The remark editor may have changed the remark, phone or description, so the entity is
		// read again from the roster cache rather than from friendEntity.
		if(requestCode == editRequestCode) {
			// 获得好友备注返回结果刷新UI
			if(friendEntity != null) {
				// 重新从缓存中获得好友列表
				RosterCache rosterCache = getImManager().getCacheProvider();
				// 获得（最新的）好友数据信息（因为也许就在刚才好友已修改备注名）
				RosterElementEntity remoteFriend = rosterCache.findRosterElement(friendEntity.getUser_uid());
				// A null result means the uid is no longer cached, and the shown values are left
				// unchanged.
				if(remoteFriend != null) {
					refreshFriendInfo(remoteFriend);
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The name line is always refreshed. Remark-related views change only for friends, because
	 * strangers have the remark area hidden in initViews.
	 */
	private void refreshFriendInfo(RosterElementEntity remoteFriend) {
		nickNameView.setText(remoteFriend.getNickNameWithRemark());
		// 不是好友则不显示备注相关信息
		if(isFriend()) {
			if(!StringUtils.isEmpty(remoteFriend.getFriendRemark())) {
				originalNickNameView.setVisibility(View.VISIBLE);
			} else {
				originalNickNameView.setVisibility(View.GONE);
			}
			mobileNumTextView.setText(remoteFriend.getFriendMobileNum());
			moreDescTextView.setText(remoteFriend.getFriendMoreDesc());
			// Each optional row is shown or hidden together with its separator, so an empty row
			// leaves no stray divider.
			if(!StringUtils.isEmpty(remoteFriend.getFriendMobileNum(),true)) {
				mobileNumLayout.setVisibility(View.VISIBLE);
				mobileNumSeparator.setVisibility(View.VISIBLE);
			} else {
				mobileNumLayout.setVisibility(View.GONE);
				mobileNumSeparator.setVisibility(View.GONE);
			}
			if(!StringUtils.isEmpty(remoteFriend.getFriendMoreDesc(),true)) {
				moreDescLayout.setVisibility(View.VISIBLE);
				moreDescSeparator.setVisibility(View.VISIBLE);
			} else {
				moreDescLayout.setVisibility(View.GONE);
				moreDescSeparator.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Wires the click handlers. The more button and the three remark-edit buttons get listeners
	 * only for friends, which matches initViews creating or showing them only in that case.
	 */
	@Override
	protected void initListeners()
	{
		
		if(isFriend()) {
			moreButton.setOnClickListener(this::onMoreButtonClick);
		}
		addFriendButton.setOnClickListener(this::onChatButtonClick);
    	tempChatButton.setOnClickListener(this::onAddOrProfileClick);
	
		findViewById(R.id.sns_friend_info_form_friendAdavarImageView).setOnClickListener(this::onAvatarClick);
		photosLayout.setOnClickListener(this::onPhotosClick);
		profileVoicesLayout.setOnClickListener(this::onProfileVoicesClick);
	
    	if(isFriend()) {
	    	// One listener serves all three remark buttons, since each opens the same edit screen.
	    	View.OnClickListener editInfoListener = this::onEditInfoClick;
	    	setRemarkButton.setOnClickListener(editInfoListener);
	    	mobileNumButton.setOnClickListener(editInfoListener);
	    	moreDescButton.setOnClickListener(editInfoListener);
    	}
    	findViewById(R.id.sns_friend_info_form_btn_phone).setOnClickListener(this::onPhoneClick);
	}

	/**
	 * Binds every view, then picks labels and visible sections by friendship. It ends by
	 * triggering the data load, filling the views from friendEntity and starting the preview photo
	 * task.
	 */
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.sns_friend_info_form_titleBar;

    	setContentView(R.layout.sns_friend_info);
    	
    	nickNameView =(TextView) findViewById(R.id.sns_friend_info_form_nickNameView);
		originalNickNameView =(TextView) findViewById(R.id.sns_friend_list_form_item_originalNickNameView);
		phoneNumView =(TextView) findViewById(R.id.sns_friend_info_form_phoneNumView);
		registerTimeView =(TextView) findViewById(R.id.sns_friend_info_form_registerTimeView);
	
		latestLoginTimeView =(TextView) findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
		guestFlagView = (TextView)findViewById(R.id.sns_friend_info_form_guestFlagView);
		addFriendButton = (Button)findViewById(R.id.sns_friend_info_form_addFriendBtn);
		tempChatButton = (Button)findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);
		avatarImageView =(ImageView) findViewById(R.id.sns_friend_info_form_friendAdavarImageView);
		statusView =(TextView) findViewById(R.id.sns_friend_list_form_item_status);
		whatsUpView =(TextView) findViewById(R.id.sns_friend_list_form_item_whatsupView);

		otherCaptionView =(TextView) findViewById(R.id.sns_friend_list_form_item_othercaptionView);
		
		photosLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_photos_LL);
		profileVoicesLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);
		photosCountView =(TextView) findViewById(R.id.sns_friend_list_form_item_photos_count);
		profileVoicesCountView =(TextView) findViewById(R.id.sns_friend_list_form_item_pvoices_count);
		remarkLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_layout_remark);
		mobileNumLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_mobileNumLayout);
		moreDescLayout = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_moreDescLayout);
		mobileNumSeparator = findViewById(R.id.sns_friend_list_form_item_mobileNumHSeperator);
		moreDescSeparator = findViewById(R.id.sns_friend_list_form_item_moreDescHSeperator);
		setRemarkButton = (Button)findViewById(R.id.sns_friend_list_form_item_setRemarkBtn);
		mobileNumButton = (Button)findViewById(R.id.sns_friend_list_form_item_mobileNumBtn);
		moreDescButton = (Button)findViewById(R.id.sns_friend_list_form_item_moreDescBtn);
		mobileNumTextView =(TextView) findViewById(R.id.sns_friend_list_form_item_mobileNum_text);
		moreDescTextView =(TextView) findViewById(R.id.sns_friend_list_form_item_update_moreDesc_text);
			
		// 不是好友就显示加好友按钮，是好友就直接聊天
		if(isFriend()) {
			// For a friend, the add button becomes a video chat button with its own text colour
			// and icon.
			addFriendButton.setText(getResString(R.string.sns_friend_info_form_info_friend_video_chat));	
			addFriendButton.setTextColor(getResources().getColor(R.color.common_list_light_blue_for_text));
			WidgetUtils.setButtonIcon(this
					, R.drawable.sns_friend_info_form_video_ico, addFriendButton);
			
			tempChatButton.setText(getResString(R.string.sns_friend_info_form_info_friend_chat));
            
			guestFlagView.setVisibility(View.GONE);// 是好友的话就不显示陌生人标签
			remarkLayout.setVisibility(View.VISIBLE);
			
			// The title bar's more button exists only for friends; it opens the popup that holds
			// the delete action.
			moreButton = this.getCustomeTitleBar().addRightButton(R.drawable.common_title_btn_more);
		}
		else
		{
			addFriendButton.setText(getResString(R.string.sns_friend_info_form_info_add_friend));
			WidgetUtils.setButtonIcon(this
					, R.drawable.sns_friend_info_form_add_ico, addFriendButton);
			
			tempChatButton.setText(getResString(R.string.sns_friend_info_form_info_temporay_chat_ex));
            
			remarkLayout.setVisibility(View.GONE);// 陌生人不允许处理备注相关
			
			// A stranger whose uid passes UiHelper.isSuccessCode is labelled as administrator; any
			// other stranger gets the guest label.
			guestFlagView.setText(UiHelper.isSuccessCode(friendEntity.getUser_uid())
					?"管理员":getResString(R.string.sns_friend_info_form_info_guest_flag));
		}
    	
		this.setTitle(R.string.sns_friend_info_form_title);
		
		// queryData returns null, so the fields are filled right after this call by handing
		// friendEntity to refreshToView.
		this.loadData(false);
		
		refreshToView(friendEntity);
		
		// 加载相册预览图
		new PreviewPhotosAsyncTask(this).execute();
	}
	
	/**
	 * Fetches preview photo names over HTTP on a background thread; onPostExecute then shows up to
	 * the preview image views on the UI thread.
	 */
	public class PreviewPhotosAsyncTask extends AsyncTask
	{
		private Context context = null;
		
		public PreviewPhotosAsyncTask(Context _context)
		{
			this.context = _context;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// Reads the enclosing activity's friendEntity, so the task depends on that field being
			// set.
			return HttpRestHelper.queryPreviewPhotos(friendEntity.getUser_uid());
		}
		
		/**
		 * Expects the return value to be a JSON array of arrays whose first element is a photo
		 * name. Example: [["a.jpg"],["b.jpg"]] makes preview views 1 and 2 visible and loads
		 * "th_a.jpg" and "th_b.jpg" into them.
		 */
		protected void showPreviewPhotos(DataFromServer dfs)
		{
			if(dfs != null && dfs.isSuccess())
			{
				try
				{
					String photoNamesStr = (String)dfs.getReturnValue();

					// json转换
					Gson gson = new Gson();
					
					// Gson is given a raw Vector<Vector> type, and the result is used as
					// Vector<Vector<String>>, hence the unchecked warning.
					@SuppressWarnings("unchecked")
					Vector<Vector<String>> photoNamesArray = gson.fromJson(photoNamesStr, new TypeToken<Vector<Vector>>(){}.getType());
					
					// 有可以显示的预览照片数据
					if(photoNamesArray.size() > 0)
					{
						ViewGroup previewLL = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_photos_previewLL);
						ImageView []previewImageViews = new ImageView[]
						{
							(ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview1View),
							(ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview2View),
							(ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview3View),
							(ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview4View)
						};

						previewLL.setVisibility(View.VISIBLE);
						// idx pairs the n-th entry with the n-th of the four preview image views.
						int idx = 0;
						for(Vector<String> photoNameArray : photoNamesArray)
						{
							String photoName = photoNameArray.get(0);
							ImageView photoImgView = previewImageViews[idx];
							photoImgView.setVisibility(View.VISIBLE);

							// Loads the thumbnail URL built from the "th_" prefixed name, with a
							// default placeholder image.
							AvatarLoader.loadAvatarWithSize(context, PhotoPathHelper.getPhotoUrl(context, "th_"+photoName), null, photoImgView, 10, R.drawable.common_default_img_no_border_50dp_3x_r30px, -1, false, false);
							idx++;
						}
					}
				}
				catch(Exception ex)
				{
					// Any parse or load failure is only logged, and the preview area stays as far
					// as it got.
					Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), ex.getMessage(), ex);
				}
			}
		}

		/**
		 * Runs on the UI thread and casts the untyped result back to DataFromServer.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			this.showPreviewPhotos((DataFromServer)result);
		}
	}


	/**
	 * Dismisses the popup first. The delete item asks for confirmation, using the name with
	 * remark, and only "yes" calls deleteFriend; cancel and other ids do nothing.
	 */
	private void onPopupItemClick(View view) {
		
		this.popupMenu.dismiss();
		
		switch (view.getId()) {
        case R.id.sns_friend_info_popmenu_dialog_btn_delete:
    		// 对话框的显示
    		new AlertDialogBuilder(getThisActivity())    		
    			.setTitle(R.string.roster_list_delete_title)
    			.setMessage(MessageFormat.format(
    					getResString(R.string.roster_list_delete_confirm_message)
    					, friendEntity.getNickNameWithRemark()))
    			.setPositiveButton(R.string.general_yes, (dialog, which) -> deleteFriend(dialog, which))
    			.setNegativeButton(R.string.general_no, null)
    			.show();
        
			break;
        case R.id.sns_friend_info_popmenu_dialog_btn_cancel:
        default:
            break;
        }
	}

	/**
	 * Deletes through FriendDeleteTask with a one-element array holding friendEntity; the dialog
	 * arguments are not used.
	 */
	private void deleteFriend(DialogInterface dialog, int which) {
		new FriendDeleteTask(getThisActivity())
			.startDelete(new RosterElementEntity[] {friendEntity});
	}

	/**
	 * 悬浮菜单的实现类。
	 */
	private class MoreMenuPopup extends PopupMenuWindow {

		private Button deleteButton = null;
		private Button cancelButton = null;
		
		/**
		 * Passes the popup's layout and its content container id to PopupMenuWindow.
		 */
		public MoreMenuPopup(Activity context, View.OnClickListener onClickListener)
		{
			super(context, onClickListener
					, R.layout.sns_friend_info_popmenu_dialog
					, R.id.sns_friend_info_popmenu_dialog_pop_layout);
		}

		/**
		 * The cancel button uses the base class listener, and only the delete button calls the
		 * listener passed in, which is onPopupItemClick.
		 */
		@Override
		protected void initContentViews(View menuContentView) {
			// delete事件响应
			deleteButton = (Button) menuContentView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete);
			// cancel事件响应
			cancelButton = (Button) menuContentView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_cancel);

			cancelButton.setOnClickListener(getOnbtnClickListener());
			deleteButton.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Builds a new popup on every call and keeps it in popupMenu so that onPopupItemClick can
	 * dismiss it. It is shown at the bottom centre of the main layout.
	 */
	public void showMoreMenu() {
		
		View.OnClickListener itemsOnClick = this::onPopupItemClick;
		
		popupMenu = new MoreMenuPopup(this, itemsOnClick);
		// 显示窗口
		popupMenu.showAtLocation((View) findViewById(R.id.sns_friend_info_MainLL), 
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	/**
	 * The application-wide IM manager, source of both the roster cache and the local user.
	 */
	private IMClientManager getImManager() {
		return MyApplication.getInstance().getImManager();
	}

	/**
	 * May return null; canStartTempChat handles that case.
	 */
	private RosterElementEntity getLocalUser() {
		return getImManager().getLocalUserInfo();
	}
}
