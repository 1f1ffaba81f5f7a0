/*
 * Lists the friend requests that others have sent to the local user. They are loaded by
 * FriendsRequestHttp and parsed into roster entities. Each request becomes a VerificationItem
 * marked new when its request time (ex10) is later than the stored last-read time. Rendering a
 * non-empty list also refreshes the add-friend alarm, zeroes the badge and moves the last-read
 * time to the first request's time. Tapping a row opens FriendReqProcessActivity with request code
 * 1, and a RESULT_OK reply removes the matching rows. The adapter switches between the list and
 * the empty panel each time its data changes.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.eva.android.widget.ArrayListAdapter;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import model.VerificationItem;
import tasks.FriendsRequestHttp;

import java.util.ArrayList;

import app.image.IntentFactory;
import app.image.LoginInfoStore;
import util.StringUtils;

/**
 * 即“添加好友”时，别人发出的“添加您为好友”的申请列表。
 */
public class FriendsReqListActivity extends DataLoadableActivity
{
	private ListView listView;
	private LinearLayout noItemsLayout = null;
	/**
	 * Holds the VerificationItem rows. Its notifyDataSetChanged also toggles noItemsLayout and
	 * listView.
	 */
	private FriendsReqListActivity.RequestListAdapter requestAdapter;
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
	    this.titleBarResId = R.id.main_verification_reminders_list_titleBar;
		this.setContentView(R.layout.sns_friends_req_list_activity);
		this.noItemsLayout = (LinearLayout) findViewById(R.id.main_verification_reminders_list_noAlarmsLL);
		this.listView = (ListView) findViewById(R.id.main_verification_reminders_list_listView);
		this.requestAdapter = new FriendsReqListActivity.RequestListAdapter(this);
		listView.setAdapter(this.requestAdapter);
		this.setTitle(R.string.verification_reminders_title);
	}
	
	@Override
	protected void initListeners()
	{
		listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
		{
            // All of the click data is forwarded, but only position is used to pick the item.
            this.onRequestItemClick(parent, view, position, id);
        });
		
		// ##### “无添加好友请求”时，点击“找朋友聊天”可快速找朋友聊天
		this.noItemsLayout.setOnClickListener((View v) ->
        {
        	onFindFriendClick(v);
        });
	}
	
	private void onRequestItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A row without a requester entity cannot be opened, so a non-cancelable notice is shown
		// instead.
		VerificationItem item = (VerificationItem) this.requestAdapter.getItem(position);

        if(item.getRequester() != null)
        {
            // Request code 1 must match the check in onActivityResult, or the handled row would
            // not be removed.
            startActivityForResult(IntentFactory.newFriendReqProcessIntent(this, item.getRequester()), 1);
        }
        else
        {
        	new AlertDialogs.AlertDialogBuilder(this)
        	   .setCancelable(false)
        	   .setTitle(getResString(R.string.general_prompt))
        	.setMessage(getResString(R.string.verification_reminders_goto_friendinfo_invalid_data))
        	.setPositiveButtonText(getResString(R.string.general_got_it), null)
        	.show();
        }
	}
	
	/**
	 * 点击“找朋友聊天”后的处理。
	 * 
	 * @param v
	 */
	private void onFindFriendClick(View v)
	{
		startActivity(IntentFactory.newInviteFriendIntent(this));
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
        // refreshToView casts whatever it receives to a String and parses it as friend-request
        // JSON.
        return FriendsRequestHttp.loadRequests(this);
	}

	@Override
	protected void refreshToView(Object dataToView)
	{
	    // Null data leaves the current rows, alarm and badge untouched.
	    if(dataToView != null)
        {
        	// 解析json数据，封装成页面要用到的Entity列表
        	ArrayList<RosterElementEntity> requestsEntites = HttpRestHelper.parseFriendRequests((String)dataToView);
        	
            // The list is built even when there are no requests, so that setListData then clears
            // the rows and the empty panel appears.
            ArrayList<VerificationItem> dataFromSource = new ArrayList<>();
            
            // Stays 0 when there are no requests, because the stored value is read only inside the
            // non-empty branch.
            long lastReadTime = 0;
            // 有验证数据时
            if(requestsEntites.size() > 0)
            {
            	lastReadTime = LoginInfoStore.getLastReadTime(MyApplication.getInstance());

                // 转成本地列表数据形式
            	String title;
                for(RosterElementEntity o : requestsEntites)
                {
                    // ex10 holds the request time. For example, with a stored last-read time of
                    // 1000, a request at 1500 is marked new and one at 900 is not.
                    long lastReqTime = StringUtils.parseLong(o.getEx10());
                    title = o.getEx1();
                    // 没有ex1内容时显示默认内容
                    if(StringUtils.isBlank(title, true))
                    	title = getResString(R.string.verification_reminders_list_item_content);
                    dataFromSource.add(new VerificationItem(title
                    		, lastReqTime, (lastReqTime > lastReadTime), o));
                }

                // 取出第一条数据
                RosterElementEntity o = (RosterElementEntity) requestsEntites.get(0);
                
                // 刷新首页中相应的Alarm数据
                long lastReqTime = StringUtils.parseLong(o.getEx10());
                // Only the first parsed request drives the alarm entry and the new baseline. Once
                // its time, say 1500, is stored, a later load no longer marks requests at 1500 or
                // earlier as new.
                MyApplication.from(this).getImManager().getAlarmsProvider().addAddFriendCheckAlarm(o.getUser_uid()
                		, o.getNickname(), lastReqTime, 0, true, false);
                // 刷新首页上的添加好友的小角标计数
                MyApplication.from(this).getImManager().getBadgeProvider().setCount(0, true);

                // 代码执行到此处，说明用户已去过验证消息界面查看过了，此处之后的有验证消息未读数以此处代码为基准起算
                LoginInfoStore.setLastReadTime(this, lastReqTime);
            }
            // 无验证数据时
            else
            {
            	// With no requests, the add-friend badge on the alarm and the badge counter are
            	// both cleared.
            	MyApplication.from(this).getImManager().getAlarmsProvider().clearAddFriendBadge();
            	MyApplication.from(this).getImManager().getBadgeProvider().reset(true);
            }

            // 刷新UI
            this.requestAdapter.setListData(dataFromSource);
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The base class handles the result first. This class then acts only on a successful reply
        // to its own request code 1.
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            // The uid is the one FriendReqProcessActivity.setResultAndFinish put under this key.
            // It is present for both accept and reject.
            this.removeRequestByUid(data.getStringExtra("__friendInfoForInit__"));
        }
    }

    private void removeRequestByUid(String uid)
    {
        // The loop runs backwards so that removing index i does not shift items it has not visited
        // yet. Every row with a matching uid is removed.
        for(int i = this.requestAdapter.getListData().size() - 1; i >= 0; i--)
        {
            VerificationItem item = (VerificationItem)this.requestAdapter.getListData().get(i);
            if(item.getRequester() != null && item.getRequester().getUser_uid().equals(uid))
            {
                this.requestAdapter.removeItem(i);

                // Each removed row lowers the alarm unread count and the bottom-tab badge by one.
                // Two duplicate rows would lower them by two.
                MyApplication.from(this).getImManager().getAlarmsProvider().addUnreadCountByType(
						1
						, null
						, -1);
                // 更新主页面底部Tab的“未读“数标
        		MyApplication.getInstance().getImManager().getBadgeProvider().addAndGetCount(-1, true);
            }
        }
    }
	
    // ## 验证消息列表的adapter
    private class RequestListAdapter extends ArrayListAdapter
	{
		public RequestListAdapter(Activity context)
		{
			super(context, R.layout.sns_friends_req_list_item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A null convertView means no recycled row is available, so a new row is inflated.
			// Otherwise the old row is rebound.
			boolean created = convertView == null;
			
			VerificationItem item = (VerificationItem) listData.get(position);
			
			if(created)
				convertView = layoutInflater.inflate(itemResId, null);

			// The child views are looked up again on every bind, because no view holder is kept.
			TextView titleView = (TextView) convertView.findViewById(R.id.main_verification_reminders_list_item_titleView);
			TextView msgView = (TextView) convertView.findViewById(R.id.main_verification_reminders_list_item_msgView);
			TextView dateView = (TextView) convertView.findViewById(R.id.main_verification_reminders_list_item_dateView);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.main_verification_reminders_list_item_iconView);
			ImageView arrowView = (ImageView) convertView.findViewById(R.id.multi_chatting_list_view_arrowIco);
			View agreeBtnView = convertView.findViewById(R.id.multi_chatting_list_view_agreeBtn);
			
			/**  数据设置结构开始 **/
			titleView.setText(item.getRequester().getNickname());
            msgView.setText(item.getContent());
            dateView.setText(item.getTimeText());
            
            // 新的好友请求显示“同意”按钮并隐藏箭头和日期，否则相反
            if(item.isNew())
            {
	            // New requests show the agree button and hide the arrow and date; older ones show
	            // the arrow and date. Both branches set all three views, because recycled rows
	            // keep the previous state.
	            agreeBtnView.setVisibility(View.VISIBLE);
	            arrowView.setVisibility(View.GONE);
	            dateView.setVisibility(View.GONE);
            }
            else
            {
            	agreeBtnView.setVisibility(View.GONE);
	            arrowView.setVisibility(View.VISIBLE);
	            dateView.setVisibility(View.VISIBLE);
            }

    		//设置头像图片默认值
            RequestManager loader = Glide.with(context);
            // Clearing the Glide target cancels any pending load on a recycled row, so an earlier
            // row's avatar cannot arrive late. The default avatar is then set.
            loader.clear(iconView);
            iconView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
            String userAvatarFileName = null;
			String userUid = null;
            if(item.getRequester() != null)
            {
            	userAvatarFileName = item.getRequester().getUserAvatarFileName();
				userUid = item.getRequester().getUser_uid();
            }
            // An avatar is loaded only when a file name exists; otherwise the default image set
            // above stays.
            if(!StringUtils.isEmpty(userAvatarFileName))
			{
				AvatarLoader.loadAvatarWithContext(context, userUid
						, userAvatarFileName
						, iconView, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			}
            /**  数据设置结构结束 **/
            
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();

			// Runs on every data-change notification, so an empty adapter always shows the panel
			// that opens the find-friend screen.
			if(this.getCount() <= 0)
			{
				noItemsLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			else
			{
				noItemsLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
	}
}
