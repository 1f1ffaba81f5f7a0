/*
 * Builds and at once shows a dialog that confirms sending or forwarding to one chosen target, and
 * can send a quoted text to that target. The constructor inflates the confirm form and fills it
 * in. It wires the two buttons to private handlers, which call the abstract hooks a subclass
 * supplies. Send passes the typed note to sendMessage and then calls clearInput; cancel calls
 * onCancel. Separately, createObserver yields an Observer whose update calls openTarget, which
 * picks one of three senders from the source chat type.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.widget.alert.AlertDialogs;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.R;

import face.FaceSpanHelper;

import app.chat2.MessageSender;


import chat.message.send.ChatSender;

import util.StringUtils;

import java.util.Observable;
import java.util.Observer;

public abstract class TargetConfirmDialog
{
	/**
	 * 转发/发送前确认的对话框及逻辑.
	 * 
	 * @param activity
	 * @param title 标题.<b>大多数情况下可以为null</b>
	 * @param toName
	 * @param toId
	 * @param contactNickName
	 * @param hideSayEditText 是否隐藏附言输入框
	 */
	public TargetConfirmDialog(final Activity activity
			, String title
			, String toName
			, String toId
			, String contactNickName
			, boolean hideSayEditText)
	{   
		// With a null root, inflate returns the form unattached; if the activity already holds a
		// view with this id, the form is attached to it and that root is returned, so the lookups
		// below search from there.
		final View textEntryView = activity.getLayoutInflater().inflate(
							R.layout.target_choose_confirm_form
						    , (ViewGroup) activity.findViewById(R.id.target_choose_confirm_form_LL));
		   
		TextView titleView = (TextView) textEntryView.findViewById(R.id.target_choose_confirm_form_titleView);
		ImageView toImageView = (ImageView) textEntryView.findViewById(R.id.target_choose_confirm_form_toImageView);
		TextView toNameView = (TextView) textEntryView.findViewById(R.id.target_choose_confirm_form_toNameView);
		TextView toIdView = (TextView) textEntryView.findViewById(R.id.target_choose_confirm_form_toIdView);
		TextView contactNickNameView = (TextView) textEntryView.findViewById(R.id.target_choose_confirm_form_contactNickNameView);
		final EditText toSayEditText = (EditText) textEntryView.findViewById(R.id.target_choose_confirm_form_toSayEdit);
		
		// Only the note input is hidden; the send and cancel handlers still receive the EditText,
		// not null.
		if(hideSayEditText)
			toSayEditText.setVisibility(View.GONE);
		
		if(title != null)
			titleView.setText(title);
		
		// loadAvatar runs inside this constructor, before a subclass's field initializers and
		// constructor body, so an override must not rely on the subclass's own fields, which still
		// hold their defaults here.
		loadAvatar(toImageView);
		toNameView.setText(toName);
		// For a world-chat id a fixed label replaces the id; any other value is shown after the
		// "ID: " prefix.
		toIdView.setText("ID: "+(GroupEntity.isWorldChat(toId)? "世界频道无ID":toId));
		contactNickNameView.setText(FaceSpanHelper.buildFaceSpannable(activity, contactNickName, 50, 50, 0));
		
		DialogInterface.OnClickListener sendTextDialogClickListener = new DialogInterface.OnClickListener()
        {   
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	// The note text is read at click time, so sendMessage receives whatever was typed
            	// up to the tap.
            	onSendClick(toSayEditText, dialog, whichButton);
            }
        };
        DialogInterface.OnClickListener cancelTextDialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	onCancelClick(toSayEditText, dialog, whichButton);
            }
        };
		AlertDialogs.AlertDialogBuilder textEntryDialogBuilder = new AlertDialogs.AlertDialogBuilder(activity);
		Dialog textEntryDialog = textEntryDialogBuilder
	         .setIcon(null)
	         .setView(textEntryView)
	         .setPositiveButton("发送", sendTextDialogClickListener)
	         .setNegativeButton(activity.getResources().getString(R.string.general_cancel), cancelTextDialogClickListener).show();
		textEntryDialog.setCanceledOnTouchOutside(false);// 点击dialog容器之外的背景时，dialog不关闭
	}

	private void onSendClick(final EditText toSayEditText
			, DialogInterface dialog
			, int whichButton)
	{
		sendMessage(toSayEditText.getText().toString());
		clearInput(toSayEditText);
	}
	
    private void onCancelClick(final EditText toSayEditText
    		, DialogInterface dialog
    		, int whichButton)
    {
    	onCancel(toSayEditText);
    }
	

    /**
     * Both observable and data are ignored: every notification calls openTarget with the values
     * captured here, so two notifications send twice.
     */
    protected Observer createObserver(final Activity activity
    		, final int fromChatType, final String fromId, final String fromName
    		, final String toId)
	{
		return new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				openTarget(activity, fromChatType, fromId, fromName, toId);
			}
		};
	}
	
	/**
	 * 按聊天类型处理选定的目标.
	 * 
	 * @param activity
	 */
	protected void openTarget(Activity activity
			, int fromChatType, String fromId, String fromName, String toId)
	{
		// Nothing is sent when StringUtils.isEmpty(toId, true) holds; otherwise fromChatType 0, 1
		// and 2 each go to a different sender class, any other value does nothing, and only type 1
		// also passes fromName.
		if(!StringUtils.isEmpty(toId, true))
		{
			// 好友聊天
			if(fromChatType == 0)
			{
				MessageSender.sendQuotedText(activity
						, fromId
						, toId
						, null
						, null);
			}
			// 陌生人聊天
			else if(fromChatType == 1)
			{
				ChatSender.sendQuotedText(activity
						, fromId
						, fromName
						, toId
						, null
						, null);
			}
			// 群聊
			else if(fromChatType == 2)
			{
				app.messaging.MessageSender.sendQuotedText(activity
						, fromId
						, toId
						, null
						, null
						, null);
			}
		}
	}
	
	/**
	 * 加载目标头像.
	 * 
	 * @param toImageView
	 */
	abstract protected void loadAvatar(ImageView toImageView);
	
	abstract protected void clearInput(final EditText toSayEditText);
	
	abstract protected void sendMessage(String toSayText);
	
	abstract protected void onCancel(final EditText toSayEditText);
}
