/*
 * Sends a recorded short video. start checks the file; a ProgressTask then saves a first-frame
 * preview and computes the MD5 in the background. Back on the UI side, uploadAndSend builds the
 * message and hands it, with an after-upload observer, to VideoUploader. The chat type decides the
 * observer: two types store the message first and send file metadata, while any other type sends a
 * type-6 message carrying JSON metadata.
 */
package app.videoupload;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.eva.android.widget.ProgressTask;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Observer;

import app.filetransfer.FileSender;
import app.messaging.GroupMessageHelper;
import appinfo.AppInfo;
import chat.message.send.ChatSender;
import chat.message.send.GuestChatPresenter;

/**
 * 短视频的发送：录制完成的短视频先在后台算出MD5、存下首帧预览图，再分块上传（见 {@link VideoUploader}），
 * 上传完成后按聊天类型发出短视频消息（消息类型6）.
 */
public class FileUploader
{
	private static final String TAG = FileUploader.class.getSimpleName();

	private final Activity activity;
	private final String chatType;
	private final String toId;
	private final String toName;
	private final String filePath;
	private final long duration;
	private final boolean reachedMaxRecordTime;

	public FileUploader(AbstractChattingActivity activity, String chatType, String toId, String toName
			, String filePath, long duration, boolean reachedMaxRecordTime)
	{
		this.activity = activity;
		this.chatType = chatType;
		this.toId = toId;
		this.toName = toName;
		this.filePath = filePath;
		this.duration = duration;
		this.reachedMaxRecordTime = reachedMaxRecordTime;
	}

	public void start()
	{
		// A null path, a missing file or a zero-length file stops here with a warning toast,
		// before any background work starts.
		final File file = filePath == null ? null : new File(filePath);
		if(file == null || !file.exists() || file.length() <= 0)
		{
			WidgetUtils.showToast(activity, "短视频文件不存在，发送已取消！", WidgetUtils.ToastType.WARN);
			return;
		}
		Log.i(TAG, "【短视频发送】" + filePath + "（时长" + duration + "ms，达到最长录制时间：" + reachedMaxRecordTime + "）");
		new ProgressTask(activity, false)
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				// The preview is saved before hashing. A failed preview is only logged and does
				// not stop the send.
				saveFirstFrame(file);
				try
				{
					// A null result doubles as the failure signal for onPostExecuteImpl.
					return AppInfo.getFileMD5(filePath);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
					return null;
				}
			}

			@Override
			protected void onPostExecuteImpl(Object md5)
			{
				if(md5 == null)
					WidgetUtils.showToast(activity, "短视频文件的MD5码计算失败，发送已取消！", WidgetUtils.ToastType.WARN);
				else
					uploadAndSend(file, (String) md5);
			}
		}.execute();
	}

	/** 把视频第一帧存为预览图，取不到时不存（上传时将跳过预览图）. */
	private void saveFirstFrame(File video)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(video.getAbsolutePath());
			Bitmap frame = retriever.getFrameAtTime(0);
			if(frame != null)
			{
				// The path is the first-frame directory string joined with VideoFileHelper's name
				// for this video. An existing preview with the same name is overwritten.
				try (OutputStream out = new FileOutputStream(VideoFileHelper.getFirstFrameDir() + VideoFileHelper.buildFileName(video.getName())))
				{
					frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
				}
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "【短视频发送】取首帧预览图失败：" + e.getMessage());
		}
		finally
		{
			try
			{
				// release has its own guard, so a failure there cannot escape the finally block.
				retriever.release();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	private void uploadAndSend(File file, String md5)
	{
		// One fingerprint is shared by the stored message and the later send, tying both to the
		// same message.
		String fp = Protocal.genFingerPrint();
		// 消息中的文件名带上时长（秒）："_"后的最后一段，气泡从文件名中读出（同语音文件名）
		String name = file.getName().replaceFirst("\\.[^.]*$", "") + "_" + Math.round(duration / 1000.0);
		// The sent metadata has a null path, while the local message's copy keeps filePath. Both
		// carry the same name, MD5 and length.
		FileMeta sent = new FileMeta(name, md5, file.length(), null);
		String content = new Gson().toJson(sent);
		Message message = MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(new FileMeta(name, md5, file.length(), filePath), fp);
		Observer afterUpload;
		if(AppConfig.TYPE_ONE.equals(chatType))
		{
			// storeMessage returns the message to use from here on, so the reassigned value is
			// what the uploader receives.
			message = GuestChatPresenter.storeMessage(activity, toId, message);
			// Each observer runs after the upload and ignores both update arguments. It captures
			// the shared fingerprint and metadata.
			afterUpload = (o, arg) -> ChatSender.sendFile(activity, toId, toName, sent, fp, null);
		}
		else if(AppConfig.TYPE_TWO.equals(chatType))
		{
			message = GroupMessageHelper.storeMessage(activity, toId, message);
			afterUpload = (o, arg) -> app.messaging.MessageSender.sendFileWithMd5(activity, toId, sent, fp, null);
		}
		else
		{
			// 单聊的消息在发出时才存入聊天记录
			afterUpload = (o, arg) -> app.chat2.MessageSender.sendNewMsgType(activity, toId, content, null, 6);
		}
		// The upload uses the file's own name, not the duration-tagged name put into the metadata.
		VideoUploader.uploadVideo(activity, file.getName(), filePath, md5, message, afterUpload);
	}

	/** 转发或重发已在服务端的文件（见 {@link FileSender#sendFileInternal}）. */
	public static void sendFile(Context context, boolean forwardMode, String toId, String toName, String chatType
			, String filePath, String fileMd5, Observer resultObserver)
	{
		// All three static entry points reach FileSender.sendFileInternal with the same arguments
		// plus a fixed 0.
		FileSender.sendFileInternal(context, forwardMode, toId, toName, chatType, filePath, fileMd5, 0, resultObserver);
	}

	/** 同 {@link #sendFile}. */
	public static void uploadAndSend(Context context, boolean forwardMode, String toId, String toName, String chatType
			, String filePath, String fileMd5, Observer resultObserver)
	{
		sendFile(context, forwardMode, toId, toName, chatType, filePath, fileMd5, resultObserver);
	}

	/** 同 {@link #sendFile}. */
	public static void uploadVideo(Context context, boolean forwardMode, String toId, String toName, String chatType
			, String filePath, String fileMd5, Observer resultObserver)
	{
		sendFile(context, forwardMode, toId, toName, chatType, filePath, fileMd5, resultObserver);
	}
}
