/*
 * Process-wide singleton that holds the list of open activities and a foreground flag. Every add
 * and remove alias funnels into the two synchronized methods, which guard the list with the
 * instance's monitor; the foreground setters take no lock.
 */
package helper;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前所有打开着的Activity（以备必要时finish()之用），以及应用的前台/后台状态。
 */
public class ActivityTracker
{
	private static ActivityTracker instance = null;

	private final List<Activity> activities = new ArrayList<>();

	/** 应用是否处于前台状态 */
	private boolean foreground = false;

	public static synchronized ActivityTracker getInstance()
	{
		if(instance == null)
			instance = new ActivityTracker();
		return instance;
	}

	/**
	 * 登记一个打开的Activity（在其onCreate中调用）.
	 */
	public synchronized void add(Activity activity)
	{
		// The contains check keeps each activity in the list at most once, so registering it twice
		// still needs only one removal.
		if(!activities.contains(activity))
			activities.add(activity);
	}

	/**
	 * 移除一个Activity（在其onDestroy中调用）.
	 */
	public synchronized void remove(Activity activity)
	{
		// Removes by equality; an activity that was never added leaves the list unchanged.
		activities.remove(activity);
	}

	/** 同 {@link #add(Activity)}. */
	public void addActivity(Activity activity)
	{
		add(activity);
	}

	/** 同 {@link #remove(Activity)}. */
	public void removeActivity(Activity activity)
	{
		remove(activity);
	}

	/** 同 {@link #add(Activity)}. */
	public void register(Activity activity)
	{
		add(activity);
	}

	/** 同 {@link #remove(Activity)}. */
	public void unregister(Activity activity)
	{
		remove(activity);
	}

	/**
	 * 设置进入前台状态.
	 */
	public void onForeground(Context context)
	{
		foreground = true;
	}

	/**
	 * 设置进入后台状态.
	 */
	public void onBackground()
	{
		foreground = false;
	}
}
