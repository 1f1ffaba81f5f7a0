/*
 * Builds the paths and URLs used for file attachments. buildDownloadUrl appends the local user's
 * uid, the file MD5 and a resume offset as query parameters to the configured big-file download
 * URL. getFileStoreDir places a fixed subfolder under the app storage root, and
 * getFileStoreDirWithSeparator adds a trailing slash to that result. Each method returns null
 * rather than a partial value when the user info or the storage root is unavailable.
 */
package app.filetransfer;

import android.content.Context;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;

import app.image.UiHelper;

import java.io.File;

/**
 * <strong>关于附件路径的工具类</strong>。
 */
public abstract class FilePaths
{
	/**
	 * 获得文件的下载地址（含相应参数，可直接访问）.
	 * 
	 * @param context 用于获得 {@link com.renvovan.rbchat.IMClientManager}实例
	 * @param fileMd5 文件的MD5码
	 * @param skipLength 下载时要跳过的字节数（用于断点续传）
	 * @return 文件下载地址，当前用户信息不存在时返回null
	 */
	public static String buildDownloadUrl(Context context, String fileMd5, long skipLength)
	{
		String filePath = null;
		
        RosterElementEntity localUser = MyApplication.from(context).getImManager().getLocalUserInfo();
        if(localUser != null)
        {
        	// For example, skipLength 1024 ends the URL with "&skip_length=1024", so the download
        	// resumes after the first 1024 bytes.
        	filePath = AppConfig.bigFileDownloaderUrl
					+ "?user_uid="+localUser.getUser_uid()
					+ "&file_md5="+fileMd5
					+ "&skip_length="+skipLength;
        }
        
        return filePath;
	}
	
	/**
	 * 获得文件存储根目录，存储根目录不存在时返回null.
	 */
	public static String getFileStoreDir()
	{
		File appDir = UiHelper.getStorageRoot();
		if(appDir != null && appDir.exists())
			return appDir.getAbsolutePath() + "/rainbowchatx_pro/file";
		else
			return null;
	}
	
	/**
	 * 获得文件存储根目录，含文件分隔符"/".
	 */
	public static String getFileStoreDirWithSeparator()
	{
		// A null base is passed through as null, so callers never get a bare "/" path.
		String base = getFileStoreDir();
		if(base == null)
			return null;
		
		return base+"/";
	}
}
