/*
 * Uploads the first-frame preview image over HTTP, tagged with the local user's uid and the remote
 * name. It then reports back through the FirstFrameUploader that created it. Success and failure
 * both end in the same secondary status and observer notification; only the log line differs.
 */
package app.videoupload;

import android.content.Context;
import android.util.Log;

import com.eva.android.widget.ProgressTask;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.network.http.HttpUploader;

import java.io.File;
import java.util.HashMap;

class PreviewImageUploadTask extends ProgressTask {
    /**
     * Supplies the message and the file name, MD5 and path used when reporting the result.
     */
    final FirstFrameUploader outer;
    final File previewFile;
    final RosterElementEntity localUser;
    final String remoteFileName;

    /**
     * FirstFrameUploader passes showProgress as false and the preview key as remoteFileName.
     */
    PreviewImageUploadTask(FirstFrameUploader outer, Context context, boolean showProgress, RosterElementEntity localUser, String remoteFileName, File previewFile) {
        super(context, showProgress);
        this.outer = outer;
        this.localUser = localUser;
        this.remoteFileName = remoteFileName;
        this.previewFile = previewFile;
    }

    @Override
    protected void onResult(Object result) {
        // A null result skips both the status update and the notification.
        if (result != null) {
            if ((Boolean) result) {
                Log.i(VideoUploader.TAG, "【短视频上传-上传首帧预览图】首帧文件上传成功【OK】（" + this.previewFile.getAbsolutePath() + "）");
            } else {
                Log.w(VideoUploader.TAG, "【短视频上传-上传首帧预览图】首帧文件上传失败【NO】（" + this.previewFile.getAbsolutePath() + "）");
            }
            this.outer.message.setSendStatusSecondary(3);
            this.outer.notifyObserver(this.outer.fileName, this.outer.fileMd5, this.outer.filePath);
        }
    }

    @Override
    protected Boolean doInBackground(Object... args) {
        // The form fields carry the uploader's uid and the key. The same key is also given as the
        // uploaded file's name.
        HashMap params = new HashMap<>();
        params.put("user_uid", this.localUser.getUser_uid());
        params.put("file_name", this.remoteFileName);
        return HttpUploader.uploadFile(this.previewFile.getAbsolutePath(), this.remoteFileName, AppConfig.shortVideoThumbUploaderUrl, params);
    }
}
