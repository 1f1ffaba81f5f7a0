/*
 * Feeds a caller-supplied list of fragments to a ViewPager, one page per element, with no saved
 * adapter state.
 */
package com.renvovan.rbchat.logic.main.mainimpl;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * 主界面Fragment的适配器.
 *
 */
public class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * 存放Fragment对象的List集合
	 */
	private List fragments;

	public MainFragmentPagerAdapter(FragmentManager fm, List fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// The list is raw, so every element must be a Fragment or this cast fails.
		return (Fragment) fragments.get(position);
	}

	@Override
	public int getCount() {
		// A null list yields zero pages.
		return (fragments == null) ? 0 : fragments.size();
	}

	@Override
	public Parcelable saveState() {
		// Returning null discards the fragment states FragmentStatePagerAdapter would otherwise
		// save.
		return null;
	}
}
