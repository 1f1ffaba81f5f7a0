/*
 * Edits the remark name, phone number and description that the local user keeps for one friend.
 * The friend is looked up in the roster cache by the uid from the intent and shown in three
 * inputs. The title-bar save button turns active only while at least one trimmed input differs
 * from the cached value. Saving sends the three trimmed values over HTTP in a progress-dialog
 * task. On a "1" reply the cached entity, the friend's alarm title and a local broadcast are
 * updated, RESULT_OK is set and the screen closes.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.ProgressDialogTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

import app.image.IntentFactory;
import app.image.LocalBroadcastHelper;
import app.image.UiHelper;
import util.StringUtils;

public class FriendRemarkEditActivity extends DataLoadableActivity
{
	/**
	 * Used only as the tag of the warning logs in this class.
	 */
	private static final String TAG = FriendReqProcessActivity.class.getSimpleName();
	
	private EditText remarkView = null;
	private EditText mobileNumView = null;
	private EditText moreDescView = null;
	private TextView remarkLengthView = null;
	private TextView mobileNumLengthView = null;
	private TextView moreDescLengthView = null;
	private Button submitButton = null;
	
	/**
	 * Set by initDataFromIntent. initViews reads it, so the intent must be read first. If it is
	 * null, friendEntity is never looked up.
	 */
	private String friendUid = null;
	/**
	 * This is the baseline for change detection. After a successful save its setters are called
	 * directly on the object that the cache lookup returned.
	 */
	private RosterElementEntity friendEntity = null;
	
	@Override
	protected void initDataFromIntent()
	{
		// The uid is the first element of the list that the helper reads from the intent extras.
		ArrayList values = IntentFactory.readFriendUidExtras(this.getIntent());
		friendUid = (String) values.get(0);
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		// This screen makes no server query. Its data comes from the roster cache in initViews,
		// and refreshToView is called by hand.
		return null;
	}

	@Override
	protected void refreshToView(Object dateToView)
	{
        // Only a RosterElementEntity fills the inputs. Null or any other object is logged and
        // shown as a warning toast instead.
        if (dateToView != null && dateToView instanceof RosterElementEntity)
        {
        	RosterElementEntity entity = (RosterElementEntity)dateToView;

            this.remarkView.setText(entity.getFriendRemark());
            this.mobileNumView.setText(entity.getFriendMobileNum());
            this.moreDescView.setText(entity.getFriendMoreDesc());
        }
        else
        {
        	Log.w(TAG, "dateToView="+dateToView);
        	
        	WidgetUtils.showToast(this, "dateToView="+dateToView, WidgetUtils.ToastType.WARN);
        }	

        // 将光标定位在文本最后
        WidgetUtils.setCursorToEnd(remarkView, true);
	}

	@Override
	protected void initListeners()
	{
		// ## 提交按钮事件监听
		submitButton.setOnClickListener((View v)->
		{
			onSubmitClick(v);
		});
		
		// ## 提交按钮状态更新（监听输入框的输入内容变化，从而更新提交按钮状态）
		TextWatcher tw = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Every text change in any of the three inputs re-runs the whole comparison
				// against the cached entity, so the button state always reflects all three fields.
				refreshSubmitState();
			}
			@Override
			public void afterTextChanged(Editable s)
			{}
		};
		
		// 绑定输入框与对应事件监听器
		remarkView.addTextChangedListener(tw);
		// One watcher instance is shared by all three inputs. It does not care which field
		// changed, because refreshSubmitState checks all of them together.
		mobileNumView.addTextChangedListener(tw);
		moreDescView.addTextChangedListener(tw);

		// # “还可输入N个字”相关数据监听器
		WidgetUtils.bindLengthCounter(remarkView, remarkLengthView);			
		// Each input is paired with its own counter view, which shows how many characters can
		// still be typed.
		WidgetUtils.bindLengthCounter(mobileNumView, mobileNumLengthView);		
		WidgetUtils.bindLengthCounter(moreDescView, moreDescLengthView);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		titleBarResId = R.id.sns_friend_remark_edit_form_titleBar;
		setContentView(R.layout.sns_friend_remark_edit_form);
		
		this.remarkView = (EditText) findViewById(R.id.sns_friend_remark_edit_form_remarkView);
        this.mobileNumView = (EditText) findViewById(R.id.sns_friend_remark_edit_form_mobileNumView);
        this.moreDescView = (EditText) findViewById(R.id.sns_friend_remark_edit_form_moreDescView);
		this.remarkLengthView = (TextView) findViewById(R.id.sns_friend_remark_edit_form_remarkLengthCountView);
		this.mobileNumLengthView = (TextView) findViewById(R.id.sns_friend_remark_edit_form_mobileNumLengthCountView);
		this.moreDescLengthView = (TextView) findViewById(R.id.sns_friend_remark_edit_form_moreDescLengthCountView);
        // The save button is the generic right button of the custom title bar, not a view from the
        // layout.
        this.submitButton = getCustomTitleBar().getRightGeneralButton();
                
        // 修饰专用于展示“提交”按钮样式
        GroupMemberActivity.styleHeaderButton(this, submitButton);
        
        // 让提交按钮默认有个不可点击状态
        updateSubmitState(false);
        
		setTitle(R.string.sns_friend_remark_edit_title);
		// This turns off the automatic data load, so that the cached entity can be displayed by
		// hand below.
		this.setLoadDataOnCreate(false);
		
		if (friendUid != null)
		{
			friendEntity = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(friendUid);
		}
		// A missing uid and a uid not found in the cache both land here. After finish is
		// requested, execution still continues to refreshToView with null, which takes its warning
		// branch.
		if(friendEntity == null)
		{
			Log.w(TAG, "this.friendInfo == null！");
			
			WidgetUtils.showAlertDialog(this, getResString(R.string.general_prompt), getResString(R.string.sns_friend_remark_edit_hint_for_invalide_data));
			this.finish();
		}
		// 手动显示数据
		this.refreshToView(friendEntity);
	}
	
	
	private void resetSubmitButton()
    {
		// Passing false gives the inactive confirm style. The label is then reset to the generic
		// save text.
		GroupMemberActivity.setConfirmButtonStyle(this, submitButton, false);
		submitButton.setText(getResString(R.string.general_save));
    }
    
	/**
     * 更新提交按钮状态。
     * 
     * @param isContentValid true表示输入的内容有变化，可以提交
     */
    private void updateSubmitState(boolean isContentValid)
    {
        // The flag comes from isRemarkDataChanged on every text change, so the style flips back as
        // soon as the inputs match the cached values again.
        if (isContentValid)
        {
        	GroupMemberActivity.setConfirmButtonStyle(this, submitButton, true);
        }
        else {
        	resetSubmitButton();
        }
    }
    
	// 检查输入控件中的内容与好友原有备注信息相比是否有变化
    private boolean isRemarkDataChanged()
    {
    	// 检查传入的好友对象的有效性
    	if(friendEntity == null)
    		return false;
    	
        // New values are trimmed before comparing, while old values are used as stored. For
        // example, old "Tom" with input " Tom " gives no change, and old "Tom" with a cleared
        // input gives "" and counts as a change.
        String newFriendRemark = this.remarkView.getText().toString().trim();
        String newFriendMobileNum = this.mobileNumView.getText().toString().trim();
        String newFriendMoreDesc = this.moreDescView.getText().toString().trim();
        
        String oldFriendRemark = friendEntity.getFriendRemark();
        String oldFriendMobileNum = friendEntity.getFriendMobileNum();
        String oldFriendMoreDesc = friendEntity.getFriendMoreDesc();
        
        // 已设置过备注名且跟之前的备注内容不一样（是否为空不重要）
        boolean isDiff1 = (oldFriendRemark != null 
        		&& !oldFriendRemark.equals(newFriendRemark)) 
        	// 从未设置过备注，但现在填写了名字了，也算有变化
        	|| (oldFriendRemark == null 
        		&& !StringUtils.isEmpty(newFriendRemark));
        
        // The same rule is applied per field. When the old value is null, only a non-empty new
        // value counts as a change, so null against an empty input leaves the button inactive.
        boolean isDiff2 = (oldFriendMobileNum != null
        	&& !oldFriendMobileNum.equals(newFriendMobileNum))
        	|| (oldFriendMobileNum == null
        		&& !StringUtils.isEmpty(newFriendMobileNum));
        
        boolean isDiff3 = (oldFriendMoreDesc != null
            	&& !oldFriendMoreDesc.equals(newFriendMoreDesc))
            	|| (oldFriendMoreDesc == null
            		&& !StringUtils.isEmpty(newFriendMoreDesc));
        
        // 分别检查每个内容是否有变化（只要三者之一有变化，就确认为是有变化）
        return isDiff1 || isDiff2 || isDiff3;
    } 
    
    /**
     * 监听了输入控件内容的改变后，触发此方法的调用以便让提交按钮状态作出适当的更新。
     */
    private void refreshSubmitState()
    {
    	// This is the single path from text edits to the button state. It returns false, which
    	// means inactive, whenever friendEntity is null.
    	updateSubmitState(isRemarkDataChanged());
    }
	
	/**
	 * Each click starts a new SubmitRemarkTask. The source view is not used.
	 */
	private void onSubmitClick(View source)
	{
		// 保存好友备注信息到服务器
		new SubmitRemarkTask().start();
	}
	
	/**
     * 与服务器通讯以保存好友备注信息的异步任务.
     */
    private class SubmitRemarkTask extends ProgressDialogTask
    {
		public SubmitRemarkTask()
		{
			// The progress dialog belongs to the activity and shows the generic submitting text
			// while the request runs.
			super(FriendRemarkEditActivity.this, FriendRemarkEditActivity.this.getResString(R.string.general_submitting));
		}
		
		@Override
		protected DataFromServer doInBackgroundImpl(Object... paramaters)
		{
			RosterElementEntity localUser = MyApplication.getInstance().getImManager().getLocalUserInfo();
			if(localUser != null)
			{
				// Sends the same trimmed remark, mobile number and description that onResult later
				// writes into the cache, together with the local user uid and the friend uid.
				return HttpRestHelper.updateFriendRemark(FriendRemarkEditActivity.this.remarkView.getText().toString().trim()
        				, FriendRemarkEditActivity.this.mobileNumView.getText().toString().trim()
        				, FriendRemarkEditActivity.this.moreDescView.getText().toString().trim()
        				, localUser.getUser_uid(),friendUid); 
			}
			else
			{
				// Without a local user, a fatal error is shown asynchronously and the code falls
				// through to return the default failed result.
				UiHelper.showFatalErrorAsync(this.context);
			}
			
			// when local user is NULL? ignore it
			return DataFromServer.createDefaultFailed();
		}
		
		@Override
		protected void onResult(Object result)
		{
			// 返回服务器的更新结果："1"表示更新成功
			final String code = (String)result;
			// 是更新成功
			if("1".equals(code)) 
			{
				// On success the cached entity receives the same trimmed values that were sent, so
				// later change checks and name displays use the saved data.
				WidgetUtils.showToast(FriendRemarkEditActivity.this, FriendRemarkEditActivity.this.getResString(R.string.general_update_successfully), WidgetUtils.ToastType.OK);
				
				// 刷新内存中相应好友的信息
				FriendRemarkEditActivity.this.friendEntity.setFriendRemark(FriendRemarkEditActivity.this.remarkView.getText().toString().trim());
				FriendRemarkEditActivity.this.friendEntity.setFriendMobileNum(FriendRemarkEditActivity.this.mobileNumView.getText().toString().trim());
				FriendRemarkEditActivity.this.friendEntity.setFriendMoreDesc(FriendRemarkEditActivity.this.moreDescView.getText().toString().trim());
				
				// 更新该好友对应提醒项的标题
	            AlarmsProvider alarmsProvider = MyApplication.getInstance().getImManager().getAlarmsProvider();
				// The alarm provider may be null, and then the alarm-title update is skipped.
				// Otherwise the friend's alarm title becomes the nickname with the new remark, and
				// it is saved.
				if(alarmsProvider != null)
					alarmsProvider.updateAlarmTitleAndSave(4
					        , FriendRemarkEditActivity.this.friendEntity.getUser_uid()
					        ,FriendRemarkEditActivity.this.friendEntity.getNickNameWithRemark()
					        ,true);

				// 将通知系统内其它处用到好友列表数据的地方，好友名称发生了变化（主要是保持首页好友列表中好友名称的实时更新）
				LocalBroadcastHelper.sendFriendRemarkBroadcast(MyApplication.getInstance(), FriendRemarkEditActivity.this.friendEntity.getUser_uid(), FriendRemarkEditActivity.this.friendEntity.getNickNameWithRemark());

				// 设置返回结果（表明好友列表有更新）
				FriendRemarkEditActivity.this.setResult(Activity.RESULT_OK);
				
				// The result is set before finish, so the caller receives RESULT_OK.
				FriendRemarkEditActivity.this.finish();
			}
			else
				WidgetUtils.showToast(FriendRemarkEditActivity.this, FriendRemarkEditActivity.this.getResString(R.string.general_update_fail), WidgetUtils.ToastType.ERROR);
		}
	}
}
