/*
 * Groups the views and click listeners that one chat list row may need into public fields with no
 * logic of their own. Every view field starts null and nothing here assigns it, so code reading a
 * holder has to expect unset fields. viewType records which row type the holder was built for.
 */
package com.renvovan.rbchat.logic.chat_root;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;

/**
 * 聊天列表item中各控件的持有者.
 *
 */
public class ChatItemViewHolder {
	/*
	 * 以下用于聚合聊天各item类型所需要的控件存储
	 * */
	public LinearLayout rootLayout;
	public TextView titleView;// 时间
	public TextView nameView;// 名字
	public ImageView avatarView;// 头像
	public ImageView imageView;// 图片
	public TextView textView;// 文本
	public TextView subtitleView;
	public CheckBox checkBox; //多选
	public ImageView thumbnailView; //小图
	public View dividerView;
	public TextView dateView;// 时间分隔
	public ViewGroup bodyContainer;

	/**
	 * Each listener starts null and is only stored here; nothing in this class attaches it to a
	 * view, so any caller invoking one has to handle null.
	 */
	public View.OnClickListener onItemClickListener = null;
	public View.OnClickListener onItemLongClickListener = null;
	public View.OnClickListener onRetryClickListener = null;
	public View.OnClickListener onMoreClickListener = null;
	public View.OnClickListener onStatusClickListener = null;

	/**
	 * 辅助变量：ViewHolder持有的itemType.
	 */
	public int viewType = 0;

	public View footerView;

	public ImageView iconView;

	public View leftView, rightView;

	public TextView countView;

	public TextView extraView;

	public ProgressBar progressBar;

	public ComposeView headerCompose;
	public ComposeView contentCompose;
	public ComposeView footerCompose;

	public TextView timeView;
	public TextView statusView;
}
