/*
 * Passes the Application straight to UploadManager and adds no behaviour of its own.
 */
package upload;

import android.app.Application;

/**
 * 本应用的上传任务管理器（见 {@link UploadManager}），由IMClientManager创建.
 */
public class UploadTaskManager extends UploadManager
{
	public UploadTaskManager(Application application)
	{
		super(application);
	}
}
