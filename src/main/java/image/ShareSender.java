/*
 * Starts an image pick or a camera capture from a chat screen and remembers the camera's output
 * file. When the screen forwards the result, it opens the preview-and-send screen for the chosen
 * file with the chat target and type. Several public methods are aliases that lead to pickImage,
 * takePhoto or handleActivityResult. The static getImagePaths maps shared Uris to paths and keeps
 * only files that exist.
 */
package image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.blankj.utilcode.util.UriUtils;
import com.renvovan.rbchat.logic.chat_root.sendimg.PreviewAndSendActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.image.ImageFiles;
import app.image.PickerIntents;
import app.util.FileOpenHelper;

/**
 * 聊天界面中发送图片的实现类：从相册选取或拍照后，预览并发送给当前聊天对象。
 * <p>
 * 选图和拍照的结果分别以请求码1001、1002回到界面的onActivityResult，由界面交给
 * {@link #handleActivityResult(int, int, Intent)} 处理。
 */
public class ShareSender
{
	private final static String TAG = ShareSender.class.getSimpleName();

	/** 从相册选取图片的请求码 */
	public final static int REQUEST_CODE_PICK_IMAGE = 1001;
	/** 拍照的请求码 */
	public final static int REQUEST_CODE_TAKE_PHOTO = 1002;

	private final Activity activity;
	/** 聊天对象的uid或群id */
	private final String toId;
	/** 聊天类型 */
	private final String chatType;
	/** 拍照时照片的输出文件 */
	private File photoFile = null;

	/**
	 * @param rootView 聊天界面的根布局
	 */
	public ShareSender(Activity activity, View rootView, String toId, String chatType)
	{
		this.activity = activity;
		this.toId = toId;
		this.chatType = chatType;
	}

	/**
	 * 从相册选取图片.
	 */
	public void pickImage()
	{
		PickerIntents.pickImage(activity, REQUEST_CODE_PICK_IMAGE);
	}

	/** 同 {@link #pickImage()}. */
	public void pickFromAlbum()
	{
		pickImage();
	}

	/** 同 {@link #pickImage()}. */
	public void shareByFriend()
	{
		pickImage();
	}

	/**
	 * 拍照，照片存入应用的图片目录.
	 */
	public void takePhoto()
	{
		// The file is kept in photoFile because the camera result carries no data for it, so
		// handleActivityResult reads it back from here. A later takePhoto replaces it, so only the
		// newest capture is sent.
		photoFile = ImageFiles.createTimestampedImageFile("img");
		if(photoFile == null)
		{
			Log.w(TAG, "无法创建照片文件，拍照已取消！");
			return;
		}
		PickerIntents.captureImage(activity, FileOpenHelper.getUri(activity, photoFile), REQUEST_CODE_TAKE_PHOTO);
	}

	/** 同 {@link #takePhoto()}. */
	public void shareByGroup()
	{
		takePhoto();
	}

	/**
	 * 处理选图、拍照的结果：成功时预览并发送该图片.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results that are not RESULT_OK are ignored for both request codes.
		if(resultCode != Activity.RESULT_OK)
			return;

		if(requestCode == REQUEST_CODE_PICK_IMAGE)
		{
			if(data != null && data.getData() != null)
				sendImage(data.getData());
		}
		else if(requestCode == REQUEST_CODE_TAKE_PHOTO)
		{
			// The exists check skips the case where no photo was written to the file.
			if(photoFile != null && photoFile.exists())
				sendImageFile(photoFile.getAbsolutePath());
		}
	}

	/** 同 {@link #handleActivityResult(int, int, Intent)}. */
	public void handleResult(int requestCode, int resultCode, Intent data)
	{
		handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 预览并发送指定Uri的图片.
	 */
	public void sendImage(Uri imageUri)
	{
		// A null Uri, or one that UriUtils cannot map to an existing file, is logged and dropped
		// rather than sent.
		File file = imageUri == null ? null : UriUtils.uri2File(imageUri);
		if(file == null || !file.exists())
		{
			Log.w(TAG, "要发送的图片不存在：" + imageUri);
			return;
		}
		sendImageFile(file.getAbsolutePath());
	}

	private void sendImageFile(String filePath)
	{
		// The preview screen does the actual sending, given the chat target, the chat type and the
		// file path.
		PreviewAndSendActivity.previewAndSend(activity, false, toId, null, chatType, filePath, null);
	}

	/**
	 * 把分享来的图片Uri转为本地文件路径，无法转换的Uri被忽略.
	 */
	public static List<String> getImagePaths(Context context, ArrayList<Uri> imageUris)
	{
		ArrayList<String> paths = new ArrayList<>();
		for (Uri uri : imageUris)
		{
			File file = UriUtils.uri2File(uri);
			if(file != null && file.exists())
				paths.add(file.getAbsolutePath());
		}
		return paths;
	}
}
