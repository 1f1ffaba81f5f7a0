/*
 * Shows one incoming friend request and lets the local user accept it, reject it or open the
 * requester's profile. The screen shows the requester's nickname, uid, optional note and avatar.
 * The requester entity comes from the intent and is rendered directly, with no server query.
 * Accept and reject each start a background task that calls back into buildProcessRequest and, on
 * success, into setResultAndFinish. That method hands the requester uid back to the caller under
 * "__friendInfoForInit__".
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;

import tasks.UserSearchTask;

import java.text.MessageFormat;
import java.util.ArrayList;

import app.image.IntentFactory;
import util.StringUtils;

/**
 * 收到好友请求后，可以在此UI中决定是同意还是拒绝此请求。
 */
public class FriendReqProcessActivity extends DataLoadableActivity
{
	/**
	 * This is the tag for warning logs from refreshToView.
	 */
	private static String TAG = "FriendReqProcessActivity";

	private TextView nicknameView = null;
	private TextView uidAndMailView = null;
	private TextView remarkView = null;
	private ImageView faceView = null;
	private Button agreeButton = null;
	private Button rejectButton = null;
	private LinearLayout personInfoLayout = null;

	/**
	 * Package-private so that AgreeFriendTask and RejectFriendTask in the same package can read
	 * it. RejectFriendTask formats its toasts with this entity's nickname and uid.
	 */
	RosterElementEntity friendEntity = null;
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.titleBarResId = R.id.sns_friend_request_process_form_titleBar;
		this.setContentView(R.layout.sns_friend_request_process_form);
		
		nicknameView = (TextView) findViewById(R.id.sns_friend_request_process_form_nicknameView);
		uidAndMailView = (TextView) findViewById(R.id.sns_friend_request_process_form_uidAndMailView);
		remarkView = (TextView)findViewById(R.id.sns_friend_request_process_form_bzView);
		agreeButton = (Button) findViewById(R.id.sns_friend_request_process_form_agreeBtn);
		rejectButton = (Button) findViewById(R.id.sns_friend_request_process_form_rejectBtn);
		faceView = (ImageView) findViewById(R.id.sns_friend_request_process_form_faceView);
		personInfoLayout = (LinearLayout) findViewById(R.id.sns_friend_request_person_info_LL);
		
		setTitle(R.string.sns_friend_request_process_form_title);
		// This disables the automatic load, because queryData returns null. The entity read from
		// the intent is rendered by hand just below.
		setLoadDataOnCreate(false);

		// 手动显示数据
		refreshToView(friendEntity);

		// This relies on friendEntity already being set by initDataFromIntent. The avatar is
		// looked up by the requester's uid and avatar file name, with the default round avatar as
		// fallback.
		AvatarLoader.loadAvatarWithContext(this
				, this.friendEntity.getUser_uid()
				, this.friendEntity.getUserAvatarFileName()
				, faceView
				, 30
				, R.drawable.default_avatar_yuan_60_3x
				, true, true);
	}

	@Override
	protected void initDataFromIntent()
	{
		// 从intent中得到RosterElementEntity对象
		ArrayList values = IntentFactory.readRosterEntityExtras(this.getIntent());
		// The requester entity is the first element of the list read from the intent extras.
		friendEntity = (RosterElementEntity) values.get(0);
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object dateToView)
	{
        if (dateToView != null && dateToView instanceof RosterElementEntity)
        {
        	RosterElementEntity entity = (RosterElementEntity)dateToView;
            this.nicknameView.setText(entity.getNickname());
            this.uidAndMailView.setText(entity.getUser_uid());
            // The note comes from ex1 of the stored friendEntity. When it is empty, remarkView
            // keeps whatever the layout gave it.
            if (!StringUtils.isEmpty(this.friendEntity.getEx1()))
            	// 只在对方给的验证说明里有内容时才显示（没内容时不显示）
            	this.remarkView.setText(this.friendEntity.getEx1());
        }
        else
        {
        	Log.w(TAG, "dateToView="+dateToView);
        	
        	WidgetUtils.showToast(this, "dateToView="+dateToView, WidgetUtils.ToastType.WARN);
        }
	}

	/**
	 * Called from the background step of both task classes. The body carries the local user's uid
	 * and nickname and the requester's uid.
	 */
	final CMDBody4ProcessFriendRequest buildProcessRequest()
	{
		RosterElementEntity localUser = MyApplication.from(this).getImManager().getLocalUserInfo();

		CMDBody4ProcessFriendRequest aPRP = new CMDBody4ProcessFriendRequest();
		aPRP.setLocalUserUid(localUser.getUser_uid());
		aPRP.setSrcUserUid(this.friendEntity.getUser_uid());
		aPRP.setLocalUserNickName(localUser.getNickname());

		return aPRP;
	}

	//  一个简单的“同意”按钮，若点击了，则默认就是同意好友请求
	private void onAgreeClick(View source)
	{
        RosterElementEntity localUserInfo = MyApplication.from(this).getImManager().getLocalUserInfo();
        // The friend limit defaults to 1. For example, a null local user gives "1", which is 1,
        // and an unparseable limit also gives 1. With one cached roster entry and a limit of 1,
        // the check 1 >= 1 shows the limit dialog.
        int maxFriend = StringUtils.parseInt((localUserInfo == null? "1":localUserInfo.getMaxFriend()), 1);

        // 如果已经是本方好友则给出提示
        if(MyApplication.from(this).getImManager().getCacheProvider().containsUid(this.friendEntity.getUser_uid()))
        {
        	WidgetUtils.showToastLong(this
        			, MessageFormat.format(getResString(R.string.sns_friend_request_process_form_tip), this.friendEntity.getNickname())
        			, WidgetUtils.ToastType.INFO);
        }
        // 好友数已达上限时
        else if(MyApplication.from(this).getImManager().getCacheProvider().getRosterCount() >= maxFriend)
        {
    		// The dialog title and message are both formatted with maxFriend as their {0}
    		// argument.
    		new AlertDialogs.AlertDialogBuilder(this)
        	.setTitle(MessageFormat.format(this.getResString(R.string.sns_friend_request_process_form_only_one_friend_tip)
        			, maxFriend))
    		.setMessage(MessageFormat.format(this.getResString(R.string.sns_friend_request_process_form_only_one_friend_message)
        			, maxFriend))
    		.setPositiveButton(R.string.general_ok, null)
    		.show();
    		return;
        }

        new AgreeFriendTask(this).start();
	}
	
	/**
	 * Stores the result only; each task calls finish itself afterwards.
	 * FriendsReqListActivity.onActivityResult reads the uid under this key to remove the handled
	 * row.
	 */
	final void setResultAndFinish()
	{
		Intent data = new Intent();
		data.putExtra("__friendInfoForInit__", this.friendEntity.getUser_uid());
		setResult(Activity.RESULT_OK, data);
	}

	private void onRejectClick(View source)
	{
        // 如已有对应记录则先给出提示
        if(MyApplication.from(this).getImManager().getCacheProvider().containsUid(this.friendEntity.getUser_uid()))
        {
        	WidgetUtils.showToastLong(this
        			, MessageFormat.format(getResString(R.string.sns_friend_request_process_form_tip)
        					, FriendReqProcessActivity.this.friendEntity.getNickname())
        			, WidgetUtils.ToastType.INFO);
        }

        new RejectFriendTask(this).start();
	}

	/**
	 * 点击好友请求左边的好友头像、name后，查看此用户的资料信息
	 * @param source
	 */
	private void onPersonInfoClick(View source)
	{
		// Opens the requester's profile by uid. The last argument is passed as null.
		UserSearchTask.openUserProfile(this.self(), FriendReqProcessActivity.this.friendEntity.getUser_uid(), null);
	}

	@Override
	protected void initListeners()
	{
		// 为“同意”按钮设置事件监听（若点击了，则默认就是同意好友请求）
		agreeButton.setOnClickListener((View source)->
		{
			onAgreeClick(source);
		});
		
		// 为“拒绝”按钮设置事件监听
        rejectButton.setOnClickListener((View source)->
		{
			onRejectClick(source);
		});

		// 其左边“人员信息小框”的事件监听
		personInfoLayout.setOnClickListener((View source)->
		{
			onPersonInfoClick(source);
		});
	}
}
