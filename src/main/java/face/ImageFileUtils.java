package face;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo files of the face setting screen, and the user key that the face server files faces under.
 */
public final class ImageFileUtils {
    /** Request code under which the face setting screen reads the photo file. */
    private static final int REQUEST_PHOTO_FILE = 3;

    private ImageFileUtils() {
    }

    /**
     * The key the face server keeps this user's faces under: nickname and uid joined by "_", the
     * same key the face setting screen registers with.
     */
    public static String getUserId() {
        RosterElementEntity user = MyApplication.getInstance().getImManager().getLocalUserInfo();
        return user == null ? "" : user.getNickname() + "_" + user.getUser_uid();
    }

    /** The file that holds the photo being registered or verified. */
    public static String getImagePath(Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(dir != null ? dir : activity.getFilesDir(), "face_photo.jpg").getAbsolutePath();
    }

    /** Writes the bitmap to the photo file as a JPEG. */
    public static void saveBitmap(Activity activity, Bitmap bitmap) {
        try (OutputStream out = new FileOutputStream(getImagePath(activity))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a picked image into the photo file and hands it to the screen as a photo result, which
     * reads, scales and rotates it from there.
     */
    public static void handlePickedImage(Activity activity, Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(getImagePath(activity))) {
            if (in == null) return;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Toast.makeText(activity, "图片读取失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            activity.createPendingResult(REQUEST_PHOTO_FILE, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                    .send(activity, Activity.RESULT_OK, null);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /** The rotation in degrees that the photo's EXIF orientation asks for. */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Tells the user that the face server did not register the photo, with its reply if any. */
    public static void showUploadError(Object response) {
        String detail = response == null ? "" : "：" + response;
        Toast.makeText(Utils.getApp(), "人脸注册失败" + detail, Toast.LENGTH_LONG).show();
    }
}
