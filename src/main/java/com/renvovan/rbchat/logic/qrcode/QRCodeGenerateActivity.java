/*
 * Shows a QR code for either the local user or a group, with name, description, avatar and a hint
 * below it. The choice comes from a scheme and group id read from the launching intent. initViews
 * looks up the views, then refreshContent fills the text and renders the code, and loadAvatars
 * loads the images; both read the scheme and groupId that initDataFromIntent sets. The title-bar
 * button opens a bottom popup that can save the rendered card to the album or start scanning, and
 * a scan result for request code 1017 goes to QRCodeScanActivity's handler.
 */
package com.renvovan.rbchat.logic.qrcode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.PopupMenuWindow;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.king.zxing.CameraScan;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;

import java.util.ArrayList;

import appinfo.AppInfo;

import app.image.IntentFactory;

import util.StringUtils;

import qrcode.QrSchemes;

import barcode.QrBitmapFactory;

public class QRCodeGenerateActivity extends ActivityRoot
{
    private static final String logTag = "QRCodeGenerateActivity";

	// 二维码内容布局（保存到相册时使用）
	private ViewGroup contentLayout = null;
	private ImageView avatarView = null;				// 头像
	private ImageView avatarLogoView = null;			// 头像的logo
	private ImageView qrImageView = null;				// 二维码的bitmap
	private TextView qrBottomDescView = null;	// 二维码最底部的文字描述
	private View qrLogoLayout = null;					// 二维码的logo部分

	private TextView nickNameView = null;
	private ImageView sexView = null;
	private TextView descView = null;

	private Button moreButton = null;
	
	/**
	 * Recreated each time showPopupMenu runs; onPopupItemClick dismisses the latest instance.
	 */
	private QRCodeMenuPopup  popupMenu = null; 
	
	// 二维码的scheme
	private String scheme = null;
	// scheme附带的数据（如群id）
	private String groupId = null;

	@Override
	protected void initDataFromIntent()
	{
		// The list is read by position: index 0 is the scheme and index 1 the group id. A list
		// with fewer than two entries throws here.
		ArrayList<String> returnValue = IntentFactory.readQrSchemeExtras(this.getIntent());
		this.scheme = returnValue.get(0);
		this.groupId = returnValue.get(1);
	}

	@Override
	protected void initListeners()
	{
		this.moreButton.setOnClickListener((View v) -> onMoreButtonClick(v));
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customTitleBarResId = R.id.qrcode_generate_activity_titleBar;

		this.setContentView(R.layout.qrcode_generate_activity);

		// 右上角的“...”按钮
		this.moreButton = this.getCustomTitleBar().addRightImageButton(R.drawable.common_title_btn_more);

		this.contentLayout = (ViewGroup)this.findViewById(R.id.qrcode_generate_activity_contentLayout);
		this.nickNameView = (TextView)this.findViewById(R.id.qrcode_generate_activity_nickNameView);
		this.sexView = (ImageView)this.findViewById(R.id.qrcode_generate_activity_sexView);
		this.descView = (TextView)this.findViewById(R.id.qrcode_generate_activity_descView);
		this.avatarView = (ImageView)this.findViewById(R.id.qrcode_generate_activity_adavarIv);
		this.avatarLogoView = (ImageView)this.findViewById(R.id.qrcode_generate_activity_avartarLogoIv);
		this.qrImageView = (ImageView)this.findViewById(R.id.qrcode_generate_activity_qrIv);
		this.qrBottomDescView = (TextView)this.findViewById(R.id.qrcode_generate_activity_qrBottomDescTv);
		this.qrLogoLayout = this.findViewById(R.id.qrcode_generate_activity_qrLogoLayout);

		//　刷新画面
		this.refreshContent();
		// 异步加载头像
		this.loadAvatars();
	}

	/**
	 * 右上角“...”按钮点击事件。
	 *
	 * @param v
	 */
	private void onMoreButtonClick(View v)
	{
		this.showPopupMenu();
	}

	private void finishActivity(DialogInterface dialog, int which)
	{
		// Serves as the error dialog's OK handler; dialog and which are ignored.
		this.getActivity().finish();
	}
	
	/**
	 * 菜单弹出窗口的菜单项『保存二维码图片』、『扫一扫』点击事件监听器.
	 */
	private void onPopupItemClick(View v)
	{
		// 关闭popupView
		this.popupMenu.dismiss();
		
		// The menu's cancel button shares this listener. Its id matches neither branch, so
		// pressing it only dismisses the popup above.
		int id = v.getId();

		// 菜单『保存二维码图片』点击后
		if (id == R.id.qrcode_generator_activity_popmenu_dialog_btn_save)
		{
			this.saveQrCode();
		}
		// 菜单『扫一扫』点击后
		else if (id == R.id.qrcode_generator_activity_popmenu_dialog_btn_scan)
		{
			QRCodeScanActivity.scanWithPermission(this.getActivity());
		}
	}
	
	// 刷新屏显
	private void refreshContent()
	{
		// All three strings start empty. nickNameView is cleared with descString, which is still
		// empty at this point.
		String title = "";
		String descString = "";
		String bottomDesc = "";
		boolean needShowQrLogoLayout = true;

		// 重置二维码组件的数据和位置
		this.nickNameView.setText(descString);
		this.descView.setText(descString);
		this.sexView.setVisibility(View.GONE);
		this.qrLogoLayout.setVisibility(View.VISIBLE);

		// User data always comes from the locally logged-in user. If that user is null, name and
		// description stay empty, but the title, hint and QR code are still produced.
		if(QrSchemes.isUserScheme(this.scheme))
		{
			RosterElementEntity rosterEntity = this.getRosterEntity();
			if(rosterEntity != null)
			{
				this.nickNameView.setText(rosterEntity.getNickname());
				descString = AppInfo.formatString(this.getActivity(), R.string.qrcode_generate_activity_user_id, rosterEntity.getUser_uid());
				this.descView.setText(descString);
				int resIDForSex = (rosterEntity.isMan() ? R.drawable.sns_friend_list_form_item_male_img : R.drawable.sns_friend_list_form_item_female_img);
				this.sexView.setVisibility(View.VISIBLE);
				this.sexView.setImageResource(resIDForSex);
			}
			title = this.getResString(R.string.qrcode_generate_activity_title1);
			bottomDesc = this.getResString(R.string.qrcode_generate_activity_generate_hint1);
		}
		else if(QrSchemes.isGroupScheme(this.scheme))
		{
			// A group not found by the intent's id leaves the text empty, but the code is still
			// rendered.
			GroupEntity groupEntity = MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(this.groupId);
			if(groupEntity != null)
			{
				this.nickNameView.setText(groupEntity.getG_name());
				descString = AppInfo.formatString(this.getActivity(), R.string.qrcode_generate_activity_group_create_since, groupEntity.getCreate_time());
				this.descView.setText(descString);
			}
			
			//　群的二维码界面中不需要显示logo
			needShowQrLogoLayout = false;
			
			title = this.getResString(R.string.qrcode_generate_activity_title2);
			bottomDesc = this.getResString(R.string.qrcode_generate_activity_generate_hint2);
		}
		else
		{
			// Any other scheme ends here with an error dialog whose OK closes the activity; the
			// return skips the title, the hint and QR rendering.
			AlertDialogs.AlertDialogBuilder alert = new AlertDialogs.AlertDialogBuilder(this)
				.setTitle(getResources().getString(R.string.general_error))
				.setMessage("无效的schemeFromIntent="+this.scheme)
				.setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> this.finishActivity(dialog, which));
			alert.show();
			return;
		}
				
		if(!needShowQrLogoLayout)
			this.qrLogoLayout.setVisibility(View.GONE);

		//　设置标题
		this.setTitle(title);
		//　设置底部提示文字
		this.qrBottomDescView.setText(bottomDesc);
    	
	  	// 二维码渲染显示
        try
        {
			// 生成二维码字符串内容
        	String qrContent;
			// Group codes carry the group id and the local user's uid, or an empty string when
			// there is no local user. User codes are built from the scheme and groupId.
			if(QrSchemes.isGroupScheme(this.scheme))
				qrContent = QrSchemes.buildGroupContent(this.groupId, this.getRosterEntity() != null? this.getRosterEntity().getUser_uid():"");
			else
				qrContent = QrSchemes.buildUserContent(this.scheme, groupId);

			// 生成二维码的Bitmap对象
			Bitmap qrBitmap = QrBitmapFactory.createQrBitmap(qrContent
					, WidgetUtils.dip2px(this, 230), null);
			
			// On a null bitmap the view keeps whatever it showed before. Exceptions from building
			// or rendering are only logged as warnings.
			if(qrBitmap != null)
			{
				// 显示二维码
				this.qrImageView.setImageBitmap(qrBitmap);
			}
        }
        catch (Exception e)
        {
        	Log.w(logTag, e);
		}
	}

	private void saveQrCode()
	{
		// 把当前View的内容转成bitmap
		Bitmap bmp = WidgetUtils.viewToBitmap(this.contentLayout);
		// Captures contentLayout, the whole card with avatar, text and code, not just the QR
		// bitmap. A null capture gets its own toast, separate from a failed album save.
		if(bmp != null)
		{
			if(AppInfo.saveBitmapToAlbum(this.getActivity(), bmp))
				WidgetUtils.showToastForActivity(this.getActivity(), this.getResString(R.string.qrcode_generate_activity_qr_save_sucess), WidgetUtils.ToastType.OK);
			else
				WidgetUtils.showToastForActivity(this.getActivity(), this.getResString(R.string.qrcode_generate_activity_qr_save_fail), WidgetUtils.ToastType.WARN);
		}
		else
		{
			Log.w(logTag, "把2维码保存到相册时失败了，从view生成Bitmap对象失败，生成后的bmp=null!");
			WidgetUtils.showToastForActivity(this.getActivity(), this.getResString(R.string.qrcode_generate_activity_qr_generate_fail), WidgetUtils.ToastType.WARN);
		}

    }
	
	/**
	 * 头像加载 ，支持异步加载.
	 *
	 */
	public void loadAvatars()
	{
    	// Uses the same branching as refreshContent; an unknown scheme loads nothing.
    	if(QrSchemes.isUserScheme(this.scheme))
    	{
			RosterElementEntity rosterEntity = this.getRosterEntity();
			// Skipped when there is no local user or the avatar file name is blank, so the views
			// keep whatever they already show.
			if(rosterEntity != null && !StringUtils.isBlank(rosterEntity.getUserAvatarFileName(), true))
			{
				// The same avatar is loaded twice, into the large view and into the small view
				// inside the code. Each has its own fallback drawable; Math.round(35.0f) and
				// Math.round(7.0f) simply give the ints 35 and 7.
				AvatarLoader.loadAvatarWithContext(this, rosterEntity.getUser_uid(), rosterEntity.getUserAvatarFileName()
						, this.avatarView
						, Math.round(35.0f)
						, R.drawable.default_avatar_yuan_70_3x, false, false);
				AvatarLoader.loadAvatarWithContext(this, rosterEntity.getUser_uid(), rosterEntity.getUserAvatarFileName()
						, this.avatarLogoView
						, Math.round(7.0f)
						, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
			}
    	}
    	else if(QrSchemes.isGroupScheme(this.scheme))
    	{
			// Group avatars go only into avatarView. avatarLogoView stays unset, and
			// refreshContent hides the logo layout for groups.
			AvatarLoader.loadGroupAvatar(Glide.with(this)
					, this.groupId, this.avatarView, Math.round(7.0f), false, -1);
    	}
	}

	/**  
	 * 底部弹出菜单实现类：包含了三个按钮 - “保存二维码图片”、“扫一扫”、“取消”.
	 */  
	private class QRCodeMenuPopup extends PopupMenuWindow
	{
		private Button saveButton;
		private Button scanButton;
		private Button cancelButton;
		
		/**
		 * Inflates the popup layout. The given listener is handed to the base class and later
		 * wired to the buttons in initContentViews.
		 */
		public QRCodeMenuPopup(Activity context, View.OnClickListener itemsOnClick)
		{
			super(context, itemsOnClick, R.layout.qrcode_generate_activity_popmenu_dialog
					, R.id.qrcode_generator_activity_popmenu_dialog_pop_layout);
		}
		
        /**
         * Cancel is wired through getItemsOnClick() and the other two buttons through the
         * itemsOnClick field, both from the base class.
         */
        @Override
        protected void initContentViews(View view)
        {
           this.saveButton = (Button)view.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_save);
           this.scanButton = (Button)view.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_scan);
           this.cancelButton = (Button)view.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_cancel);
			//点击取消后隐藏菜单
			this.cancelButton.setOnClickListener(this
					.getItemsOnClick());
           
           //设置按钮监听
           this.saveButton.setOnClickListener(this.itemsOnClick);
           this.scanButton.setOnClickListener(this.itemsOnClick);
        }
	}

	public void showPopupMenu()
	{
		// 实例化菜单弹出窗口
		this.popupMenu = new QRCodeMenuPopup(this, (View v) -> onPopupItemClick(v));
		// 在界面底部居中显示窗口
		this.popupMenu.showAtLocation((View) this.findViewById(R.id.qrcode_generate_activity_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 用户在二维码扫描得到结果后所调用的方法.
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results that carry data are handled, and of those only request code 1017
		// is parsed.
		if (resultCode == Activity.RESULT_OK)
		{
			if (data == null)
			{
				return;
			}
			if (requestCode == 1017)
			{
				// The decoded text is logged verbosely, then handed with this activity to the same
				// handler the scan screen uses.
				String result = CameraScan.parseScanResult(data);

				Log.v(logTag, "2维码扫码结果："+result);

				QRCodeScanActivity.handleScanResult(this, result);
			}
		}
    }

	/**
	 * Always the locally logged-in user, never a contact, so the user QR code here is only ever
	 * the user's own.
	 */
	private RosterElementEntity getRosterEntity() {
		return MyApplication.getInstance().getImManager().getLocalUserInfo();
	}
}
