/*
 * Opens a chooser over GET_CONTENT for any image type; the picked Uri comes back in the caller's
 * onActivityResult under the given request code.
 */
package helper;

import android.app.Activity;
import android.content.Intent;

/**
 * 从相册选一张图片，结果以requestCode返回调用的activity.
 */
public abstract class PhotoPicker {
    public static void choosePhoto(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }
}
