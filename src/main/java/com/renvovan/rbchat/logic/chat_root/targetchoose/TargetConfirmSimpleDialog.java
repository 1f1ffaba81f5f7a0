/*
 * Shows a lighter confirmation dialog that reuses the same confirm form but reveals only the
 * title, a "to" line and a content text, with no avatar row and no note input. As in the full
 * dialog, the constructor builds and shows it. Send runs the sendMessage hook and then clearInput,
 * and cancel runs onCancel.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eva.android.widget.alert.AlertDialogs;
import com.renvovan.rbchat.R;

/**
 * 转发/发送前确认的简版对话框及逻辑.
 * 与 {@link TargetConfirmDialog} 的区别，此类不带头像、id，也不带附言输入框
 * 
 */
public abstract class TargetConfirmSimpleDialog {
	/**
	 * 转发/发送前确认的对话框及逻辑.
	 * 
	 * @param activity
	 * @param title 标题.<b>大多数情况下可以为null</b>
	 * @param toName
	 * @param content
	 */
	public TargetConfirmSimpleDialog(final Activity activity
			, String title
			, String toName
			, String content)
	{   
		final View textEntryView = activity.getLayoutInflater().inflate(
							R.layout.target_choose_confirm_form
						    , (ViewGroup) activity.findViewById(R.id.target_choose_confirm_form_LL));

		TextView titleView = (TextView) textEntryView.findViewById(R.id.target_choose_confirm_form_titleView);
		// tv_to is made visible while the ll_to row is hidden, so the name shows through tv_to and
		// everything inside ll_to stays out of view.
		TextView toNameView = (TextView) textEntryView.findViewById(R.id.tv_to);
		toNameView.setVisibility(View.VISIBLE);
		LinearLayout toLl = (LinearLayout) textEntryView.findViewById(R.id.ll_to);
		toLl.setVisibility(View.GONE);
		final EditText toSayEditText = (EditText) textEntryView.findViewById(R.id.target_choose_confirm_form_toSayEdit);
		// With the note input gone, sendMessage takes no text, yet the hidden EditText is still
		// passed to clearInput and onCancel.
		toSayEditText.setVisibility(View.GONE);
		TextView contactNickNameView = (TextView) textEntryView.findViewById(R.id.target_choose_confirm_form_contactNickNameView);
		
		if(title != null)
			titleView.setText(title);
		
		toNameView.setText(toName);
		// content is set as plain text here, while the full dialog passes the nickname through
		// FaceSpanHelper first.
		contactNickNameView.setText(content);
		
		DialogInterface.OnClickListener sendTextDialogClickListener = new DialogInterface.OnClickListener()
        {   
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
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
		// sendMessage runs before clearInput, both on each tap of the send button.
		sendMessage();
		clearInput(toSayEditText);
	}
	
	private void onCancelClick(final EditText toSayEditText
			, DialogInterface dialog
			, int whichButton)
	{
		onCancel(toSayEditText);
	}
	

	abstract protected void clearInput(final EditText toSayEditText);
	
	abstract protected void sendMessage();
	
	abstract protected void onCancel(final EditText toSayEditText);
}
