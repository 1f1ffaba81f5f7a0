/*
 * Builds an invitation email for an address that is typed in or pre-filled from the intent, and
 * hands it to whichever app handles mailto links. The subject is fixed, and the body names the
 * sender by nickname and uid so the recipient can search for them. Empty input and the lack of a
 * mail app are reported as warnings instead of sending anything.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

import app.image.IntentFactory;
import util.StringUtils;

/**
 * 通过邮件邀请好友使用本应用（可预填对方邮件地址），邮件由系统的邮件应用发出。
 */
public class InviteFriendActivity extends ActivityRoot
{
	private EditText mailEdit = null;
	private Button sendButton = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = WidgetUtils.dip2px(this, 20);
		content.setPadding(pad, pad, pad, pad);
		mailEdit = new EditText(this);
		mailEdit.setHint("对方的邮件地址");
		mailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		String mail = IntentFactory.readSendToMailExtra(getIntent());
		// The pre-filled address is optional; without it the field starts empty for typing.
		if (mail != null)
			mailEdit.setText(mail);
		sendButton = new Button(this);
		sendButton.setText("发送邀请");
		content.addView(mailEdit);
		content.addView(sendButton);
		setContentView(content);
		setTitle("邀请好友");
	}

	@Override
	protected void initListeners()
	{
		sendButton.setOnClickListener(v -> sendInvitation());
	}

	private void sendInvitation()
	{
		String mail = mailEdit.getText().toString().trim();
		// The text is trimmed before the check, so whitespace alone counts as empty.
		if (StringUtils.isEmpty(mail, true))
		{
			WidgetUtils.showToast(this, "请输入对方的邮件地址！", WidgetUtils.ToastType.WARN);
			return;
		}
		RosterElementEntity me = MyApplication.getInstance().getImManager().getLocalUserInfo();
		// With no local user, the body simply leaves out the sender part.
		String from = me == null ? "" : me.getNickname() + "（ID：" + me.getUser_uid() + "）";
		// ACTION_SENDTO with a mailto Uri limits the handlers to email apps and sets the
		// recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
		intent.putExtra(Intent.EXTRA_SUBJECT, "邀请你一起使用移动办公聊天");
		intent.putExtra(Intent.EXTRA_TEXT, "你好！" + from + "邀请你一起使用移动办公聊天，安装后可以搜索我的ID加我为好友。");
		try
		{
			// startActivity throws ActivityNotFoundException when no app handles mailto, and the
			// catch below reports it.
			startActivity(intent);
		}
		catch (Exception e)
		{
			WidgetUtils.showToast(this, "没有可用的邮件应用！", WidgetUtils.ToastType.WARN);
		}
	}
}
