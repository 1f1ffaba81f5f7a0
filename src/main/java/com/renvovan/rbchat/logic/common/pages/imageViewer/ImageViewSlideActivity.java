/*
 * Full-screen viewer for a chat image that lets the user step left and right through neighbouring
 * messages of the same conversation. It starts from the image source and message passed by
 * createIntent. It fetches neighbouring messages five per page with ImApi.fetchFriendMsgsByTime
 * and keeps them in messageList, with currentIndex marking the shown one. Each step resolves the
 * message text to a local file or a download URL, sets imageDataType and imageData, and calls
 * loadImage. loadImage decodes into the shared bitmap field that the rotate and save buttons work
 * on. PlaceholderView shows loading progress and errors in place of the image.
 */
package com.renvovan.rbchat.logic.common.pages.imageViewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.UriUtils;
import com.lanbevex.compose.network.ResultCallback;
import com.lanbevex.compose.network.ImApi;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.TouchableImageView;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MsgDto;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.share.ChatShareHelper;
import storage.FileDirUtils;
import app.util.BitmapLoader;
import appinfo.AppInfo;
import media.ImageLoader;
import app.ui.StatusBarUtil;

import okhttp3.Request;

/**
 * 图片的左右添加索实现，聊天查看图片专用界面。
 *
 */
public class ImageViewSlideActivity extends ActivityRoot {

	private static final String TAG = ImageViewSlideActivity.class.getSimpleName();

	protected int imageDataType = 0; // 传给本界面的图片数据类型：0=filepath|1=uri|2=httpUrl
	protected String imageData = null; // 传给本界面的图片数据实体：根据imageDataType的不同而不同，为filepath或uri或httpUrl
	protected String extraData; // 扩展数据，本字段为不同场景下业务定制使用（比如按需保存一些特殊参数以便使用）


	/**
	 * Sent as gid for group chats and as ruid otherwise.
	 */
	private String toId;
	private Message message;
	private ImageView slideLeftView;
	private ImageView slideRightView;
	private FrameLayout imageContainer;
	private boolean isGroupChat = false;
	/**
	 * Moving left means a lower index. Left pages are inserted at the front and right pages
	 * appended, and currentIndex is shifted so it keeps pointing at the same message.
	 */
	private final List messageList = new ArrayList<>();
	private int currentIndex = 0;

	/**
	 * Requests one page of up to 5 messages beside an anchor. On the first calls the anchor is the
	 * starting message; afterwards it is the message at currentIndex. isLeft selects orderby "1"
	 * and loadType 0, otherwise orderby "0" and loadType 1. When isFirst is false and the page has
	 * items, the step that ran out of messages is retried through showAdjacentImage.
	 */
	private void loadMessages(boolean isLeft, boolean isFirst) {
		showLoading(true);
		Map<String, Object> params = new HashMap<>();
		if (isGroupChat) params.put("gid", toId);
		else params.put("ruid", toId);
		params.put("orderby", isLeft ? "1" : "0");
		params.put("msgType", "1");
		params.put("pageSize", 5);
		params.put("fingerprint", isFirst ? message.getFingerPrintOfProtocal() : ((Message) messageList.get(currentIndex)).getFingerPrintOfProtocal());
		params.put("loadType", !isLeft ? 1 : 0);

		ImApi.fetchFriendMsgsByTime(params, new ResultCallback<ArrayList<MsgDto>>() {
			@Override
			public void onError(@NonNull Request request, @NonNull Exception e) {
				showLoading(false);
				super.onError(request, e);
			}

			@Override
			public void onResponse(@Nullable ArrayList<MsgDto> response, @Nullable Integer errorCode, @Nullable String errorMsg) {
				showLoading(false);
				if (response != null && !response.isEmpty()) {
					ArrayList<Message> messages = ChatShareHelper.toMessages(response);
					if (isLeft) {
						for (Message message : messages) {
							// Inserting each item at index 0 reverses the page: a response [a, b,
							// c] ends up as c, b, a ahead of the existing items.
							messageList.add(0, message);
						}
						// Example: with currentIndex 0 and three items inserted in front, the
						// shown message now sits at index 3, so currentIndex becomes 3.
						currentIndex = currentIndex + messages.size();
					} else {
						messageList.addAll(messages);
					}
					// A null or empty response changes nothing, so the step simply ends when no
					// more messages come back.
					if (!isFirst)
						if (!messages.isEmpty()) showAdjacentImage(isLeft);
				}
			}

		});
	}


	/**
	 * Moves one message left or right if that message is already loaded; otherwise it fetches the
	 * next page in that direction, and the callback calls this method again. Example: with 4
	 * loaded messages and currentIndex 3, a right tap computes 4, which is past the end, so
	 * loadMessages(false, false) runs.
	 */
	private void showAdjacentImage(boolean isLeft) {
		int nextIndex = isLeft ? currentIndex - 1 : currentIndex + 1;
		if (nextIndex >= 0 && nextIndex <= messageList.size() - 1) {
			currentIndex = nextIndex;
			String imagePath = ((Message) messageList.get(currentIndex)).getText();
			// With null text the index still moves, but the previous image stays on screen.
			if (imagePath != null) {
				// The text is joined to the image directory. An existing local copy is shown
				// directly; otherwise the image URL is built and FileDirUtils.getDownloadDir() is
				// passed on to the download task as extraData.
				File file = new File(FileDirUtils.getImageDir() + imagePath);
				if (file.exists()) {
					imageDataType = 0;
					imageData = file.getAbsolutePath();
					extraData = null;
				} else {
					imageDataType = 2;
					imageData = FileDirUtils.getImageUrl(getContext(), imagePath, false);
					extraData = FileDirUtils.getDownloadDir();
				}
				loadImage();
			}
		} else {
			loadMessages(isLeft, false);
		}
	}


	// 右上角功能按钮
	protected Button functionButton = null;


	// 全屏图层布局的viewGroup
	protected ViewGroup imageLayout = null;

	// 显示图片的ImageView控件
	protected TouchableImageView imageView = null;

	// 逆时针旋转90度按钮
	protected Button rotateLeftButton = null;

	// 顺时针旋转90度按钮
	protected Button rotateRightButton = null;

	// 保存至系统相册按钮
	protected Button saveButton = null;

	// 底部功能条按钮
	protected ViewGroup functionBar = null;

	// 图片占位图：在图片加载中、失败时显示的View
	protected PlaceholderView placeholder = null;

	// 当前显示的图片
	protected Bitmap bitmap = null;

	private int requestWidth = 648;
	private int requestHeight = 864;

	/**
	 * 功能主按钮功能实现
	 * <p>
	 * 一般用于子类对功能按钮进行自定义，所以默认为空实现，子类有需要就重写它吧。
	 */
	protected void onPrimaryAction() {
		// 默认为空实现，如有需要本Activity的子类自行实现它吧！
	}

 	@Override
	protected void initDataFromIntent() {

		Intent it = getIntent();
		imageDataType = it.getIntExtra("__imageDataType__", 0);
		imageData = it.getStringExtra("__imageData__");
		int chatType = it.getIntExtra("__chatType__", -1);
		// Only chat type 2 counts as a group chat; a missing extra gives -1 and falls into the
		// one-to-one case.
		isGroupChat = chatType == 2;
		toId = it.getStringExtra("__toId__");
		// Anchors the first page requests and becomes the first entry of messageList.
		message = (Message) it.getSerializableExtra("__message__");
		// These locals shadow the fields. -1 (missing extra) keeps the defaults, and so does 0 x
		// 500, because both sizes must be positive, so 648 x 864 stays.
		int requestWidth = it.getIntExtra("__requestWidth__", -1);
		int requestHeight = it.getIntExtra("__requestHeight__", -1);
		extraData = it.getStringExtra("__exData1__");


		// 如果外界没有指定最大下载图片的尺寸，就取本Activity默认的值
		if (requestWidth > 0 && requestHeight > 0) {
			this.requestWidth = requestWidth;
			this.requestHeight = requestHeight;
		}

	}

	@Override
	protected void initListeners() {
		super.initListeners();

		// 设置功能主按钮事件的监听器
		functionButton.setOnClickListener(this::onPrimaryClick);

		// 设置逆时针旋转90度按钮
		rotateLeftButton.setOnClickListener(this::onRotateLeftClick);

		// 设置顺时针旋转90度按钮
		rotateRightButton.setOnClickListener(this::onRotateRightClick);

		// 设置保存至系统相册按钮
		saveButton.setOnClickListener(this::onSaveClick);

		slideLeftView.setOnClickListener(this::onSlideLeftClick);
		slideRightView.setOnClickListener(this::onSlideRightClick);

	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.common_image_view_slide_layout);
		StatusBarUtil.setTransparent(this, findViewById(R.id.toolbar), 0.0F);
		findViewById(R.id.toolbar).setBackgroundResource(R.color.common_transparent_10percent_black);// 透明状态栏后加下背景色
		((TextView) findViewById(R.id.tvTitle)).setText(getResString(R.string.chat_sendpic_image_view_title));

		imageLayout = (ViewGroup) findViewById(R.id.common_image_view_layout_viewImageFL); // 图片显示布局部分的根布局
		imageContainer = (FrameLayout) findViewById(R.id.ll_common_image_view_viewImage);  // 图片显示布局部分的根布局
		rotateLeftButton = (Button) findViewById(R.id.common_image_view_rotate_btnNi); // 逆时针旋转90度按钮
		rotateRightButton = (Button) findViewById(R.id.common_image_view_rotate_btnShun); // 顺时针旋转90度按钮

		slideLeftView = (ImageView) findViewById(R.id.iv_slide_left);
		slideRightView = (ImageView) findViewById(R.id.iv_slide_right);

		saveButton = (Button) findViewById(R.id.common_image_view_saveToGaleryBtn);  // 保存至系统相册按钮

		functionButton = (Button) findViewById(R.id.common_image_view_layout_btnFunction1);
		functionBar = (ViewGroup) findViewById(R.id.common_image_view_layout_function_bar_ll);

		// Must be created after setContentView, because the constructor binds its views with
		// findViewById.
		placeholder = new PlaceholderView();

	}

	/**
	 * Shows the starting image from the intent's source, puts the starting message at index 0,
	 * then requests one page on each side. Both requests pass isFirst, so they only fill
	 * messageList and never change the shown image.
	 */
	@Override
	protected void loadData() {
		loadImage();
		messageList.add(message);
		loadMessages(true, true);
		loadMessages(false, true);
	}

	public void onBackClick(View v) {
		finish();
	}

	private void onPrimaryClick(View view) {
		onPrimaryAction();
	}

	private void onRotateLeftClick(View view) {
		if (bitmap != null) {
			rotateBitmap(-90);
		}
	}

	private void onRotateRightClick(View view) {
		/** 顺时针旋转 */
		rotateBitmap(90);
	}

	private void onSaveClick(View view) {
		/** 保存到相册 */
		boolean sucess = (bitmap == null ? false : AppInfo.saveToGallery(this, bitmap));
		if (sucess) {
			WidgetUtils.showToast(this, "图片已成功保存到系统相册！", WidgetUtils.ToastType.OK);
		} else {
			WidgetUtils.showToast(this, "图片保存失败！", WidgetUtils.ToastType.WARN);
		}
	}

	private void onSlideLeftClick(View view) {
		showAdjacentImage(true);
	}

	private void onSlideRightClick(View view) {
		showAdjacentImage(false);
	}

	/**
	 * 图片加载功能实调用。
	 * <p>
	 * 本方法将根据 {@link #imageDataType} 和 {@link #imageData} 来确定图片的加载方式。
	 */
	private void loadImage() {
		// The source is read from the fields, so callers set imageDataType, imageData and
		// extraData first, as showAdjacentImage does.
		int loadWay = this.imageDataType;
		String dataRef = this.imageData;

		if (dataRef == null)
			showError(getResString(R.string.chat_sendpic_image_view_file_path_not_valid)); // 如果数据源为null，则显示加载错误的图层

		// Covers the decode in cases 0 and 1 and the start of the download. OutOfMemoryError is an
		// Error, not an Exception, so it needs its own catch.
		try {
			switch (loadWay) {
				case 0:
					displayBitmap(dataRef);
					break;

				case 1:
					Uri uri = Uri.parse(dataRef);
					// A null result from uri2File shows the invalid-image error instead of
					// decoding.
					File file = UriUtils.uri2File(uri);
					if (file != null)
						displayBitmap(file.getAbsolutePath());
					else {
						Log.e(TAG, "图片加载失败：imageDataSrc=" + dataRef + ", 解析出的uri=" + uri + ", 最终解析的filePath=" + file);
						showError(getResString(R.string.chat_sendpic_image_view_image_not_valid)); // 显示加载错误的图层
					}
					break;

				case 2:
					// The task's callbacks handle their own failures: onDownloaded catches decode
					// errors, and onFailed shows the same error layer.
					new ImageLoader.DownloadTask(this, dataRef, extraData) {
						protected void updateProgress(Integer... arg0) {
							// Only the first progress value is used; it goes straight into the
							// placeholder's ProgressBar.
							placeholder.setProgress(arg0[0]);
						}

						// 进度回调转给 updateProgress
						@Override
						protected void onProgressUpdate(Object[] values) {
							updateProgress((Integer[]) values);
						}

						@Override
						protected void onDownloaded(String filePath) {
							try {
								displayBitmap(filePath);
							} catch (Exception e) {
								Log.e(TAG, "从网络加载图片时失败：imageDataSrc=" + imageData + ", exData1=" + extraData + "：", e);
								showError(getResString(R.string.chat_sendpic_image_view_image_not_valid));
							}
						}

						@Override
						protected void onFailed(Exception ce) {
							showError(getResString(R.string.chat_sendpic_image_view_image_not_valid)); // 显示加载错误的图层
						}

						@Override
						protected void onPreExecute() {
							// 显示加载PlaceHolder
							placeholder.showPlaceholderWithProgress(true, true)
									.setPlaceholderImage(R.drawable.common_image_view_image_unload_ico_2019)
									.setHintText(getResString(R.string.chat_sendpic_image_view_imageloading2));
						}
					}.execute();
					break;
			}
		}
		// OOM 错误
		catch (OutOfMemoryError oom) {
			Log.e(TAG, oom.getMessage(), oom);
			if (imageView != null)
				imageView.setImageDrawable(null); // 清除已显示的图片
			showError(getResString(R.string.chat_sendpic_image_view_imagebig_for_memery));
		}
		// 其它异常错误
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (imageView != null)
				imageView.setImageDrawable(null); // 清除已显示的图片
			showError(getResString(R.string.chat_sendpic_image_view_imagedata_not_valid));
		}
	}

	/**
	 * 根据图片文件路径显示图片.
	 */
	private void displayBitmap(String imageFilePath) {
		// 因为Bitmap是应响应旋转功能的需要，所以用成员变量，所以要在释放后再去重新取
		recycleBitmap();
		// The old bitmap is recycled before decoding, so if decoding returns null the field ends
		// up null and the rotate and save buttons find no image.
		bitmap = BitmapLoader.loadBitmap(imageFilePath);

		// 显示到控件
		if (bitmap != null) {
			// 先移除控件树中所有子控件
			imageContainer.removeAllViews();

			// 图片显示
			/*初始化 TouchableImageView*/
			imageView = new TouchableImageView(getContext());
			ViewGroup.LayoutParams vpLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(vpLp);

			imageView.setImageBitmap(bitmap);
			imageContainer.addView(imageView);

			// Needed here because showPlaceholder(false) only hides the placeholder and never
			// restores this layout.
			imageLayout.setVisibility(View.VISIBLE);
			// 隐藏加载PlaceHolder
			placeholder.showPlaceholder(false);

		} else {
			showError(getResString(R.string.chat_sendpic_image_view_image_not_valid));
		}
	}

	/**
	 * 调用本Activity的Intent生成实方法.
	 *
	 * @param context       上下文对象本应
	 * @param imageDataType 图片源数据的类型
	 * @param imageDataSrc  图片源数据
	 * @param exData1       扩展数据，本字段为不同场景下业务定制使用（比如按需保存一些特殊参数以便使用），本参数在本方法中仅做透传处理
	 * @param tChatType     聊天类型
	 * @param toId          聊天对方的ID或者聊天记录所在群组的ID
	 * @param message       聊天记录数据
	 * @param requestWidth  最大加载图片的宽带：图片源数据类型为网络文件时有用
	 * @param requestHeight 最大加载图片的高度：图片源数据类型为网络文件时有用
	 */
	public static Intent createIntent(Context context, int imageDataType, String imageDataSrc, String exData1, int tChatType, String
			toId, Message message, int requestWidth, int requestHeight) {
		// These keys must match the ones read in initDataFromIntent.
		Intent intent = new Intent(context, ImageViewSlideActivity.class);
		intent.putExtra("__imageDataType__", imageDataType);
		intent.putExtra("__imageData__", imageDataSrc);
		intent.putExtra("__chatType__", tChatType);
		intent.putExtra("__toId__", toId);
		intent.putExtra("__message__", message);
		intent.putExtra("__requestWidth__", requestWidth);
		intent.putExtra("__requestHeight__", requestHeight);
		intent.putExtra("__exData1__", exData1);
		return intent;
	}

	/**
	 * 释放bitmap
	 */
	private void recycleBitmap() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * 旋转图片
	 * <p>
	 * 旋转图片的方式是创建一个旋转后的新Bitmap实例并在界面显示它，之前的Bitmap将被释放。发生OOM时仅提示用户，不影响正常使用。
	 *
	 * @param degree 旋转的角度（正数顺时针，负数逆时针）
	 * @return 如果旋转成功，返回true，否则返回false
	 */
	private boolean rotateBitmap(final int degree) {
		if (bitmap != null) {
			try {
				// 新建一个临时的bitmap实例，并直接给bitmap赋值它
				Matrix m = new Matrix();
				m.reset();
				m.postRotate(degree); // 旋转degree度

				// 执行bitmap的旋转
				Bitmap mBitmap = bitmap;
				// With a ±90 degree matrix the copy swaps width and height, for example 600 x 800
				// becomes 800 x 600, and filter=true smooths the resampled pixels. The old bitmap
				// is recycled only after the copy exists, so an OOM here leaves the shown image in
				// place.
				Bitmap rotatedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);

				// 旋转成功
				if (rotatedBitmap != null) {
					// 回收oldBitmap
					recycleBitmap();

					// bitmap变量指向新图片
					bitmap = rotatedBitmap;

					// 3. 重新显示新的图片（如果有必要则）
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}

				return true;
			} catch (OutOfMemoryError oom) {
				WidgetUtils.showLongToast(this, getResString(R.string.chat_sendpic_image_view_oom_for_rotate), WidgetUtils.ToastType.WARN);
				Log.e(TAG, "旋转图片时时内存溢出了：", oom);
				return false;
			}
		}
		return false;
	}


	/**
	 * 图片显示占位图.
	 */
	private class PlaceholderView {

		private ViewGroup placeholderLayout = null;

		private ImageView hintIcon = null;

		private ProgressBar progressBar = null;

		private TextView hintText = null;

		/**
		 * 创建一个 {@link ImageViewSlideActivity.PlaceholderView} 实例.
		 */
		public PlaceholderView() {
			bindViews();
		}

		/**
		 * 根据View的ID绑定到布局文件中的View上.
		 */
		private void bindViews() {
			placeholderLayout = (ViewGroup) ImageViewSlideActivity.this.findViewById(R.id.common_image_view_layout_noImageLL);
			hintIcon = (ImageView) ImageViewSlideActivity.this.findViewById(R.id.common_image_view_layout_noImage_viewHintIco);
			progressBar = (ProgressBar) ImageViewSlideActivity.this.findViewById(R.id.common_image_view_layout_noImage_progressBar);
			hintText = (TextView) ImageViewSlideActivity.this.findViewById(R.id.common_image_view_layout_noImage_viewHintText);
		}

		/**
		 * The setters return this so calls can be chained, as in loadImage and showError.
		 */
		public PlaceholderView setPlaceholderImage(int imgId) {
			hintIcon.setImageResource(imgId);
			return this;
		}

		public PlaceholderView setProgress(int progress) {
			progressBar.setProgress(progress);
			return this;
		}

		public PlaceholderView setHintText(String text) {
			hintText.setText(text);
			return this;
		}

		public PlaceholderView showPlaceholder(boolean show) {
			if (show) {
				imageLayout.setVisibility(View.GONE); // 如果要显示图片加载占位图，顺便先隐藏图片扥额布局
				placeholderLayout.setVisibility(View.VISIBLE);
			} else {
				placeholderLayout.setVisibility(View.GONE);
			}
			return this;
		}

		public PlaceholderView showPlaceholderWithProgress(boolean show, boolean showProgress) {
			showPlaceholder(show);

			if (showProgress)
				progressBar.setVisibility(View.VISIBLE);
			else
				progressBar.setVisibility(View.GONE);

			return this;
		}
	}

	/**
	 * 图片加载错误时的界面处理.
	 */
	protected void showError(String error) {
		// Shows the placeholder with its progress bar hidden, the failure icon and the given text.
		// Because showPlaceholder(true) also hides imageLayout, any image already shown
		// disappears.
		placeholder.showPlaceholderWithProgress(true, false)
				.setPlaceholderImage(R.drawable.common_image_view_image_loadfaild_ico_2019)
				.setHintText(error);
	}
}
