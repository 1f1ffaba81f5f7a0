/*
 * Collects registration details, validates them, submits them, and hands off to a success screen.
 * checkForm checks the fields in a fixed order and stops at the first failure, marking that field
 * with setError. RegisterTask disables the submit button, builds a UserRegisterDTO with
 * buildUserDto, sends it through HttpRestHelper.registerUser and parses the reply into a uid. An
 * empty uid or "0" shows an error dialog. Any other uid is stored in the dto, and the success
 * screen is started with request code 3; when it returns OK, onActivityResult passes its data up
 * and finishes.
 */
package com.renvovan.rbchat.logic.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.ProgressDialogTask;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import appinfo.AppInfo;
import app.image.IntentFactory;
import app.image.LocaleUtil;
import util.StringUtils;

/**
 * 注册界面。
 * 
 *
 */
public class RegisterActivity extends DataLoadableActivity
{	
	private TextView nickNameEdit = null;
	private TextView emailEdit = null;
	private TextView passwordEdit = null;
	private TextView confirmPasswordEdit = null;
	private RadioButton manRadio = null;
	private RadioButton womanRadio = null;
	private CheckBox agreeCheck = null;
	private TextView clauseText = null;
	private Button submitButton = null;

	@Override
	protected void initViews(Bundle b)
	{
		titleBarResId = R.id.register_form_titleBar;
		
		this.setContentView(R.layout.register_form);
		
		this.setTitle(R.string.register_form_title);
		
		// Nothing is loaded on create; queryData returns null.
		setLoadDataOnCreate(false);
		
		nickNameEdit = (TextView)findViewById(R.id.resigter_form_nicknameEdit);
		emailEdit = (TextView)findViewById(R.id.register_form_emailEdit);
		passwordEdit = (TextView)findViewById(R.id.register_form_passwordEdit);
		confirmPasswordEdit = (TextView)findViewById(R.id.register_form_conformPswEdit);
		manRadio = (RadioButton)findViewById(R.id.register_form_manCb);
		womanRadio = (RadioButton)findViewById(R.id.register_form_womanCb);
		agreeCheck = (CheckBox)findViewById(R.id.register_form_agreeLisenseCb);
		clauseText = (TextView)findViewById(R.id.register_form_to_clause);
		submitButton = (Button)findViewById(R.id.register_form_submitBtn);
	}

	@Override
	protected void initListeners() {
	    RegisterActivity ctx = this;
		clauseText.setOnClickListener(view -> ctx.onClauseClick(view));
		submitButton.setOnClickListener(view -> ctx.onSubmitClick(view));
	}
	
	private void onClauseClick(View view) {
	    LocaleUtil.isChinaLocale();
	    String url = "https://www.app-terms.example/soft/clause/terms_conditions.html";
        Intent data = IntentFactory.newCommonWebIntent(this, url, getResString(R.string.register_form_view_look_caluse_simple), true);
        startActivity(data);
    }
	
	private void onSubmitClick(View view) {
        checkForm();
    }
	
	private void checkForm()
	{
		// Each check returns early, so a blank nickname hides any email or password errors until
		// it is fixed.
		if(String.valueOf(nickNameEdit.getText()).trim().length() <= 0) {
		    nickNameEdit.setError(getResString(R.string.register_form_valid_nick_name));
            return;
		}
	    
		if(String.valueOf(emailEdit.getText()).trim().length() <= 0) {
            emailEdit.setError(getResString(R.string.register_form_valid_mail));
            return;
        }
        if(!AppInfo.isValidEmail(String.valueOf(emailEdit.getText()).trim())) {
            emailEdit.setError(getResString(R.string.general_invild));
            return;
        }

		// Emptiness is tested on the trimmed password, but the match below compares untrimmed
		// text: "abc " against "abc" fails as a mismatch.
		if(String.valueOf(passwordEdit.getText()).trim().length() <= 0) {
            passwordEdit.setError(getResString(R.string.register_form_valid_psw));
            return;
        }
        if(!String.valueOf(passwordEdit.getText())
                .equals(String.valueOf(confirmPasswordEdit.getText()))) {
            confirmPasswordEdit.setError(getResString(R.string.register_form_valid_psw_not_same));
            return;
        }

		if(!agreeCheck.isChecked()) {
            agreeCheck.setError(getResString(R.string.register_form_valid_agree_role));
            return;
        }
		
		// The empty array only satisfies the task signature; registerOnServer builds its data from
		// the fields.
		new RegisterTask().executeTask(new String[0]);
	}
	
	@Override
	protected DataFromServer queryData(String... params){
		return null;
	}

	@Override
	protected void refreshToView(Object rc){
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// 3 matches the startActivityForResult in onPostExecuteImpl; the success screen's login
		// data is passed to whoever opened registration.
		if(requestCode == 3 && resultCode == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * The email is lowercased but not trimmed, and the nickname is sent untrimmed; sex is "1" when
	 * the man radio is checked and "0" otherwise, including when neither radio is checked.
	 */
	public UserRegisterDTO buildUserDto()
	{
		UserRegisterDTO rd = new UserRegisterDTO();
		rd.setNickname(String.valueOf(nickNameEdit.getText()));
		rd.setUser_mail(String.valueOf(emailEdit.getText()).toLowerCase());
		rd.setUser_psw(String.valueOf(passwordEdit.getText()));
		rd.setUser_sex(manRadio.isChecked()?"1":"0");
		return rd;
	}

	protected class RegisterTask extends ProgressDialogTask
	{
		/**
		 * Kept so onPostExecuteImpl can add the returned uid to the data that was sent.
		 */
		private UserRegisterDTO dto = null;
		
		public RegisterTask(){
			super(RegisterActivity.this, RegisterActivity.this.getResString(R.string.general_submitting));
		}

		@Override
		protected void onPreExecuteImpl()
		{
			super.onPreExecuteImpl();
			// The button stays disabled until onRegisterResult, which blocks repeat submits while
			// the request is in flight.
			submitButton.setEnabled(false);
		}

		@Override
		protected Object doInBackgroundImpl(Object[] parameters)
		{
			return registerOnServer((String[])parameters);
		}

		@Override
		protected void handleResult(Object result)
		{
			onRegisterResult((DataFromServer)result);
		}
		
		/**
		 * 在服务端进行用户注册处理逻辑。
		 * <p>
		 * * 注意：这里只是处理用户在本地通过键盘录入注册信息、并做好基本的验证后，后续用户在服务的注册工作，
		 *   至于说如果用户此时并未本地输入注册信息而是从第三方信息开放平台（如：微信登陆或sns登陆等）进行
		 *   的用户注册时，相信大家已经知道去哪里写注册逻辑代码了吧？
		 * 
		 * @param params
		 * @return
		 */
		protected DataFromServer registerOnServer(String... params)
		{
			dto = buildUserDto();
			return HttpRestHelper.registerUser(dto);
		}
		
		protected void onRegisterResult(DataFromServer returnValue)
		{
			// The base result handling runs first; the button is then re-enabled whatever the
			// outcome.
			super.handleResult(returnValue);
			submitButton.setEnabled(true);
		}

		@Override
		protected void onPostExecuteImpl(Object returnValue)
		{
			String uid = null;
			
			{
				// A null return leaves uid null, which leads to the generic error dialog below.
				if(returnValue != null)
				{
					String uidTmp = (String)returnValue;
					uid = HttpRestHelper.parseUserId(uidTmp);
				}
			}
		
			if(StringUtils.isEmpty(uid))
			{
				//uid==null表示提交注册到服务器时，服务端返回的信息标识解析失败了
				new AlertDialogs.AlertDialogBuilder(RegisterActivity.this)
				.setTitle(R.string.general_error)
				.setMessage(R.string.register_form_error_message)
				.setNegativeButton(R.string.general_ok, null)
				.setPositiveButton(R.string.general_cancel, null).show();
			}
			else if(uid.equals("0"))
			{
				//uid=0表示提交注册的时服务端提示account已经存在了
				new AlertDialogs.AlertDialogBuilder(RegisterActivity.this)
				.setTitle(R.string.general_error)
				.setMessage(R.string.register_form_error_mail_exist)
				.setNegativeButton(R.string.general_ok, null)
				.setPositiveButton(R.string.general_cancel, null).show();
			}
			else
			{
				// The uid is stored in the dto so the success screen can show it and build the
				// login intent from it.
				dto.setUser_uid(uid);
				Intent intent = IntentFactory.newRegisterSuccessIntent(RegisterActivity.this, dto);
				RegisterActivity.this.startActivityForResult(intent, 3);
			}
		
		}
	}
}
