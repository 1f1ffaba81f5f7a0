/*
 * Binds chat messages from an observable list to recycled ListView rows, with one row layout per
 * message kind and direction as chosen through ChatTypeManager. getView inflates a row once,
 * caches its views and click listeners in a ChatItemViewHolder, and on every bind updates the
 * listeners' positions and fills in time, read state, selection, sender name, send status, voice
 * icon, progress and avatar. Three click listeners act on the row's current message:
 * QuoteClickListener opens a viewer by message type, AvatarClickListener opens a profile, and
 * SelectClickListener toggles selection. In select mode all three only toggle the row's selection.
 * Subclasses supply the data source, resending, end-of-list handling and the message state updates
 * that send-status observers report.
 */
package com.renvovan.rbchat.logic.chat_root;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;

import com.bumptech.glide.Glide;
import com.eva.android.ArrayListObservable;
import com.eva.android.widget.ArrayListAdapter;
import com.eva.android.widget.MediaLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.CustomAlertDialog;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.logic.chat_root.model.BpmMsgBean;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.model.MsgRecordBean;
import com.renvovan.rbchat.logic.chat_root.model.ShareLinkBean;
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;
import com.renvovan.rbchat.logic.chat_root.msgRecord.MsgRecordActivity;
import com.renvovan.rbchat.logic.common.pages.WebFragActivity;
import com.renvovan.rbchat.logic.common.pages.imageViewer.ImageViewSlideActivity;
import com.renvovan.rbchat.logic.more.UserActivity;
import com.renvovan.rbchat.utils_new.Acount;
import com.renvovan.rbchat.utils_new.ChatRoomSettings;

import app.chat.VoicePlayer;

import storage.FileDirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.util.IntentBuilder;

import app.image.IntentFactory;
import app.image.UrlConfig;

import util.StringUtils;

import app.filetransfer.FilePaths;

import app.videoupload.StorageDirs;

import tasks.UserSearchTask;

import mention.AtSpanHelper;

import face.FaceSpanHelper;

import app.chat.share.LinkHelper;

/**
 * 聊天界面消息列表的adapter.
 */
public abstract class BaseChatAdapter extends ArrayListAdapter {
	private final static String TAG = "v";

	/**
	 * May be null; the scroll listener is only installed when it is not, but scrollToBottom uses
	 * it without a check.
	 */
	protected ListView listView = null;

	protected int chatType = -1;
	protected String chatId = null;
	protected MediaLoader mediaLoader = null;

	/**
	 * Starts true so a freshly built list counts as scrolled to the end until the first onScroll
	 * callback reports otherwise.
	 */
	private boolean atBottom= true;
	private VoicePlayer voicePlayer = null;
	/**
	 * The message whose voice is playing; it is read and written only through the VoicePlayer
	 * overrides below, so the adapter holds the player's current-message state.
	 */
	private Message currentMessage = null;
	private boolean quoteEnabled = false;
	private boolean isGroupChat = false;
	/**
	 * Read on every bind and every click, so changing it shows in the rows only after the list is
	 * redrawn, for example through notifyDataSetChanged.
	 */
	public boolean selectMode = false;
	/**
	 * Taken from the host AbstractChattingActivity's isReadOnly at construction; for any other
	 * activity it stays false. When true, rows show their own timestamp, read state is hidden and
	 * avatar clicks do nothing.
	 */
	private boolean msgRecordMode = false;
	
	public BaseChatAdapter(Activity context, ListView listView, int chatType, String chatId, boolean quoteEnable) {
		super(context, -1);
		if(context instanceof AbstractChattingActivity) {
			// The cast is guarded by the instanceof check above, so other Activity types simply
			// keep the default false.
			msgRecordMode = ((AbstractChattingActivity)context).isReadOnly;
		}
		
		this.listView = listView;
		
		this.chatType = chatType;
		this.chatId = chatId;
		quoteEnabled = quoteEnable;
		// 2：群聊
		isGroupChat = chatType==2;
		
        mediaLoader = new MediaLoader(FileDirUtils.getImageDir());
        
        // 语音消息播放实现方式2：自定义类实现
        voicePlayer = new VoicePlayer(context, this) 
		{
			@Override
			protected Message getCurrentMessage() {
				return currentMessage;
			}
			@Override
			protected void updateItem(Message msg) {
				currentMessage = msg;
			}
		};
		
		// 设置滚动状态监听
		if (listView != null) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView absListView, int first, int count, int total) {
					// The last visible row is the last item exactly when first + count equals
					// total; for example first=10, count=5, total=15 is at the bottom, while
					// first=9 is not. An empty list (0 + 0 == 0) also counts as the end and
					// triggers onListEndReached.
					boolean end = (first + count == total);
					if (end) {
						BaseChatAdapter.this.setAtBottom(true);
						// Called on every onScroll callback that lands at the end, not just once,
						// so subclasses must tolerate repeated calls.
						onListEndReached();
					} else {
						BaseChatAdapter.this.setAtBottom(false);
					}
				}
			});
		}
	}
	
	protected void onVoipRecordClick(VoipRecordMeta vrm){
		Log.w(TAG, "请子类实现本方法，默人什么也不做！");
	}

	/**
	 * 异步更新指定message的界面显示。
	 * @param msgType
	 * @param observable
	 * @param obj
	 */
	private void onObservableUpdate(int msgType, Observable observable, Object obj) {
		// The observer payload must be an Object[] whose first two entries are Strings (md5, then
		// file path); anything else fails the casts. The state is always reported as success here.
		updateMessageState(msgType, true, (String)((Object[])obj)[0], (String)((Object[])obj)[1]);
	}

	/**
	 * 实现在本方法内的事件用于处理"重新编辑"按钮的点击.
	 *
	 * @param rm
	 * @param v
	 */
	private void onRevokedReEdit(RevokedMeta rm, View v)
	{
		onRevokedMessageReEdit(rm);
	}
	/**
	 * 本方法中的实现代码是对"发起撤回"消息的重新编辑功能。
	 *
	 * @param rm 要重新编辑的“发起撤回”消息对应的撤回元数据内容体
	 */
	protected void onRevokedMessageReEdit(RevokedMeta rm)
	{
	}

	/**
	 * Each observer is bound to one message type; getView creates a fresh one for every bind of an
	 * outgoing image or voice message.
	 */
	protected Observer createObserver(final int msgType) {
		return (obs, obj) -> {
			onObservableUpdate(msgType, obs, obj);
		};
	}

	public void stopVoicePlayback() {
		// Stops the current voice playback; QuoteClickListener uses the same call to stop playback
		// when the playing message is tapped again.
		voicePlayer.release();
	}
	
	@Override
	protected ArrayList getDataList() {
		// Backs ArrayListAdapter's list with the subclass's observable source, so adapter
		// positions and getDataSource().get(pos) refer to the same list.
		return getDataSource().getDataList();
	}

	private void setAtBottom(boolean atBottom) {
		this.atBottom = atBottom;
	}

	public boolean isAtBottom() {
		return this.atBottom;
	}
	
	/**
	 * 是否显示发送者名称. <p>
	 * 注意：不管本方法返回的是true还是false，都<b>只是在界面显示上</b>受影响——发送者的name（昵称）的值还是拿得到的，不会因本方法的设置而产生影响。
	 * 
	 * @return  默认返回false. 子类可根据需要覆盖之即可
	 */
	protected boolean showSenderName() {
		return false;
	}
	
	protected abstract ArrayListObservable getDataSource();
	protected abstract void onListEndReached();
	protected abstract void updateMessageState(int msgType, boolean success, String md5, String filePath);
	
	public void refreshList()
	{
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(final int pos) {
		Message model = (Message) getDataSource().get(pos);
		// The type comes from the message type and its direction together, so an incoming and an
		// outgoing message of the same kind get different recycled layouts. Each returned value
		// must lie in 0..getViewTypeCount()-1 for ListView recycling to work.
		return ChatTypeManager.getInstance().getItemViewType(model.getMsgType(), model.isOutgoing());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Because getItemViewType separates layouts by type and direction, a recycled convertView
		// always has the layout inflated for this msgType and outgoing pair, which is what lets
		// the cached holder be reused below.
		Message o = (Message) getDataSource().get(position);
		final int msgType = o.getMsgType();
		final boolean outgoing = o.isOutgoing();
		ChatItemViewHolder holder;
		if (convertView == null) 
		{
			convertView = ChatItemViewHelper.inflateItemLayout(layoutInflater, msgType, outgoing);
			// If no layout is inflated for this type, the method returns null for the row.
			if(convertView != null)
			{
				// 90：系统消息（以及各类“类系统”消息）
				if(msgType == 90 || Message.isSysLikeMsg(msgType))
				{
					// System-like and revoked rows only need the time header and content text;
					// they get no click listeners, and the bind branches below must match this
					// split exactly.
					holder = new ChatItemViewHolder();
					holder.titleView = (TextView) (convertView.findViewById(R.id.mv_sendtime2020));
					holder.nameView = (TextView) (convertView.findViewById(R.id.mv_chatcontent));
				}
				// 91：撤回消息
				else if(msgType == 91)
				{
					holder = new ChatItemViewHolder();
					holder.titleView = (TextView) (convertView.findViewById(R.id.mv_sendtime2020));
					holder.nameView = (TextView) (convertView.findViewById(R.id.mv_chatcontent));
					// On revoked rows timeView holds the re-edit button rather than a time.
					holder.timeView = (TextView)(convertView.findViewById(R.id.ev_reEdit));
				}
				else
				{
					holder = new ChatItemViewHolder();
					holder.viewType = msgType;
					holder.titleView = (TextView) (convertView.findViewById(R.id.mv_sendtime2020));
					holder.rootLayout = (LinearLayout) (convertView.findViewById(R.id.mv_chat_body_LL));
					holder.bodyContainer = (ViewGroup) (convertView.findViewById(R.id.mv_chatcontent_main_layout));
					holder.nameView = (TextView) (convertView.findViewById(R.id.mv_chatcontent));
					holder.avatarView = (ImageView) (convertView.findViewById(R.id.mv_chatcontent_icon));
					holder.subtitleView = (TextView) (convertView.findViewById(R.id.mv_chatcontent_desc));
					holder.imageView = (ImageView) (convertView.findViewById(R.id.mv_chat_send_faild));
					holder.textView = (TextView) (convertView.findViewById(R.id.mv_read_state));
					holder.checkBox = (CheckBox) (convertView.findViewById(R.id.mv_chat_checkbox));
					holder.thumbnailView = (ImageView) (convertView.findViewById(R.id.mv_userhead));
					holder.dividerView = (View) (convertView.findViewById(R.id.mv_userhead_layout));
					holder.dateView = (TextView) (convertView.findViewById(R.id.mv_username));
					holder.statusView = (TextView) (convertView.findViewById(R.id.ev_msg_record_time));

					// 以下ui是引用类消息时才有的
					holder.footerView = (View) (convertView.findViewById(R.id.chatting_list_item_quote_ll));
					holder.iconView = (ImageView)(convertView.findViewById(R.id.mv_chatcontent_type_icon_forQuote));
					holder.leftView = (View)(convertView.findViewById(R.id.mv_chatcontent_icon_layout_forQuote));
					holder.rightView = (View)(convertView.findViewById(R.id.ev_sendstatus_sencondary_ll));
					holder.countView = (TextView)(convertView.findViewById(R.id.ev_sendstatus_sencondary_viewHint));
					holder.extraView = (TextView)(convertView.findViewById(R.id.ev_chatcontent_type_forContact));
					// 下载进度条
					holder.progressBar = (ProgressBar)(convertView.findViewById(R.id.ev_chatcontent_Progress));

					//------------------------------- 消息主体相关操作的各种listener
					// 消息内体的点击listener
					QuoteClickListener vcl = new QuoteClickListener(false, quoteEnabled);
					holder.bodyContainer.setOnClickListener(vcl);
					holder.onItemClickListener = vcl;
					// “引用类消息”中对“被引用的消息内容”点击时的listener
					if(holder.footerView != null) {
						QuoteClickListener ql = new QuoteClickListener(true, quoteEnabled);
						holder.footerView.setOnClickListener(ql);
						holder.onItemLongClickListener = ql;
					}
					// 头像的点击listener
					AvatarClickListener avl = new AvatarClickListener();
					// The holder's listener slots are reused as storage: the avatar listener sits
					// in onRetryClickListener and the resend listener in onMoreClickListener, and
					// the bind step below casts them back by those slots.
					holder.thumbnailView.setOnClickListener(avl);
					holder.onRetryClickListener = avl;
					// 发送失败图标（点击以重新发送消息）的点击listener
					if(holder.imageView != null) {
						ResendClickListener rcl = new ResendClickListener();
						holder.imageView.setOnClickListener(rcl);
						holder.onMoreClickListener = rcl;
					}

					holder.headerCompose = (ComposeView)(convertView.findViewById(R.id.ev_compose_view));

					// 工单消息compose ui
					holder.contentCompose = (ComposeView)(convertView.findViewById(R.id.ev_work_order_view));

					// 聊天记录消息compose ui
					holder.footerCompose = (ComposeView)(convertView.findViewById(R.id.ev_msg_record_view));

					// “选择”listener
					SelectClickListener scl = new SelectClickListener();
					// The selection listener goes on both the checkbox and the whole body row so
					// that tapping anywhere on the row can select it in select mode.
					holder.onStatusClickListener = scl;
					if(holder.checkBox != null) {
						holder.checkBox.setOnClickListener(scl);
					}
					if(holder.rootLayout != null) {
						holder.rootLayout.setOnClickListener(scl);
					}
				}

			}
			else
			{
				return null;
			}

			// Listeners are created only once per inflated row; on recycling, only their stored
			// positions change, in the bind step.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ChatItemViewHolder) convertView.getTag();
		}

		//【注意】：每次创建ui或每次ui刷新时获取字体大小
		TextView msgTextView = holder.nameView;
		if(msgTextView != null)
		{
			// The font size is applied on every bind, not just at inflation, so a changed chat
			// font setting reaches recycled rows too.
			msgTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ChatRoomSettings.INSTANCE.getChatFontSize());
		}

		if(msgType == 90 || Message.isSysLikeMsg(msgType))
		{
			holder.titleView.setText(o.getDateHuman());
			holder.titleView.setVisibility(o.isShowTopTime() ? View.VISIBLE : View.GONE);

			holder.nameView.setText(o.getText());
		}
		else if(msgType == 91)
		{
			holder.titleView.setText(o.getDateHuman());
			holder.titleView.setVisibility(o.isShowTopTime() ? View.VISIBLE : View.GONE);

			// The revoked message's text is JSON describing what was revoked; the preview and
			// whether to show re-edit both come from it.
			RevokedMeta rm = RevokedMeta.fromJSON(o.getText());
			holder.nameView.setText(MessageExt.getMessageContentPreviewForRevoked(context, rm));
			holder.timeView.setVisibility(MessageExt.isShowRevokedMsgReEdit(rm, o) ? View.VISIBLE : View.GONE);
			// A new listener is set on each bind because it captures this row's parsed
			// RevokedMeta.
			holder.timeView.setOnClickListener(v -> {
				onRevokedReEdit(rm,v);
			});
		}
		else
		{
			((QuoteClickListener)holder.onItemClickListener).setPosition(position);
			// Listener positions must be refreshed on every bind; otherwise a recycled row would
			// act on the message it showed before.
			if(holder.footerView != null)
				((QuoteClickListener)holder.onItemLongClickListener).setPosition(position);
			((AvatarClickListener)holder.onRetryClickListener).setPosition(position);
			if(holder.imageView != null)
				((ResendClickListener)holder.onMoreClickListener).setPosition(position);

			((SelectClickListener)holder.onStatusClickListener).setPosition(position);

			if(holder.textView != null)
			{
				holder.textView.setVisibility(msgRecordMode ? View.GONE : View.VISIBLE);
			}
			// Read receipts show only on outgoing messages outside record mode; in a group the
			// count is shown (readedFlg=3 gives "3人已读"), in a private chat any value above 0 reads
			// as read.
			if(!msgRecordMode && holder.textView != null && o.isOutgoing())
			{
				if(isGroupChat)
				{
					holder.textView.setText(""+o.getReadedFlg()+"人已读");
				}
				else holder.textView.setText(o.getReadedFlg()>0?"已读":"未读");
			}

			if(holder.checkBox != null)
			{
				// Only forwardable messages get a checkbox in select mode; every other case also
				// unchecks it so a recycled row cannot carry a stale tick.
				if(selectMode && o.isForwardEnabled())
				{
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(o.isSelected());
				}
				else
				{
					holder.checkBox.setVisibility(View.GONE);
					holder.checkBox.setChecked(false);
				}
			}

			if(msgRecordMode)
			{
				// In record mode the shared top time header is always hidden and each row shows
				// its own date in statusView instead.
				holder.titleView.setVisibility(View.GONE);
				if(holder.statusView != null)
				{
					holder.statusView.setVisibility(View.VISIBLE);
					holder.statusView.setText(o.getDateHuman());
				}
			}
			else
			{
				if(holder.statusView != null)
				{
					holder.statusView.setVisibility(View.GONE);
				}
				holder.titleView.setVisibility(o.isShowTopTime() ? View.VISIBLE : View.GONE);
				holder.titleView.setText(o.getDateHuman());
			}

			if(o.isOutgoing())
			{
				holder.dateView.setVisibility(View.GONE);
			}
			else
			{
				if(showSenderName())
				{
					//（注意，不管本方法返回的是true还是false，都只是在界面显示上受影响——发送者的name（昵称）的值还是拿得到的哦）
					if(!StringUtils.isEmpty(o.getSenderDisplayName(), true))
					{
						holder.dateView.setVisibility(View.VISIBLE);
						holder.dateView.setText(o.getSenderDisplayName());
					}
					else
					{
						holder.dateView.setVisibility(View.GONE);
					}
				}
				else
				{
					//（注意，不管本方法返回的是true还是false，都只是在界面显示上受影响——发送者的name（昵称）的值还是拿得到的哦）
					holder.dateView.setVisibility(View.GONE);
				}
			}
			// 发送状态相关ui的处理
			updateSendStatus(o, holder.imageView);
			// 语音按钮相关ui的处理
			loadVoiceIcon(o, holder.avatarView);
			// 要加载的ui：下载进度条
			updateDownloadProgress(o, holder.progressBar);

			// 绑定消息内容
			ChatItemViewHelper.bindMessageContent(context, this, holder, chatType, chatId, o, mediaLoader);
			// Only outgoing image (1) and voice (2) messages get a secondary send status, with an
			// observer that reports back through updateMessageState.
			if(o.isOutgoing() && (o.getMsgType() == 1 || o.getMsgType() == 2))
			{
				ChatItemViewHelper.bindSendStatus(context, o, holder.rightView, holder.countView, createObserver(o.getMsgType()), o.getMsgType());
			}

			// Outgoing files (5) get progress updates and outgoing short videos (6) get progress
			// text.
			if(o.isOutgoing() && o.getMsgType() == 5)
			{
				ChatItemViewHelper.updateSendProgress(o, holder);
			}
			if(o.isOutgoing() && o.getMsgType() == 6)
			{
				ChatItemViewHelper.updateSendProgressText(o, holder);
			}
			if(msgRecordMode)
			{
				// INVISIBLE rather than GONE keeps the avatar's space, so rows without an avatar
				// stay aligned with those that have one.
				holder.dividerView.setVisibility(o.isShowAvatar()?View.VISIBLE:View.INVISIBLE);
			}

			loadAvatar(o, holder.thumbnailView);

			if(o.isHighlightOnce())
			{
				// Whether the highlight really happens only once is up to WidgetUtils and the
				// message flag; this bind just asks for it whenever the flag is set.
				WidgetUtils.highlightItem(o, convertView);
			}

			// 文本消息：Url检测
			if(o.getMsgType() == 0 && !selectMode)
			{
				// Outside select mode text rows get clickable links; because this runs on every
				// bind, leaving select mode restores links at the next redraw.
				LinkHelper.linkifyUrls(holder.nameView, context);
			}
			else if(o.getMsgType() == 0 && selectMode)
			{
				// 选择模式下链接不接管点击（autoLink已装上LinkMovementMethod），点击即选择
				holder.nameView.setMovementMethod(null);
				holder.nameView.setOnClickListener(holder.onItemClickListener);
			}

		}
		
		return convertView;
	}
	
	/**
	 * 重新发送当前消息.
	 * 
	 * @param o   每个item封装的消息内容
	 */
	protected abstract void resendMessage(Message o);
	
	/**
	 * 重发消息的对话框listener。
	 */
	@SuppressWarnings("rawtypes")
	private class ResendClickListener implements View.OnClickListener
	{
		private int position = 0;
		
		public void setPosition(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			// Position is the one stored at the last bind; getItem returning null is only logged.
			final Message entity = (Message) getItem(this.position);
			if (entity != null) 
			{
				// Incoming messages are never resent; the tap is ignored for them.
				if (entity.isOutgoing()) 
				{
					new CustomAlertDialog.AlertDialogBuilder(context)
						.setTitle(context.getResources().getString(R.string.chat_resend_prompt_title))
						.setMessage(context.getResources().getString(R.string.chat_resend_prompt_msg))
							.setPositiveButton(
								context.getResources().getString(R.string.general_ok), (dialog, id) ->
									confirmResend(entity, dialog, id))
							.setNegativeButton(
								context.getResources().getString(R.string.general_cancel),
									null)
							.show();
				}
			} 
			else
			{
				Log.w(TAG, "entity是null，消息重发不能继续哦。");
			}
		}
		
		private void confirmResend(Message entity, DialogInterface dialog, int which) {
			// 重发消息的真正实现
			resendMessage(entity);
		}
		
	}
	
	@Override
	public int getViewTypeCount() {
		// Must be at least the number of distinct values getItemViewType can return, or ListView
		// recycling fails.
		return ChatTypeManager.getInstance().getItemCount();
	}

	/**
	 * 更新item各显总ui中的消息发送成功与发送失败图标ui的显示.
	 *
	 * @param o        item要显示的消息内容
	 * @param resendBt item显示发送状态的图标ui
	 */
	protected void updateSendStatus(Message o, ImageView resendBt) {
		if (o.isOutgoing()) 
		{
			// 2：发送失败
			if (o.getSendStatus() == 2) 
			{
				// Status 2 shows the error icon, which is also the tap target for resending
				// through ResendClickListener.
				resendBt.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
				resendBt.setVisibility(View.VISIBLE);
			} 
			// 1：发送成功
			else if (o.getSendStatus() == 1) 
			{
				resendBt.setImageDrawable(null);
				resendBt.setVisibility(View.GONE);
			}
			else
			{
				// Any status other than 1 and 2 counts as still sending and shows the loading
				// drawable.
				resendBt.setImageResource(R.drawable.common_loading_small1);
				resendBt.setVisibility(View.VISIBLE);
			}
			
			// Only an animated drawable is started; for the plain error icon or the cleared
			// drawable the check fails and nothing runs.
			if (resendBt.getDrawable() != null 
					&& resendBt.getDrawable() instanceof AnimationDrawable) {
				AnimationDrawable animationDrawable = (AnimationDrawable) resendBt.getDrawable();
				animationDrawable.start();
			}
		}
	}

	/**
	 * 更新item中（收到的语音消息）下载进度条的显示.
	 *
	 * @param o          要显示与填充的消息内容体
	 * @param statusView 显示下载进度的ProgressBar ui
	 */
	protected void updateDownloadProgress(Message o, ProgressBar statusView) {
		// Only incoming voice messages show a download bar; for all others the bar is left as it
		// is.
		if (!o.isOutgoing() && o.getMsgType() == 2) {
			switch (o.getDownloadStatus().getStatus()) {
				case 0:
				case 2:
				case 3:
					// Statuses 0, 2 and 3 hide the bar; a value outside 0 to 3 leaves its
					// visibility from the previous bind.
					statusView.setVisibility(View.GONE);
					break;
				// 1：下载中
				case 1:
					statusView.setVisibility(View.VISIBLE);
					statusView.setProgress(o.getDownloadStatus().getProgress());
					break;
			}
		}
	}
	
	/**
	 * 更新item各显总ui中的显示头像的ui的显示.
	 *
	 * @param o 要显示与填充的消息内容体
	 * @param thumbIv 显示头像的ui
	 */
	protected void loadAvatar(Message o, ImageView thumbIv) {
		if(thumbIv == null)
		{
			return;
		}

		// 取消该ImageView上未完成的图片加载
		Glide.with(this.context).clear(thumbIv);

		// 设置默认头像ui（后面可能需要重新加载）
		thumbIv.setImageResource(R.drawable.default_avatar_for_chattingui_40_3x);

		String fromUid = o.getSenderId();
		String userAvatarFileName = null;
		boolean needDownload = false;
		// 如果是自己，直接从自己资料中取头像
		if(o.isOutgoing())
		{
			RosterElementEntity loginedUserInfo = MyApplication.getInstance().getImManager().getLocalUserInfo();
			if(loginedUserInfo != null)
			{
				userAvatarFileName = loginedUserInfo.getUserAvatarFileName();
			}
		}
		// 不是自己，先从本地好友列表中查找
		else
		{
			// A sender found in the cached roster uses its avatar name and needs no download;
			// otherwise the name comes from the alarms provider and the loader is told it may have
			// to download.
			RosterElementEntity friendInfo = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(fromUid);
			if(friendInfo != null)
			{
				userAvatarFileName = friendInfo.getUserAvatarFileName();
			}
			else
			{
				userAvatarFileName = MyApplication.getInstance().getImManager().getAlarmsProvider().getAvatarFileName(8, fromUid);
				needDownload = true;
			}
		}
		// The 20 is passed through unchanged to AvatarLoader, and the same default drawable is
		// given as the fallback.
		AvatarLoader.loadAvatarWithContext(context, fromUid, userAvatarFileName, thumbIv, 20, R.drawable.default_avatar_for_chattingui_40_3x, needDownload, false);
	}

	/**
	 * 更新item（语音消息）中文本ui框显示左/右的播放按钮.
	 *
	 * @param o 封装的消息对象
	 * @param imageView 语音消息中的"播放按钮"图标
	 */
	protected void loadVoiceIcon(Message o, ImageView imageView) {
		boolean isOutComingMsg = o.isOutgoing();

		// 如果是语音消息，则显示语音按钮及相关ui内容
		if (o.getMsgType() == 2) 
		{
			// 检查当前播放语音的消息ID是否为本ChattingItem
			if (voicePlayer.isCurrentMessage(o)) // 是正在播放的消息
			{
				// 本地放的消息预计放音动画的资源ID
				int res = isOutComingMsg ? R.drawable.chatting_voice_playing_anim_r : R.drawable.chatting_voice_playing_anim_l;
				if (res != 0) 
				{
					// 播放语音的效果ui（播放中的动画ui）
					imageView.setImageResource(res);
					// 放音动画（开启帧动画）
                    ((AnimationDrawable) imageView.getDrawable()).start();
				}
			}
			else // 非正在播放的消息——该消息理应显示其正常样子（即正常显示“播放按钮”图标就行）
			{
				int resId = isOutComingMsg ? R.drawable.chatting_voice_normal_r : R.drawable.chatting_voice_normal_l;
				imageView.setImageResource(resId);
			}
		}
	}
	
	@Override
	public void notifyDataSetChanged() 
	{
        super.notifyDataSetChanged();
	}
	
	/**
	 * 滚动到底部.
	 */
	public void scrollToBottom() {
		// Selects the last row, index count - 1.
		listView.setSelection(listView.getCount() - 1);
	}

	/**
	 * 头像点击时（查看的你自已或对方的个入信息用）的事件监听器.
	 */
	private class AvatarClickListener implements View.OnClickListener 
	{
		private int position = 0;
		
		public void setPosition(int position) {
			this.position = position+0;
		}
		
		@Override
		public void onClick(View v) {
			// In record mode the avatar is inert, even in select mode.
			if(msgRecordMode)
			{
				return;
			}
			final Message entity = (Message) getItem(this.position);
			if(selectMode)
			{
				// In select mode a tap toggles selection only for forwardable messages and always
				// stops there, so no profile opens.
				if(entity.isForwardEnabled())
				{
					entity.setSelected(!entity.isSelected());
					notifyDataSetChanged();
				}
				return;
			}
			if(entity.isOutgoing())
			{
				// 查看你自已的个人信息
				Intent intent = new Intent(context, UserActivity.class);
				context.startActivity(intent);
			}
			else
			{
				// 查看对方的个人信息
				UserSearchTask.openUserProfile((Activity)context, entity.getSenderId(), null);
			}
		}
	}
	
	/**
	 * 消息内容（或“引用类消息”中被引用的消息内容）的点击监听器：按消息类型打开对应的查看界面.
	 */
	private class QuoteClickListener implements View.OnClickListener 
	{
		private int position = 0;
		private boolean isQuote = false;
		/**
		 * Set from the constructor's second argument; it only takes effect for image downloads and
		 * voice playback.
		 */
		private boolean thumbnail = true;
		
		public QuoteClickListener(boolean isQuote, boolean thumbnail) {
			this.isQuote = isQuote;
			this.thumbnail = thumbnail;
		}
		
		public void setPosition(int position) {
			this.position = position+0;
		}

		@Override
		public void onClick(View v) 
		{
			final Message entity = (Message) getItem(this.position);
			
			// Select mode takes every tap, so nothing opens while selecting.
			if(selectMode)
			{
				if(entity.isForwardEnabled())
				{
					entity.setSelected(!entity.isSelected());
					notifyDataSetChanged();
				}
				return;
			}
			
			// 1：被引用的原消息已被撤回
			if(isQuote && entity.getQuote_status() == 1)
			{
				WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt), "原消息已被撤回，无法查看！");
				return;
			}
			
			// A tap on a quote acts on the quoted type and content; a tap on the body acts on the
			// message's own type and text.
			int qt = isQuote?entity.getQuote_type():entity.getMsgType();
			
			// 图片消息
			if(qt == 1)
			{
				String fileName = isQuote?entity.getQuote_content():entity.getText();
				if(fileName != null)
				{
					File bigFile = new File(FileDirUtils.getImageDir()+fileName);
					// A local file, found by its name under the image dir, is opened directly;
					// otherwise the viewer gets a download URL and a download folder.
					if(bigFile.exists())
					{
						// 0：本地文件
						Intent intent = ImageViewSlideActivity.createIntent(context, 0, bigFile.getAbsolutePath(), null, chatType, chatId, entity, -1, -1);
						context.startActivity(intent);
					}
					else
					{
						String srcPath = FileDirUtils.getImageDownloadUrl(context, fileName, this.thumbnail);
						String imgFolder = FileDirUtils.getImageDownloadDir();
						// 2：远程文件
						Intent intent = ImageViewSlideActivity.createIntent(context, 2, srcPath, imgFolder, chatType, chatId, entity, -1, -1);
						context.startActivity(intent);
					}
				}
			}
			// 语音消息
			else if(qt == 2)
			{
				Message entity2 = null;
				if(isQuote)
				{
					// The quoted voice is looked up by its fingerprint in the one-to-one store for
					// chat types 0 and 1 and in the group store for type 2; any other chat type
					// leaves entity2 null and shows the alert.
					if(chatType == 0 || chatType == 1)
					{
						entity2 = MyApplication.getInstance().getImManager().getMessagesProvider().getMessageByFingerprint(chatId, entity.getQuote_fp());
					}
					else if(chatType == 2)
					{
						entity2 = MyApplication.getInstance().getImManager().getGroupsMessagesProvider().findMessageByFingerprint(chatId, entity.getQuote_fp());
					}
					
					if(entity2 == null)
					{
						WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt), "原语音消息内容已不存在（可能被删除），无法查看！");
						return;
					}
				}
				
				// Tapping the message that is playing stops it; tapping another switches the
				// player to it and starts it.
				if(voicePlayer.isCurrentMessage(isQuote?entity2:entity))
				{
					voicePlayer.release();
				}
				else
				{
					voicePlayer.updateMessageView(isQuote?entity2:entity, true);
					
					// 开始下载fileName并播放之
					boolean result = voicePlayer.playVoice(isQuote?entity2:entity, thumbnail);
					// When playVoice returns false the player is released so no message stays
					// marked as playing.
					if(!result)
					{
						voicePlayer.release();
					}
				}
			}
			// 文件消息
			else if(qt == 5)
			{
				FileMeta fm = isQuote?(FileMeta)entity.getQuoteContentObject():(FileMeta)entity.getTextObject();
				if(fm != null)
				{
					String _fileName = null;
					try
					{
						_fileName = fm.getFileName();
						final String fileName = _fileName;
						String md5 = fm.getFileMd5();
						long fileLength = fm.getFileLength();
						
						String fp = fm.getFilePath();
						// With no stored path the file is assumed to be in the default file store
						// under its file name; the viewer then gets only the parent directory.
						if(StringUtils.isEmpty(fp, true))
						{
							fp = FilePaths.getFileStoreDirWithSeparator()+fm.getFileName();
						}

						Log.w(TAG, "getQuote_content="+entity.getQuote_content()+", filePath="+fp);
						// getParentFile() returns null for a path with no directory part; the
						// resulting exception, like any other here, is only logged.
						String storeDir = new File(fp).getParentFile().getAbsolutePath();

						Intent intent = IntentFactory.newBigFileViewerIntent(context, fileName, storeDir, md5, fileLength, true);
						context.startActivity(intent);
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
					}
				}
			}
			// 聊天消息中的小视频文件
			else if(qt == 6)
			{
				FileMeta fm = isQuote?(FileMeta)entity.getQuoteContentObject():(FileMeta)entity.getTextObject();
				if(fm != null)
				{
					try
					{
						String fileName = fm.getFileName();
						String md5 = fm.getFileMd5();
						long fileLength = fm.getFileLength();
						String fp = fm.getFilePath();
						if(StringUtils.isEmpty(fp, true))
						{
							fp = StorageDirs.getVideoDirWithSeparator()+ fm.getFileName();
						}

						File file = new File(fp);
						String storeDir = file.getParentFile().getAbsolutePath();
						// The video plays directly only if the local file exists and its size
						// equals the recorded length; for example a 1024-byte video with 512 bytes
						// on disk is downloaded again first.
						if(file.exists() && file.length() == fileLength)
						{
							Log.d(TAG, "点击的视频文件："+fileName+"已经存在，直接播放之！");
							context.startActivity(IntentBuilder.createVideoPlayIntent(context, fp));
						}
						else
						{
							Log.d(TAG, "点击的视频文件："+fileName+"不存在或不完整，播放前可能需要下载哦。。。");
							Intent intent = IntentBuilder.createVideoDownloadIntent(context, StorageDirs.getVideoDownloadUrl(context, fileName, md5), storeDir);
							context.startActivity(intent);
						}
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
					}
				}
			}
			// 聊天消息中的名片信息
			else if(qt == 7)
			{
				ContactMeta cm = isQuote?(ContactMeta)entity.getQuoteContentObject():(ContactMeta)entity.getTextObject();
				if(cm != null)
				{
					// Type 0 is a person's card and opens their profile; any other type is treated
					// as a group card, and its uid is used as the group id.
					if(cm.getType() == 0)
					{
						// 查看用户详情（好友或非好友的陌生人）
						UserSearchTask.openUserProfile((Activity)context, cm.getUid(), null);
					}
					else
					{
						// 点击群名片后查看和加入此群
						String gid = cm.getUid();
						context.startActivity(IntentFactory.newJoinGroupIntent(context, gid, 1));
					}
				}
			}
			// 聊天消息中的位置信息（定位信息）
			else if(qt == 8)
			{
				LocationMeta lm = isQuote?(LocationMeta)entity.getQuoteContentObject():(LocationMeta)entity.getTextObject();
				if(lm != null)
					context.startActivity(IntentFactory.newViewLocationIntent(context, lm));
			}
			// 聊天消息中的语音/视频通话记录消息
			else if(qt == 9)
			{
				VoipRecordMeta vrm = isQuote?(VoipRecordMeta)entity.getQuoteContentObject():(VoipRecordMeta)entity.getTextObject();
				if(vrm != null)
				{
					// The base implementation only logs; subclasses override onVoipRecordClick to
					// act on call records.
					onVoipRecordClick(vrm);
				}
			}
			// 聊天记录消息
			else if(qt == 10002)
			{
				String jsonStr = isQuote?entity.getQuote_content():entity.getText();
				// A chat-record message keeps its records as JSON, which is parsed and handed to
				// MsgRecordActivity.
				MsgRecordBean bean = MsgRecordBean.Companion.fromJson(jsonStr);
				context.startActivity(MsgRecordActivity.createIntent(context, bean));
			}
			// 流程消息
			else if(qt == 10005) {
				String jsonStr = isQuote ? entity.getQuote_content() : entity.getText();
				BpmMsgBean item = BpmMsgBean.Companion.fromJson(jsonStr);
				// A null parse result is ignored, so a malformed payload does nothing on tap.
				if (item != null) {
					// The token goes only to the app's own servers, not to a link chosen by the sender.
					String link = item.getAppLink() + "&isPhone=1" + (UrlConfig.isOwnServer(item.getAppLink()) ? "&token=" + Acount.INSTANCE.getAccessToken() : "");
					context.startActivity(WebFragActivity.createIntent(context, link, item.getTitle()));
				}
			}
			// 分享链接消息
			else if(qt == 10004) {
				String jsonStr = isQuote ? entity.getQuote_content() : entity.getText();
				ShareLinkBean item = ShareLinkBean.Companion.fromJson(jsonStr);
				if (item != null) {
					// The shared page opens in the in-app web view with the link's own title.
					context.startActivity(WebFragActivity.createIntent(context, item.getWebUrl(), item.getTitle()));
				}
			}
			// 被引用的“文本或表情”消息
			else if(isQuote && 0 == qt)
			{
				// Only quoted text and emoji reach this branch; tapping an unquoted text body
				// falls through every branch and does nothing here.
				if(!StringUtils.isNullOrEmpty(entity.getQuote_content()))
				{
					// Emoji are built at 50 by 50 first, then mentions are highlighted, and the
					// result is shown in an alert.
					SpannableString m = AtSpanHelper.highlightMentionsOrEmpty(
							FaceSpanHelper.buildFaceSpannable(context, entity.getQuote_content(), 50, 50, 0));
					WidgetUtils.showAlert(context, "被引用的消息内容", m);
				}
			}
		}
	}

	/**
	 * item区域的checkbox或其他能触发item选择效果的点击监听器.
	 *
	 */
	private class SelectClickListener implements View.OnClickListener
	{
		private int position = 0;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			final Message entity = (Message) getItem(this.position);

			// Outside select mode this listener does nothing, so taps on the row body and checkbox
			// are ignored then.
			if(selectMode)
			{
				if(entity.isForwardEnabled())
				{
					entity.setSelected(!entity.isSelected());
					notifyDataSetChanged();
				}
				return;
			}
		}
	};

}
