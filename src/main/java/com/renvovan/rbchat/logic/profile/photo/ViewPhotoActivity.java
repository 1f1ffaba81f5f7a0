/*
 * Shows one image full-screen, scaled to fit, with Glide loading the address or path passed in the
 * __imageData__ extra asynchronously into the view.
 */
package com.renvovan.rbchat.logic.profile.photo;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.eva.android.widget.ActivityRoot;

/**
 * 查看一张照片的大图（参数由IntentBuilder放入：__imageData__为图片网址或本地路径）。
 */
public class ViewPhotoActivity extends ActivityRoot
{
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);
		setTitle("查看照片");
		Glide.with(this).load(getIntent().getStringExtra("__imageData__")).into(imageView);
	}
}
