/*
 * Opens the system content picker, the image picker or the camera once the permission it needs is
 * granted. Each public method asks PermissionHelper for storage or camera permission and passes a
 * callback lambda that builds and starts the intent. The result comes back to onActivityResult of
 * the given fragment or activity under the caller's requestCode. For the camera, the photo is
 * written to the Uri the caller passes in, so the caller must keep that Uri to read the picture
 * once the result arrives.
 */
package app.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.StringUtils;

import java.util.Observable;

import app.permission.PermissionHelper;

/**
 * 选取图片相关的Intent帮助类
 */
public abstract class PickerIntents {

    /**
     * 启动一个拾取内容的intent
     */
    public static void pickContent(final Fragment fragment, final String mimeType, final int requestCode) {
        // getActivity returns null for a fragment that is not attached, so this must be called
        // while the fragment is attached.
        PermissionHelper.requestStoragePermission(fragment.getActivity(),
                (o, arg) -> PickerIntents.startGetContent(mimeType, fragment, requestCode, o, arg), null);
    }

    private static void startGetContent(String mimeType, Fragment fragment,
                                        int requestCode, Observable o, Object arg) {
        String type = StringUtils.isEmpty(mimeType) ? "*/*" : mimeType;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        // Limits the choice to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        //支持同时选取多张图片，不加的话，则默认为单选。
        if("image/*".equals(mimeType)) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Started from the fragment, so the result reaches the fragment's onActivityResult, not
        // only the activity's.
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动一个拾取图片的intent
     */
    public static void pickImage(Activity activity, int requestCode) {
        // Storage permission is asked for before the picker opens; the picker itself starts only
        // from the callback.
        PermissionHelper.requestStoragePermission(activity,
                (o, arg) -> PickerIntents.startImagePicker(activity, requestCode, o, arg), null);
    }

    private static void startImagePicker(Activity activity, int requestCode,
                               Observable o, Object arg) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");//选择图片
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动一个照相的intent，照片输出到imgTempUri
     */
    public static void captureImage(Activity activity, final Uri imgTempUri, int requestCode) {
        // Only camera permission is asked for here; the target Uri must already be writable by the
        // camera app.
        PermissionHelper.requestCameraPermission(activity,
                (o, arg) -> PickerIntents.startCaptureFromActivity(imgTempUri, activity, requestCode, o, arg), null);
    }

    /**
     * 启动一个照相的intent，照片输出到imgTempUri
     */
    public static void captureImage(final Fragment fragment, final Uri imgTempUri, int requestCode) {
        PermissionHelper.requestCameraPermission(fragment.getActivity(),
                (o, arg) -> PickerIntents.startCaptureFromFragment(imgTempUri, fragment, requestCode, o, arg), null);
    }

    private static void startCaptureFromFragment(Uri imgTempUri, Fragment fragment, int requestCode,
                                                 Observable o, Object arg) {
        Intent intent = new Intent();
        // A FileProvider Uri, which getFileUri builds from Android N on, needs these grants so the
        // camera app can write the photo into it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 读写权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to this Uri rather than returning it in the result
        // intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgTempUri);
        fragment.startActivityForResult(intent, requestCode);
    }

    private static void startCaptureFromActivity(Uri imgTempUri, Activity activity, int requestCode,
                                                 Observable o, Object arg) {
        Intent intent = new Intent();
        // Same grants and steps as the fragment version; only the object starting the activity and
        // receiving the result differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 读写权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgTempUri);
        // The result arrives in the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}
