/*
 * Runs the follow-up step after a short video has finished uploading. It looks for the video's
 * first-frame preview image in the first-frame directory. If the image exists and a local user is
 * known, it starts a PreviewImageUploadTask, which later sets the message's secondary status and
 * notifies. If no task is started, the same status and notification happen here instead. After
 * that, the caller's observer is signalled with null arguments.
 */
package app.videoupload;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.io.File;
import java.util.Observer;

/**
 * 处理短视频第一针图片上传等逻辑.
 */
class FirstFrameUploader extends VideoUploader.UploadCallback {
    /**
     * Signalled each time finishUpload returns. It may be null.
     */
    final Observer observer;
    final String fileMd5;
    final String fileName;
    final String filePath;

    /**
     * The MD5 comes before the name here, unlike the order used by notifyObserver and the listener
     * callbacks.
     */
    FirstFrameUploader(Context context, Message message, String fileMd5, String fileName, String filePath, Observer observer) {
        super(context, message);
        this.fileMd5 = fileMd5;
        this.fileName = fileName;
        this.filePath = filePath;
        this.observer = observer;
    }

    @Override
    protected void finishUpload() {
        // Stays 1 unless the preview task is started, so the finally block can tell whether
        // finishing the status is left to that task.
        int i = 1;
        try {
            // Both the remote key and the local preview file name are derived through
            // VideoFileHelper, from the MD5 and the video's name.
            String key = VideoFileHelper.buildKey(this.fileMd5);
            String fileName = VideoFileHelper.buildFileName(this.fileName);
            File previewFile = new File(VideoFileHelper.getFirstFrameDir() + fileName);
            if (previewFile.exists()) {
                Log.i(VideoUploader.TAG, "【短视频上传-上传首帧预览图】首帧预览图已存在，马上进入上传逻辑....（文件位置：" + previewFile.getAbsolutePath() + "）");
                RosterElementEntity localUser = MyApplication.getInstance().getImManager().getLocalUserInfo();
                if (localUser != null) {
                    i = 0;
                    new PreviewImageUploadTask(this, MyApplication.getInstance(), false, localUser, key, previewFile).execute();
                } else {
                    Log.w(VideoUploader.TAG, "【短视频上传-上传首帧预览图】localUser==null，本次上传没有继续【NO】!");
                }
            } else {
                Log.w(VideoUploader.TAG, "【短视频上传-上传首帧预览图】首帧预览图文件不存，本次上传没有继续【NO】!");
            }
        } catch (Exception e) {
            Log.w(VideoUploader.TAG, "【短视频上传-处理首帧预览图】上传首帧逻辑时出错了【NO】，原因：" + e.getMessage(), e);
        } finally {
            // without a started preview upload the status is finished here
            if (i != 0) {
                this.message.setSendStatusSecondary(3);
                notifyObserver(this.fileName, this.fileMd5, this.filePath);
            }
        }
        // Runs whether the preview upload was started, skipped for a missing file or user, or
        // abandoned after a caught exception.
        if (this.observer != null) {
            this.observer.update(null, null);
        }
    }
}
