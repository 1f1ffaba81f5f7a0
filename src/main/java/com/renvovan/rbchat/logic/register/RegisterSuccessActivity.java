/*
 * Shows the new account's uid and email, taken from a UserRegisterDTO read from the launching
 * intent. The go button returns a login intent built from that uid and password as RESULT_OK, then
 * closes. RegisterActivity forwards that intent to its own caller.
 */
package com.renvovan.rbchat.logic.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rbchat.R;

import app.image.IntentFactory;
import app.image2.WindowFlags;

/**
 * 恭喜你注册成功。
 * 
 *
 */
public class RegisterSuccessActivity extends ActivityRoot {
	private TextView uidText = null;
	private TextView emailText = null;
	private Button goButton = null;

	private UserRegisterDTO registerDto = null;

	private void onGoClick(View view) {
		// The returned data carries the uid and the plain password the user typed, so the caller
		// can log in without asking again.
		Intent data = IntentFactory.newLoginIntent(this, registerDto.getUser_uid(), registerDto.getUser_psw());
		setResult(Activity.RESULT_OK, data);

		finish();
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		// 本activity采用半透明状态栏的风格
		WindowFlags.setTranslucentStatusBar(this, true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initDataFromIntent() {
		registerDto = IntentFactory.readRegisterDtoExtra(getIntent());
	}

	@Override
	protected void initListeners() {
		goButton.setOnClickListener(view -> onGoClick(view));
	}

	@Override
	protected void initViews(Bundle b) {
		this.setContentView(R.layout.register_success);
		
		uidText = findViewById(R.id.register_sucess_uid_text);
		emailText = findViewById(R.id.register_sucess_email_text);
		
		// With no dto in the intent, both labels keep the text from the layout.
		if(registerDto != null) {
			uidText.setText(registerDto.getUser_uid());
			emailText.setText(registerDto.getUser_mail());
		}
		
		goButton = findViewById(R.id.register_success_go_btn);
	}
}
