/*
 * Starts a resumable short-video upload and routes its progress into the chat Message. uploadVideo
 * first checks for an upload manager, then for a duplicate task or pending query on the same MD5,
 * then for complete arguments. It then asks the server in the background how much of the file it
 * already holds. The answer either ends early as a success or adds an UploadTask starting at the
 * matching chunk. UploadCallback is that task's listener: it writes progress and status into the
 * message, notifies the manager's observer, and on success calls finishUpload so a subclass can
 * run a follow-up step.
 */
package app.videoupload;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Observer;
import java.util.Set;

import upload.UploadListener;
import upload.UploadManager;
import upload.UploadTask;
import util.StringUtils;

@SuppressWarnings("unused")
public abstract class VideoUploader {
    public static final String TAG = "b";

    // MD5 keys whose server query has started but whose task has not been added yet.
    private static final Set<String> PENDING_QUERIES = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Every path that starts neither a query nor a task calls onError on a fresh
     * FirstFrameUploader, so the message is marked failed. The observer argument only reaches that
     * uploader.
     */
    public static void uploadVideo(Context context, String fileName, String filePath, String fileMd5, Message message, Observer observer) {
        FirstFrameUploader ffu = new FirstFrameUploader(context, message, fileMd5, fileName, filePath, observer);
        UploadManager uploadManager = MyApplication.from(context).getImManager().getUploadTaskManager();
        // Without a manager nothing can run the task, so the message is failed and the user is
        // shown an alert.
        if (uploadManager == null) {
            ffu.onError(fileName, fileMd5, filePath, -1, -1, -1);
            WidgetUtils.showAlert(context, "提示", "短视频上传失败，请重启APP后再试！");
        } else {
            // Both checks key on the MD5. containsTask covers tasks already queued, and
            // PENDING_QUERIES covers the gap while the server query is in flight.
            if (uploadManager.containsTask(fileMd5) || PENDING_QUERIES.contains(fileMd5)) {
                Log.w(TAG, "【短视频上传】要上传大文件：" + filePath
                        + "， 已存在相同的上传任务，本次任务没有继续！");
                ffu.onError(fileName, fileMd5, filePath, -1, -1, -1);
            } else {
                if (filePath != null && fileName != null && fileMd5 != null) {
                    final RosterElementEntity localUser = MyApplication.from(context).getImManager().getLocalUserInfo();
                    if (localUser != null) {
                        // Registered before execute, so a second call for the same file made while
                        // the query runs is turned away by the check above.
                        PENDING_QUERIES.add(fileMd5);
                        // The breakpoint query runs in doInBackground off the main thread, and its
                        // answer is handled in onPostExecute on the main thread.
                        new AsyncTask() {
                            @Override
                            protected Object
                            doInBackground(Object[] paramArrayOfObject) {
                                return queryUploadInfo((String[])paramArrayOfObject);
                            }

                            protected DataFromServer
                            queryUploadInfo(String... paramVarArgs) {
                                // The varargs are ignored; the MD5 and uid are captured from the
                                // enclosing method.
                                return HttpRestHelper.queryBreakpointInfo(fileMd5, localUser.getUser_uid(), 1);
                            }

                            @Override
                            protected void
                            onPostExecute(Object paramObject) {
                                // Cleared before handling, so every outcome, including failures,
                                // releases the MD5.
                                PENDING_QUERIES.remove(fileMd5);
                                handleResult((DataFromServer)paramObject);
                            }

                            protected void
                            handleResult(DataFromServer fromServer) {
                                // A null response or a call the server reports as failed ends the
                                // upload through onError.
                                if ((fromServer == null) || (!fromServer.isSuccess())) {
  //if failed
                                    Log.w(TAG, "【短视频上传】从服务端查询该文件的信息失败了，原因是：" + (fromServer != null ? fromServer.getReturnValue() : null) + "，本次任务没有继续！（videoFilePath=" + filePath + ", videoFileName=" + fileName + ", videoFileMd5=" + fileMd5 + "）");
                                    ffu.onError(fileName, fileMd5, filePath, -1, -1, -1);
  //if success
                                } else {
                                    if (fromServer.getReturnValue() != null) {
                                        JSONObject localJSONObject = HttpRestHelper.parseJsonObject((String)fromServer.getReturnValue());
                                        String retCode = localJSONObject.getString("retCode");
                                        String chunkCountInServer = localJSONObject.getString("chunkCount");
                                        // The start chunk stays 1, the value used for a file never
                                        // uploaded, unless retCode is "2".
                                        int tempi = 1;
                                        Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回，数据结果：retCode=" + retCode + ", chunkCountInServer=" + chunkCountInServer + "（videoFilePath=" + filePath + ", videoFileName=" + fileName + ", videoFileMd5=" + fileMd5 + "）");
                                        // retCode "1" means the server already holds the whole
                                        // file. Success is reported with -1 chunk counts, which
                                        // still runs finishUpload and so the preview upload.
                                        if ("1".equals(retCode)) {
                                            Log.i(TAG, "【短视频上传】大文件：" + filePath + "已经存在于服务器，本次不需要重复上传文件了！【END】");
                                            ffu.onUploadSuccess(fileName, fileMd5, filePath, -1, -1);
                                            return;
                                        }
                                        if ("2".equals(retCode)) {   // need continue upload
                                            // For example, a chunkCount of "5" gives a start chunk
                                            // of 5. The value 1 is given as the default.
                                            tempi = StringUtils.parseIntOrDefault(chunkCountInServer, 1);
                                            Log.i(TAG, "【短视频上传】大文件：" + filePath + "的第" + chunkCountInServer + "块已经上传，本次将从第" + tempi + "块续传。。。");
                                        } else {
                                            // Any retCode other than "1" or "2" lands here and
                                            // uploads from chunk 1.
                                            Log.d(TAG, "【短视频上传】大文件：" + filePath + "从未上传过，本次将从第1块开始从头上传。。。。。。");
                                        }
                                        if (uploadManager != null) {
                                            // The task key is the MD5, the same value containsTask
                                            // checks, so a second upload of the same file is
                                            // rejected.
                                            String key = fileMd5;
                                            Log.i(TAG, "【短视频上传】要上传的大文件路径是：" + filePath + "，" + " 上传马上开始.......");
                                            UploadTask.Builder task = new UploadTask.Builder();
                                            task.setFileName(fileName);
                                            task.setFileMd5(fileMd5);
                                            task.setUploadUrl(AppConfig.shortVideoUploaderUrl);
                                            task.setFilePath(filePath);
                                            task.setStartChunk(tempi);
                                            task.setKey(key);
                                            // ffu receives the task's progress, pause, error and
                                            // success callbacks.
                                            task.setListener(ffu);
                                            uploadManager.addTask(task.build());
                                        } else {
                                            Log.w(TAG, "【短视频上传】UploadManager不能是null，本次上传取消!");
                                            ffu.onError(fileName, fileMd5, filePath, -1, -1, -1);
                                        }
                                    } else {
                                        Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！（videoFilePath=" + filePath + ", videoFileName=" + fileName + ", videoFileMd5=" + fileMd5 + "）");
                                        ffu.onError(fileName, fileMd5, filePath, -1, -1, -1);
                                    }
                                }
                            }
                        }.execute(new String[0]);
                    } else {
                        Log.w(TAG, "【短视频上传】上传短视频时，localUser不应为null，本次上传取消!");
                        ffu.onError(fileName, fileMd5, filePath, -1, -1, -1);
                    }
                } else {
                    Log.w(TAG, "【短视频上传】相关参数不能为空，本次上传取消（videoFilePath=" + filePath + ", videoFileName=" + fileName + ", videoFileMd5=" + fileMd5 + "）!");
                    ffu.onError(fileName, fileMd5, filePath, -1, -1, -1);
                }
            }
        }
    }

    @SuppressWarnings("all")
    abstract static class UploadCallback implements UploadListener {
        protected Message message;
        protected Context context;

        public UploadCallback(Context context, Message message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void onError(String fileName, String fileMd5, String filePath, int c, int ci, int tc) {
            // The chunk index is logged as ci - 1. For example, ci 3 of tc 10 logs 2/10, while the
            // early-exit calls pass -1 for all three values and log -2/-1.
            Log.w(TAG, "【短视频上传-onError】errorCode=" + c + ",file=" + fileName + ", chunk/chunks=" + (ci - 1) + "/" + tc);
            // mark the message as failed
            message.setSendStatusSecondary(4);
            message.setSendStatus(2);
            notifyObserver(fileName, fileMd5, filePath);
        }

        @Override
        public void onPause(String fileName, String fileMd5, String filePath, int cc, int tc) {
            // Only logs; the message's status is left as it was.
            Log.i(TAG, "【短视频上传-onPause】" + fileName + ", chunk/chunks=" + (cc - 1) + "/" + tc);
        }

        @Override
        public void onUploadSuccess(final String fileName, final String fileMd5, final String filePath, int cc, int tc) {
            Log.i(TAG, "【短视频上传-onUploadSuccess】" + fileName + ", chunk/chunks=" + (cc - 1) + "/" + tc);
            // Progress is set to 100 and observers are notified before finishUpload, so that
            // notification reports full progress before the preview step begins.
            message.setSendStatusSecondaryProgress(100);
            notifyObserver(fileName, fileMd5, filePath);
            // finishUpload实现类: FirstFrameUploader
            finishUpload();
        }

        @Override
        public void onUploading(String fileName, String fileMd5, String filePath, int progress, int cc, int tc) {
            Log.d(TAG, "【短视频上传-onUploading-[" + (cc - 1) + "/" + tc + "]-%" + progress + "】" + fileName + ",上传进度：" + progress);
            // Each progress event resets the secondary status to 2 along with the percentage, then
            // notifies.
            message.setSendStatusSecondary(2);
            message.setSendStatusSecondaryProgress(progress);
            notifyObserver(fileName, fileMd5, filePath);
        }

        protected void notifyObserver(final String fileName, final String fileMd5, final String filePath) {
            // The observer is looked up on every call rather than kept. When the manager or its
            // observer is missing, the update is dropped.
            UploadManager tm = MyApplication.from(context).getImManager().getUploadTaskManager();
            Observer o = tm != null ? tm.getObserver() : null;
            if (o != null) {
                // The payload is a three-element array of name, MD5 and path; the Observable
                // argument is null.
                o.update(null, new Object[]{fileName, fileMd5, filePath});
            }
        }

        /**
         * Called from onUploadSuccess, both after a real upload and when the server already holds
         * the file.
         */
        abstract protected void finishUpload();
    }
}
