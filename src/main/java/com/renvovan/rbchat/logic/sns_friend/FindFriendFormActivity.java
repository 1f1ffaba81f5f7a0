/*
 * Shows a find-friend form with two modes chosen by radio buttons: a random search filtered by
 * online status and gender, or an exact lookup by login name. Checking a mode radio shows that
 * mode's layout and hides the other. onSearchClick reads the checked mode and either opens the
 * result screen with encoded filters or runs a UserSearchTask. The data-loading hooks are empty,
 * and setLoadDataOnCreate(false) keeps the form from querying at start.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.more.UserActivity;

import tasks.UserSearchTask;

import appinfo.AppInfo;

import app.image.IntentFactory;

import util.StringUtils;

/**
 * 查找（加）好友的表单界面.
 */
public class FindFriendFormActivity extends DataLoadableActivity
{
	private ViewGroup randomSearchLayout = null;
	private ViewGroup strictSearchLayout = null;
	
	private RadioButton randomSearchRadio = null;
	private RadioButton strictSearchRadio = null;
	
	private RadioButton onlineAllRadio = null;
	private RadioButton onlineRadio = null;
	private RadioButton offlineRadio = null;
	
	private RadioButton genderAllRadio = null;
	private RadioButton maleRadio = null;
	private RadioButton femaleRadio = null;
	
	private EditText uidEdit = null;

	private Button searchBtn = null;

 	/**
 	 * Radio buttons also fire when they become unchecked, so only the checked event swaps the
 	 * layouts.
 	 */
 	private void onRandomSearchChecked(CompoundButton buttonView, boolean isChecked) {
 		if(isChecked)
		{
			randomSearchLayout.setVisibility(View.VISIBLE);
			strictSearchLayout.setVisibility(View.GONE);
			
			AppInfo.hideSoftInput(self(), uidEdit);
		}
 	}
 	
 	private void onStrictSearchChecked(CompoundButton buttonView, boolean isChecked) {
		if(isChecked)
		{
			randomSearchLayout.setVisibility(View.GONE);
			strictSearchLayout.setVisibility(View.VISIBLE);
			
			// Focus goes to the uid field so the user can type at once; the random mode hides the
			// soft keyboard instead.
			uidEdit.requestFocus();
		}
 	}
 	
 	private void onSearchClick(View view) {

		// If neither mode radio is checked, the click does nothing.
		if(randomSearchRadio.isChecked())
		{
			// Each filter becomes a string code. With the online radio checked this gives "1",
			// with offline "0", and with all "-1". Gender works the same way: male "1", female
			// "0", all "-1".
			String onlineParam = onlineAllRadio.isChecked()?"-1":(onlineRadio.isChecked()?"1":"0");
			String genderParam = genderAllRadio.isChecked()?"-1":(maleRadio.isChecked()?"1":"0");
			this.startActivity(IntentFactory.newFindFriendResultIntent(this, onlineParam, genderParam));
		}
		else if(strictSearchRadio.isChecked())
		{
			// Trimming makes whitespace-only input count as empty and trigger the field error.
			String loginNameString = String.valueOf(uidEdit.getText()).trim();
			if(StringUtils.isEmpty(loginNameString))
			{
				uidEdit.setError(this.str(R.string.sns_find_firend_form_check_text_empty));
				return;
			}
			else
			{
				boolean isMail = AppInfo.isEmail(loginNameString);
				
				// Looking up one's own login name opens the current user's own screen with request
				// code 1 instead of searching.
				if(MyApplication.getInstance().getImManager().isCurrentUser(loginNameString))
				{
					Intent intent = new Intent(self(), UserActivity.class);
					self().startActivityForResult(intent, 1);
				}
				else
				{
					new UserSearchTask(this).startTask(isMail, isMail?loginNameString:"", isMail?"":loginNameString);
				}
			}
		}
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object d)
	{

	}

	@Override
	protected void bindListeners()
	{
		this.randomSearchRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			onRandomSearchChecked(buttonView, isChecked);
		});

		this.strictSearchRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			onStrictSearchChecked(buttonView, isChecked);
		});

		this.searchBtn.setOnClickListener((view) -> {
			onSearchClick(view);
		});
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.titleBarResId = R.id.sns_add_friend_form_random_titleBar;
		this.setContentView(R.layout.sns_find_friend_form_all_v9);
		
		this.randomSearchLayout = (ViewGroup)this.findViewById(R.id.sns_add_friend_form_random_search_LL);
		this.strictSearchLayout = (ViewGroup)this.findViewById(R.id.sns_add_friend_form_strict_search_LL);
		this.randomSearchRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_radio);
		this.strictSearchRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_strict_search_radio);
		this.onlineAllRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_isonline_all_radio);
		this.onlineRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_online_radio);
		this.offlineRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_offline_radio);
		this.genderAllRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_gender_all_radio);
		this.maleRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_male_radio);
		this.femaleRadio = (RadioButton)this.findViewById(R.id.sns_add_friend_form_random_search_female_radio);
		
		this.uidEdit = (EditText)this.findViewById(R.id.sns_add_friend_form_strict_uidEdit);
		
		this.searchBtn = (Button)this.findViewById(R.id.sns_add_friend_form_search_btn);
		
		

		this.setTitle(R.string.sns_find_firend_form_title);
		// Turns off the initial load, because queryData returns null and this form only sends
		// requests through its buttons.
		this.setLoadDataOnCreate(false);
	}

}
