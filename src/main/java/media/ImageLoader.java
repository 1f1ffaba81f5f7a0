/*
 * Holds DownloadTask, an AsyncTask that streams a URL into a file on a worker thread and reports
 * the outcome on the main thread. doInBackground returns either the saved path or the caught
 * exception as one Object, and onPostExecute sorts it by type into onDownloaded or onFailed.
 * Percentages go through publishProgress to the overridable updateProgress.
 */
package media;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class ImageLoader {

    /**
     * Downloads an image into a directory (the app's cache directory when none is given), under
     * the address's "file_name" parameter or else its last path part. Progress goes out in
     * percent; onDownloaded gets the file's path, onFailed the error.
     */
    @SuppressWarnings("deprecation")
    public abstract static class DownloadTask extends AsyncTask<Object, Object, Object> {

        private final Context context;
        private final String url;
        private final String saveDir;

        public DownloadTask(Context context, String url, String saveDir) {
            // The application context is kept so that a running download does not hold on to an
            // activity.
            this.context = context.getApplicationContext();
            this.url = url;
            this.saveDir = saveDir;
        }

        protected void updateProgress(Integer... progress) {
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            updateProgress((Integer[]) values);
        }

        protected abstract void onDownloaded(String filePath);

        protected abstract void onFailed(Exception e);

        @Override
        protected Object doInBackground(Object... params) {
            try {
                File dir = saveDir != null ? new File(saveDir) : context.getCacheDir();
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("无法创建目录：" + dir);
                }
                Uri uri = Uri.parse(url);
                // For ".../files/a.jpg?file_name=b.png" the file is b.png, and without the
                // parameter it is a.jpg. A URL with no path part leaves name null, which
                // String.valueOf turns into a file named "null".
                String name = uri.getQueryParameter("file_name");
                if (name == null) {
                    name = uri.getLastPathSegment();
                }
                // Only the name part is used, so the file stays inside dir.
                File file = new File(dir, new File(String.valueOf(name)).getName());

                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("下载失败，HTTP " + conn.getResponseCode() + "：" + url);
                    }
                    // The content length is -1 when the server sends none, and then no progress is
                    // published at all.
                    long total = conn.getContentLengthLong();
                    long done = 0;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (total > 0) {
                                // The percentage is computed in long before the int cast; for
                                // example, 4096 of 16384 bytes gives 409600 / 16384 = 25.
                                publishProgress((Object[]) new Integer[]{(int) (done * 100 / total)});
                            }
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                return file.getAbsolutePath();
            } catch (Exception e) {
                // Any failure, including a non-200 status or a directory that cannot be made, is
                // returned instead of thrown so that it reaches onFailed on the main thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof String) {
                onDownloaded((String) result);
            } else {
                onFailed((Exception) result);
            }
        }
    }
}
