package file;

import android.content.Context;
import android.net.Uri;

import com.blankj.utilcode.util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the content or file Uris that another app shared into local file paths the chat can send.
 */
public final class FileShareUtils {
    private FileShareUtils() {
    }

    /**
     * @return the path of each Uri's file, in order; a Uri that cannot be read is left out
     */
    public static ArrayList<String> getFilePaths(Context context, List<Uri> uris) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            File file = UriUtils.uri2File(uri);
            if (file != null) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }
}
