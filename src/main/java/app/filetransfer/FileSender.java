/*
 * Sends a local file as a chat message for one of three chat types. prepareAndSendFile validates
 * the path with checkFileBeforeSend, computes the file's MD5 in a background ProgressTask, and
 * then calls sendFile. sendFile stores an outgoing file message in the list that matches the chat
 * type and hands an Observer to FileUploadHelper.upload; that Observer sends the message carrying
 * the file metadata. In forward mode the upload is skipped, and the message is marked sent and
 * dispatched at once. The chatType string selects both the storage helper and the sender, so the
 * two if-chains must be kept in step.
 */
package app.filetransfer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.chat2.IncomingMessageHandler;
import app.chat2.MessageSender;
import app.messaging.GroupMessageHelper;

import chat.message.send.ChatSender;
import chat.message.send.GuestChatPresenter;

import com.eva.android.widget.ProgressTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.WidgetUtils.ToastType;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

import upload.UploadTaskManager;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import appinfo.AppInfo;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import util.StringUtils;

/**
 * 本类统一实现各种文件的发送功能（文件发送功能的公共操作类），尤其是发送前的各种检查，让应用界面调用代码精简。
 */
public class FileSender
{
	private static final String TAG = "f";
	
	/**
	 * These fields are set once in the constructor and read by checkFileBeforeSend and
	 * prepareAndSendFile; the anonymous task reads filePath through FileSender.this.
	 */
	private Context context;
	// 要发送的文件路径
	private String filePath;
	protected String chatType;
    protected String sourceUid;
    protected String targetUid;
	
	public FileSender(Context context, String chatType, String targetUid, String sourceUid, String filePath)
	{
		this.context = context;
		this.chatType =chatType;
		this.targetUid = targetUid;
		this.sourceUid = sourceUid;
		this.filePath = filePath;
	}
	
	/**
	 * This is the entry point for a normal, non-forward send. It passes length 0 and no result
	 * observer, so the file length comes from disk and the send result is not reported to any
	 * caller.
	 */
	public static void sendFile(Context context, boolean forwardMode, String targetUid, String sourceUid, String chatType, String filePath, String fileMd5)
	{
		sendFileInternal(context, forwardMode, targetUid, sourceUid, chatType, filePath, fileMd5, 0, null);
	}
	
	/**
	 * This is the shared body for both normal and forward sends. fileLengthWhenForwardMode is used
	 * only when the local file reports length 0; File.length() returns 0 for a missing file, so
	 * forwarding a 4096-byte file whose path does not exist on this device still records 4096.
	 */
	public static void sendFileInternal(final Context context, final boolean forwardMode
			, final String targetUid, final String sourceUid
			, final String chatType
			, final String filePath, final String fileMd5
            , long fileLengthWhenForwardMode, final Observer forwardResultObserver)
	{
        File _tfile = new File(filePath);
        String filename = _tfile.getName();
        // 本文件大小
        long fl = _tfile.length();
        if(fl == 0)
            fl = fileLengthWhenForwardMode;

        // 判断该文件是否正在上传
		if(!forwardMode)
		{
			// Forward sends skip this duplicate check, which is keyed on the MD5. Sending the same
			// content again while its upload task exists shows a toast and returns before any
			// message is stored.
			UploadTaskManager utmgr = MyApplication.from(context).getImManager().getUploadTaskManager();
			//// 判断是否在上传列表中，已经在的话则不进行添加，直接返回
			if (utmgr != null && utmgr.containsTask(fileMd5))
			{
				Log.d(TAG, "\u3010\u5927\u6587\u4ef6\u4e0a\u4f20\u3011\u8981\u4e0a\u4f20\u7684\u5927\u6587\u4ef6\uff1a" + filePath + "\uff0c \u5df2\u5b58\u5728\u76f8\u540c\u7684\u4e0a\u4f20\u4efb\u52a1\uff0c\u672c\u6b21\u4efb\u52a1\u6ca1\u6709\u7ee7\u7eed\uff01");
				WidgetUtils.showToast(context, "\u6587\u4ef6" + filename + "\u5df2\u7ecf\u5728\u53d1\u9001\u4e2d\uff0c\u65e0\u9700\u91cd\u590d\u53d1\u9001\uff01", WidgetUtils.ToastType.INFO);
				return;
			}
		}

		// 本文件的指纹标识码
		// Protocal.genFingerPrint()函数为IMCORE内部Protocal包中自带的指纹生成器
		String fingerPrint = Protocal.genFingerPrint();

        // The same fingerPrint is passed to the stored message here and, through the observer, to
        // the sent message. The local path is kept only in this stored FileMeta.
        FileMeta fm = new FileMeta(filename, fileMd5, fl, filePath);

		// 按聊天类型把要发送的文件消息存入对应的消息列表
        Message msgEntity = null;
		// An unknown chatType matches no branch and leaves msgEntity null.
		if(AppConfig.NO_TYPE.equals(chatType))
        {
            msgEntity = IncomingMessageHandler.saveMessage(context, targetUid
                    , MessageExt.createChatMsgEntity_OUTGO_FILE(fm,
                            fingerPrint));
        }
		else if (AppConfig.TYPE_ONE.equals(chatType))// 临时聊天
        {
			msgEntity = GuestChatPresenter.storeMessage(context, targetUid
					, MessageExt.createChatMsgEntity_OUTGO_FILE(fm,
							fingerPrint));
		}
		else if (AppConfig.TYPE_TWO.equals(chatType)) // 群聊聊天
		{
			msgEntity = GroupMessageHelper.storeMessage(context, targetUid
					, MessageExt.createChatMsgEntity_OUTGO_FILE(fm,
							fingerPrint));
		}
		
		// fl is copied to a final local because the anonymous Observer cannot capture fl, which is
		// reassigned above.
		final long fileLength = fl;
		// The Observable and data that update receives are passed on but never read by
		// forwardFileMessage, so every update call sends the message regardless of the upload
		// outcome.
		Observer observer = new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				forwardFileMessage(filename, fileMd5, fileLength,
                        chatType, context ,targetUid, fingerPrint,
						forwardResultObserver, sourceUid, observable, data);
			}
		};
		if(!forwardMode)
		{
			FileUploadHelper.upload(context, filename, filePath, fileMd5, msgEntity, observer);
		}
		else
		{
			// 转发模式时，该文件消息直接设置为“已发送”
			msgEntity.setSendStatusSecondary(3);
			msgEntity.setForwardOutgoing(true);
			// In forward mode the Observer is called directly with null arguments, so the message
			// is sent synchronously within this call.
			observer.update(null, null);
		}
	}

	/**
	 * 按聊天类型发送文件消息，发送结果通过forwardResultObserver通知调用者。
	 *
	 * @param forwardResultObserver 文件保存结果的回调！非null，表示调用者本身也有后续的处理逻辑要
	 *                              在本方法执行完成后执行
	 */
	private static void forwardFileMessage(String filename, String fileMd5,
										   long fileLength, String chatType, Context context, String targetUid,
										   String fingerPrint, Observer forwardResultObserver, String sourceUid, Observable observable,
										   Object data) {
		// The path is null here, unlike in the stored FileMeta, so the sent meta carries only the
		// name, MD5 and length.
		FileMeta fm = new FileMeta(filename, fileMd5, fileLength, null);

		if(AppConfig.NO_TYPE.equals(chatType))
		{
			// Every branch casts context to Activity, so callers must pass an Activity or a
			// ClassCastException is thrown.
			MessageSender.sendFileMessage((Activity) context, targetUid, fm,
					fingerPrint, forwardResultObserver);
		}
		else if (AppConfig.TYPE_ONE.equals(chatType))// 临时聊天
		{
			ChatSender.sendShortVideo((Activity) context, targetUid, sourceUid,
					fm, fingerPrint, forwardResultObserver);
		}
		else if (AppConfig.TYPE_TWO.equals(chatType)) // 群聊聊天
		{
			app.messaging.MessageSender.sendVideo((Activity) context, targetUid, fm,
					fingerPrint, forwardResultObserver);
		}
	}

	/**
	 * 文件在发送前的检查（文件大小、路径等检查），未通过检查则不会发送文件
	 *
	 * @return 检查通过返回true，否则返回false
	 */
	public boolean checkFileBeforeSend()
	{
		// ok starts as false, so every rejecting branch and the catch return false; only the final
		// else sets it to true.
		boolean ok = false;
		try
		{
			File file = new File(this.filePath);

			if (this.filePath == null || !file.exists())
			{
				Log.w(TAG, "\u3010SendFile\u3011\u8981\u53d1\u9001\u7684\u6587\u4ef6" + this.filePath + "\u4e0d\u5b58\u5728\uff0c\u672c\u5730\u53d1\u9001\u6ca1\u6709\u7ee7\u7eed\uff01");
				WidgetUtils.showToast(context, "\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u53d1\u9001\u5df2\u88ab\u53d6\u6d88\uff01", ToastType.WARN);
			}
			else if (file.isDirectory())
			{
				Log.w(TAG, "\u3010SendFile\u3011\u8981\u53d1\u9001\u7684" + this.filePath + "\u4e0d\u662f\u6587\u4ef6\uff0c\u672c\u5730\u53d1\u9001\u6ca1\u6709\u7ee7\u7eed\uff01");
				WidgetUtils.showToast(context, "\u4e0d\u662f\u6587\u4ef6\uff0c\u53d1\u9001\u5df2\u88ab\u53d6\u6d88\uff01", ToastType.WARN);
			}
			else if (file.length() > 26214400L || file.length() <= 0)
			{
				// This branch is reached for lengths above 26214400 bytes (25 × 1024 × 1024) or
				// equal to 0, so a 30 MB file and an empty file both stop here. Unlike the other
				// checks, this case shows an alert dialog instead of a toast.
				Log.w(TAG, "\u3010SendFile\u3011\u8981\u53d1\u9001\u7684\u6587\u4ef6" + this.filePath + "\u5927\u5c0f\u975e\u6cd5\uff0c(MAX=26214400\u5b57\u8282)\uff0c\u672c\u5730\u53d1\u9001\u6ca1\u6709\u7ee7\u7eed\uff01");
				WidgetUtils.showAlert(context, "\u6587\u4ef6\u8d85\u9650\u63d0\u793a", "\u6587\u4ef6\u8fc7\u5927\uff0c\u5f53\u524d\u5141\u8bb8\u6700\u5927\u53d1\u9001" + StringUtils.formatSize(26214400.0, 0)
						+ "\u7684\u6587\u4ef6\uff0c\u672c\u6b21\u53d1\u9001\u5df2\u53d6\u6d88\uff01");
			}
			else
			{
				ok = true;
			}
		}
		catch (Exception e)
		{
			// Any exception raised while checking the file lands here and also yields false.
			Log.e(TAG, "\u3010SendFile\u3011\u6587\u4ef6\u53d1\u9001\u524d\u7684\u68c0\u67e5\u8fc7\u7a0b\u4e2d\u51fa\u9519\u4e86\uff01", e);
			WidgetUtils.showToast(context, "\u6587\u4ef6\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01", ToastType.INFO);
		}

		return ok;
	}

	/**
	 * 准备并发送文件.
	 */
	public void prepareAndSendFile()
	{
		// 文件的深度检查
		if (!checkFileBeforeSend())
		{
			return;
		}
		
		final File file = new File(this.filePath);
		
		// 先在后台计算文件的MD5码，计算成功后再发送文件（文件大小限定最大25MB）
		new ProgressTask(context, "\u6587\u4ef6\u51c6\u5907\u4e2d\uff0c\u8bf7\u7a0d\u5019..")
		{
			@Override
			protected Object doInBackground(Object... paramss)
			{	
				// This runs off the UI thread. The String[] cast matches execute(new String[0])
				// below; the arguments themselves are unused, because computeFileMd5 reads
				// filePath.
				return computeFileMd5((String[])paramss);
			}
			
			@Override
			protected void onMd5Computed(Object value)
			{
				// Any non-String result, including the null returned when MD5 computation fails,
				// cancels the send with a warning toast.
				if(value == null || !(value instanceof String))
				{
					WidgetUtils.showToast(context, "\u6587\u4ef6\u7684MD5\u7801\u8ba1\u7b97\u5931\u8d25\uff0c\u53d1\u9001\u5df2\u88ab\u53d6\u6d88\uff01", ToastType.WARN);
					return;
				}
				
				// This is always a normal send (forwardMode is false), so the upload duplicate
				// check in sendFileInternal applies to this MD5.
				FileSender.sendFile(context, false, targetUid, sourceUid, chatType, filePath, (String)value);
			}
			
			/**
			 * 计算要发送文件的MD5码，计算出错时返回null。
			 */
			protected String computeFileMd5(String... args)
			{
				String md5 = null;
				try
				{
					// Exceptions from reading the file are logged and turned into null, which
					// onMd5Computed treats as a failure.
					md5 = AppInfo.getFileMD5(FileSender.this.filePath);
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
					md5 = null;
				}
				
				return md5;
			}
		}.execute(new String[0]);
	}
}
