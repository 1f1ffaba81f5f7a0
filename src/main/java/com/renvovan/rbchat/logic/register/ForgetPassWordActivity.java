/*
 * Lets a user request a password reset by email. The next button checks the trimmed address: first
 * that it is not empty, then that it passes AppInfo.isValidEmail, marking the field on failure. If
 * both pass, it starts ResetPasswordTask, which sends the address through HttpRestHelper in the
 * background. When the task finishes, a tip dialog appears and its OK button closes the screen;
 * queryData and refreshToView are empty because this screen loads nothing.
 */
package com.renvovan.rbchat.logic.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.ProgressTask;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import appinfo.AppInfo;

/**
 * 找回密码界面。
 *
 */
public class ForgetPassWordActivity extends DataLoadableActivity{

	private EditText emailEdit = null;
	private Button nextButton = null;
	
	@Override
	protected void initViews(Bundle b) {
		// The title bar id is set before super.initViews runs at the end of this method.
		titleBarResId = R.id.forget_password_title_bar;
		
		this.setContentView(R.layout.forget_password);
		
		emailEdit = (EditText)findViewById(R.id.forget_password_edit_text);
		nextButton = (Button)findViewById(R.id.forget_password_next_btn);
		
		// 设置标题栏
		this.setTitle(R.string.forget_password_title);

		super.initViews(b);
	}

	@Override
	protected void initListeners() {
		nextButton.setOnClickListener(new View.OnClickListener()
		{
		     @Override
		     public void onClick(View view)
		     {
		    	// The empty check comes first, so a blank field shows the "enter address" message
		    	// rather than the "invalid address" one.
		    	if(String.valueOf(emailEdit.getText()).trim().length() <= 0)
					emailEdit.setError(getResString(R.string.forget_password_mail_address));
		    	else if(!AppInfo.isValidEmail(String.valueOf(emailEdit.getText()).trim()))
		    		emailEdit.setError(getResString(R.string.forget_password_mail_address_invalid));
		    	else
		    	{
		    		new ResetPasswordTask().execute(new String[0]);
		    	}
		     }
        });
	}

	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	@Override
	protected void refreshToView(Object rc) {
		
	}
	
	private class ResetPasswordTask extends ProgressTask
	{		
		public ResetPasswordTask(){
			super(ForgetPassWordActivity.this, ForgetPassWordActivity.this.getResString(R.string.general_send));
		}

		@Override
		protected Object doInBackground(Object[] parameters)
		{
			return requestPasswordReset((String[])parameters);
		}
		
		protected DataFromServer requestPasswordReset(String... params)
		{
			// The address is read and trimmed again when the task runs, not taken from the click.
			return HttpRestHelper.requestPasswordReset(String.valueOf(emailEdit.getText()).trim());
		}

		@Override
		protected void onResult(Object returnValue)
		{
			new AlertDialogs.AlertDialogBuilder(ForgetPassWordActivity.this)
			.setTitle(R.string.general_tip)
			.setMessage(R.string.forget_password_send_request_message)
			.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener()
			{
				@Override
                public void onClick(DialogInterface arg0, int arg1)
                {
					// OK on the confirmation closes the screen and returns to the previous one.
					ForgetPassWordActivity.this.finish();
                }
			}).show();
		}
	}
}
