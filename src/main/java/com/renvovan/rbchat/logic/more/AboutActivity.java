/*
 * An About screen. initViews inflates the layout, finds the buttons and shows the version.
 * bindListeners then attaches a click handler to each button, so it depends on the fields
 * initViews filled. Every handler only starts another activity, either a web page through
 * openWebPage, the invite screen, or a system share chooser.
 */
package com.renvovan.rbchat.logic.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.common.pages.WebFragActivity;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rbchat.logic.sns_friend.InviteFriendActivity;

import app.image.IntentFactory;
import app.image.UrlConfig;

/**
 * 关于界面。
 */
public class AboutActivity extends ActivityRoot {
	private Button termsButton = null;
	private Button privacyButton = null;
	private Button websiteButton = null;
	private Button mailButton = null;

	private Button facebookButton = null;
	private Button twitterButton = null;
	private Button tumblrButton = null;
	private TextView versionView = null;

	/**
	 * Opens InviteFriendActivity, not a mail client.
	 */
	private void sendMail(View v) {
		startActivity(new Intent(this, InviteFriendActivity.class));
	}
	private void openTerms(View v) {
		// Debug builds open a test page on webBaseUrl at port 5173 in WebFragActivity instead of
		// the terms page.
		if(AppConfig.isDebug) {
			startActivity(WebFragActivity.createIntent(self()
					, UrlConfig.withPort(AppConfig.webBaseUrl, 5173) + "/test/test1.html"
					, "选择文件测试"));
			return;
		}
		// Terms and privacy pages load with loadAppJs true, while the website loads with false.
		openWebPage("https://www.terms-site.example/soft/clause/pro/terms_conditions.html"
				, resText(R.string.main_about_terms_conditions)
				, true);
	}

	private void openPrivacy(View v) {
		openWebPage("https://www.terms-site.example/soft/clause/pro/privacy_cn.html"
				, resText(R.string.main_about_privacy_policy)
				, true);
	}

	private void openWebsite(View v) {
		openWebPage("http://www.company-site.example/"
				, resText(R.string.main_about_official_website)
				, false);
	}

	private void shareApp(View v){
        // The same fixed plain-text ACTION_SEND chooser is used for all three social buttons.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "The email subject text");
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Choose Share Client"));
    }

	private void openWebPage(String url, String title, boolean loadAppJs) {
		// Every web page goes through IntentFactory.newCommonWebIntent with this activity as
		// context.
		startActivity(IntentFactory.newCommonWebIntent(this, url, title, loadAppJs));
	}

	@Override
	protected void bindListeners() {
		mailButton.setOnClickListener(v -> AboutActivity.this.sendMail(v));

		termsButton.setOnClickListener(v -> AboutActivity.this.openTerms(v));
		privacyButton.setOnClickListener(v -> AboutActivity.this.openPrivacy(v));
		websiteButton.setOnClickListener(v -> AboutActivity.this.openWebsite(v));

		// A single listener instance is shared by the three social buttons.
		View.OnClickListener listener = v -> AboutActivity.this.shareApp(v);
		facebookButton.setOnClickListener(listener);
		twitterButton.setOnClickListener(listener);
		tumblrButton.setOnClickListener(listener);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		titleBarResId = R.id.main_about_titleBar;
		setContentView(R.layout.main_about);

		termsButton = (Button)findViewById(R.id.main_about_terms_conditions);
		privacyButton = (Button)findViewById(R.id.main_about_privacy_policy);

		facebookButton = (Button)findViewById(R.id.main_about_facebook);
		twitterButton = (Button)findViewById(R.id.main_about_twitter);
		tumblrButton = (Button)findViewById(R.id.main_about_tumblr);

		websiteButton = (Button)findViewById(R.id.main_about_official_website);
		mailButton = (Button)findViewById(R.id.main_about_mail);

		versionView = (TextView)findViewById(R.id.main_about_versionView);
		// Shows name and code together, for example name 2.1.0 and code 21 give "2.1.0(21)".
		versionView.setText(LoginHelper.getVersionName() + "(" + LoginHelper.getVersionCode() + ")");
		setTitle(R.string.main_about_title);
	}
}
