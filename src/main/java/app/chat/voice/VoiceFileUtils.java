/*
 * Keeps voice-file naming and locations in one place: the cache directory, the name format whose
 * last underscore part is the duration, the download URL and the upload task. processVoiceUpload
 * reports processing at once, then runs a ProgressTask that posts the file with the user's uid and
 * the file name. Once the task returns, it reports success or failure to the callback.
 */
package app.chat.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.eva.android.widget.ProgressTask;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.io.File;
import java.util.HashMap;

import com.renvovan.rbchat.network.http.HttpUploader;

/**
 * 语音消息文件：缓存目录、文件名（"_"后的最后一段是时长秒数，如"uid_1700000000000_12.amr"）、
 * 下载地址以及上传.
 */
public abstract class VoiceFileUtils {
    private static final String TAG = VoiceFileUtils.class.getSimpleName();
    public static final String EXT = ".amr";

    /** 语音文件目录，含文件分隔符"/". */
    public static String getVoiceCacheDir(Context context) {
        // External app storage is preferred, with internal storage as the fallback when it is
        // unavailable. The voice folder is created on demand.
        File dir = new File(context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir(), "voice");
        if (!dir.exists())
            dir.mkdirs();
        // The trailing slash lets callers append a file name directly.
        return dir.getAbsolutePath() + "/";
    }

    public static String getVoiceCachePath(Activity activity) {
        return getVoiceCacheDir(activity);
    }

    public static String toVoiceFileName(String name) {
        return name + EXT;
    }

    /** 发送用的语音文件名：uid_时间_时长秒数.amr. */
    public static String buildSendFileName(String uid, long durationMillis) {
        // The duration is rounded to whole seconds with a floor of 1; for example, 12400 ms gives
        // 12 and 300 ms gives 1.
        return toVoiceFileName(uid + "_" + System.currentTimeMillis() + "_" + Math.max(1, Math.round(durationMillis / 1000.0)));
    }

    /** 从语音文件名中取出时长（秒），取不到时为0. */
    public static int getDurationFromFileName(String fileName) {
        try {
            String base = fileName.endsWith(EXT) ? fileName.substring(0, fileName.length() - EXT.length()) : fileName;
            // Strips the .amr suffix and parses the part after the last underscore; for example,
            // "a_b_12.amr" gives 12. A name with no underscore parses the whole base. A null or
            // non-numeric name returns 0.
            return Integer.parseInt(base.substring(base.lastIndexOf('_') + 1));
        } catch (Exception e) {
            return 0;
        }
    }

    /** 语音文件的下载地址，当前用户信息不存在时返回null. */
    public static String getVoiceDownloadUrl(Context context, String fileName) {
        RosterElementEntity localUser = MyApplication.from(context).getImManager().getLocalUserInfo();
        // The file name is appended to the URL as it is, without encoding.
        return localUser != null
                ? AppConfig.binaryDownloaderUrl + "?action=voice_d&user_uid=" + localUser.getUser_uid()
                + "&file_name=" + fileName + "&need_dump=0"
                : null;
    }

    /**
     * 在后台把语音目录中的语音文件上传到服务端，过程及结果通过callback通知.
     */
    public static void processVoiceUpload(Context context, String fileName, Message.SendStatusSecondaryResult callback, boolean showProgress) {
        callback.processing();
        new VoiceUploadTask(context, showProgress, callback).execute(getVoiceCacheDir(context) + fileName, fileName);
    }

    private static class VoiceUploadTask extends ProgressTask {
        private final Message.SendStatusSecondaryResult callback;

        VoiceUploadTask(Context context, boolean showProgress, Message.SendStatusSecondaryResult callback) {
            super(context, showProgress);
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            String fileName = (String) params[1];
            RosterElementEntity localUser = MyApplication.getInstance().getImManager().getLocalUserInfo();
            HashMap params1 = new HashMap<>();
            // Without a logged-in user, an empty uid is sent instead of stopping the upload.
            params1.put("user_uid", localUser == null ? "" : localUser.getUser_uid());
            params1.put("file_name", fileName);
            return HttpUploader.upload((String) params[0], fileName, AppConfig.msgVoiceUploaderUrl, params1);
        }

        @Override
        protected void onPostExecuteImpl(Object result) {
            // A null or false result counts as a failure.
            if (result != null && (Boolean) result) {
                callback.processOk();
            } else {
                Log.w(TAG, "【语音上传】语音文件上传失败");
                callback.processFaild();
            }
        }
    }
}
