/*
 * Changes the profile avatar in three steps. changeAvatar starts the image picker or the camera.
 * The screen passes its activity result to handleActivityResult, which copies the chosen image
 * into the cache directory and uploads it on a background thread. Back on the main thread, it
 * records the new file name and reloads the avatar, or shows an error toast. changeAvatar must run
 * before a camera result arrives, because the photo is found at the Uri it stored rather than in
 * the result intent.
 */
package avatar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.more.UserActivity;
import com.renvovan.rbchat.network.http.HttpUploader;

import app.image.ImageFiles;
import app.image.PickerIntents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 个人信息界面更换头像（从相册选择、拍照）；选了新头像图片后（返回的data带图片uri）：上传为新头像，成功后刷新头像显示.
 */
public class ActivityResultHelper {
    private static final String TAG = ActivityResultHelper.class.getSimpleName();

    private final UserActivity activity;
    private final View mainView;
    /** 请求码（1、2为个人相册、声音）. */
    private static final int REQUEST_PICK_IMAGE = 3, REQUEST_TAKE_PHOTO = 4;
    /** 拍照时照片的输出Uri */
    private Uri photoUri = null;

    public ActivityResultHelper(UserActivity activity, View mainView) {
        this.activity = activity;
        this.mainView = mainView;
    }

    /** 更换头像：选图或拍照的结果由界面的onActivityResult交给handleActivityResult. */
    public void changeAvatar(boolean takePhoto) {
        if (takePhoto) {
            // The Uri is kept in a field because the camera writes to it and the result intent is
            // not read for camera requests.
            photoUri = ImageFiles.getTimestampedImageUri(activity, "avatar");
            PickerIntents.captureImage(activity, photoUri, REQUEST_TAKE_PHOTO);
        } else
            PickerIntents.pickImage(activity, REQUEST_PICK_IMAGE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        RosterElementEntity me = MyApplication.getInstance().getImManager().getLocalUserInfo();
        // For the camera the stored photoUri is used; for the picker the Uri comes from the result
        // data, and missing data gives null.
        final Uri uri = requestCode == REQUEST_TAKE_PHOTO ? photoUri : data == null ? null : data.getData();
        // A cancelled request, a missing image or an unknown local user ends here without a
        // message.
        if (resultCode != Activity.RESULT_OK || uri == null || me == null)
            return;
        // The uid plus the current milliseconds makes the name unique per upload, e.g.
        // "u1_123.jpg".
        final String fileName = me.getUser_uid() + "_" + System.currentTimeMillis() + ".jpg";
        final File file = new File(activity.getCacheDir(), fileName);
        // A fresh single-thread executor serves each result; shutdown right after submitting lets
        // the one task finish and the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean ok = false;
            // Any failure in opening, copying or uploading, including a null input stream, is
            // caught and leaves ok false.
            try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
                HashMap<String, String> params = new HashMap<>();
                params.put("user_uid", me.getUser_uid());
                params.put("file_name", fileName);
                ok = HttpUploader.upload(file.getAbsolutePath(), fileName, AppConfig.userAvatarUploaderUrl, params);
            } catch (Exception e) {
                Log.w(TAG, "头像上传失败", e);
            }
            // The lambda below needs an effectively final copy of the result.
            final boolean uploaded = ok;
            // Posting through the view moves the UI update onto the main thread.
            mainView.post(() -> {
                if (uploaded) {
                    // The local user entry takes the new file name only after a successful upload.
                    me.setUserAvatarFileName(fileName);
                    activity.loadAvatar();
                } else {
                    WidgetUtils.showToast(activity, "头像上传失败，请稍后再试", WidgetUtils.ToastType.ERROR);
                }
            });
        });
        executor.shutdown();
    }
}
