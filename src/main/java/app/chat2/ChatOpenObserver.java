/*
 * Opens the friend chatting call screen for the uid string carried by an update, using the held
 * Activity.
 */
package app.chat2;

import android.app.Activity;

import java.util.Observable;

import app.observer.UpdateObserver;

import app.image.IntentFactory;

public class ChatOpenObserver extends UpdateObserver
{
	/** 用于启动界面的Activity引用 */
	private Activity activity;

	public ChatOpenObserver(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onUpdate(Observable o, Object uid)
	{
		// With a null Activity the update does nothing.
		if(activity != null)
			activity.startActivity(IntentFactory.newFriendChattingCallIntent(activity, (String)uid, true, System.currentTimeMillis()));
	}
}
