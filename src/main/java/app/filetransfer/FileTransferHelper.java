/*
 * Sends a file from a chat screen in two steps: openFileChooser, or one of its aliases, asks for
 * storage permission and opens the system picker with request code 1004. The screen's
 * onActivityResult then hands its arguments to onFileSelected, or one of its aliases. That method
 * keeps only a successful result for this request code, turns the picked URI into a File and
 * passes its path to sendFile. sendFile leaves checking, uploading and sending to a new
 * FileSender.
 */
package app.filetransfer;

import android.app.Activity;
import android.content.Intent;

import com.blankj.utilcode.util.UriUtils;

import java.io.File;

import app.permission.PermissionHelper;

/**
 * 聊天界面中发文件：打开系统的文件选择界面（请求码1004），在界面的onActivityResult中把选中的文件交给
 * {@link FileSender} 检查、上传并发出文件消息.
 */
public abstract class FileTransferHelper
{
	/** 选择文件的请求码 */
	public static final int REQUEST_CODE_CHOOSE_FILE = 1004;

	public static void openFileChooser(Activity activity)
	{
		// The picker is started inside the callback given to PermissionHelper, so nothing opens
		// until that callback runs.
		PermissionHelper.requestStoragePermission(activity, (o, arg) -> {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			// Any MIME type is allowed, and CATEGORY_OPENABLE limits the picker to items that can
			// be opened as a stream.
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
		}, null);
	}

	/** 同 {@link #openFileChooser(Activity)}. */
	public static void openFileTransfer(Activity activity)
	{
		openFileChooser(activity);
	}

	/** 同 {@link #openFileChooser(Activity)}. */
	public static void chooseFile(Activity activity)
	{
		openFileChooser(activity);
	}

	/**
	 * 处理文件选择的结果：选中了文件时发给targetUid（chatType为聊天类型）.
	 */
	public static void onFileSelected(Activity activity, int requestCode, int resultCode, Intent data
			, String chatType, String targetUid, String sourceUid)
	{
		// Returns silently for other request codes, a cancelled picker or an empty result, so a
		// screen can forward every onActivityResult call here.
		if(requestCode != REQUEST_CODE_CHOOSE_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;
		File file = UriUtils.uri2File(data.getData());
		// A URI that UriUtils cannot map to a file gives null, and the pick is dropped without a
		// message.
		if(file != null)
			sendFile(activity, file.getAbsolutePath(), chatType, targetUid, sourceUid);
	}

	/** 同 {@link #onFileSelected}. */
	public static void handleFileResult(Activity activity, int requestCode, int resultCode, Intent data
			, String chatType, String targetUid, String sourceUid)
	{
		onFileSelected(activity, requestCode, resultCode, data, chatType, targetUid, sourceUid);
	}

	/** 同 {@link #onFileSelected}. */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data
			, String chatType, String targetUid, String sourceUid)
	{
		onFileSelected(activity, requestCode, resultCode, data, chatType, targetUid, sourceUid);
	}

	/** 同 {@link #onFileSelected}. */
	public static void onFileChosen(Activity activity, int requestCode, int resultCode, Intent data
			, String chatType, String targetUid, String sourceUid)
	{
		onFileSelected(activity, requestCode, resultCode, data, chatType, targetUid, sourceUid);
	}

	/** 同 {@link #onFileSelected}. */
	public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data
			, String chatType, String targetUid, String sourceUid)
	{
		onFileSelected(activity, requestCode, resultCode, data, chatType, targetUid, sourceUid);
	}

	/** 检查、上传并发出文件. */
	public static void sendFile(Activity activity, String filePath, String chatType, String targetUid, String sourceUid)
	{
		new FileSender(activity, chatType, targetUid, sourceUid, filePath).prepareAndSendFile();
	}
}
