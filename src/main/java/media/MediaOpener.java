/*
 * Builds ACTION_SEND intents and opens the system chooser for them. Text goes as EXTRA_TEXT, while
 * images and files go through share, which turns the path into a content Uri and grants the
 * receiving app read access. shareFile picks the MIME type from the file name's extension.
 */
package media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.renvovan.rbchat.MyApplication;

import java.io.File;

import app.image.ImageFiles;

/**
 * Hands a chat message's text, image or file to another app through the system share sheet.
 */
public abstract class MediaOpener {

    public static void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Context app = MyApplication.getInstance();
        // Started from the application context rather than an activity, so the chooser needs
        // FLAG_ACTIVITY_NEW_TASK to open.
        app.startActivity(Intent.createChooser(intent, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareImage(Activity activity, String filePath) {
        share(activity, new File(filePath), "image/*");
    }

    public static void shareFile(Activity activity, String filePath, String fileName) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        share(activity, new File(filePath), mimeType != null ? mimeType : "*/*");
    }

    private static void share(Activity activity, File file, String mimeType) {
        Uri uri = ImageFiles.getFileUri(file);
        // When no Uri can be made for the file, nothing is shared and the caller is not told.
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }
}
