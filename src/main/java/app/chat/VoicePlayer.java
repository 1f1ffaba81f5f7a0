/*
 * Plays a voice message from the voice cache directory, first downloading it on a one-off
 * background thread when the file is missing. Only one MediaPlayer exists at a time: starting a
 * new one releases the old one. Completion or release stops playback, clears the current message
 * and refreshes the adapter. Subclasses hold which message is current, and the list asks
 * isCurrentMessage to draw the playing state.
 */
package app.chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.BaseAdapter;

import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.voice.VoiceFileUtils;

/**
 * 聊天列表中语音消息的播放：本地没有该语音文件时先下载，播放中的消息由子类记住（列表据此显示播放动画）.
 */
public abstract class VoicePlayer {
    private static final String TAG = VoicePlayer.class.getSimpleName();

    private final Activity activity;
    private final BaseAdapter adapter;
    private MediaPlayer player = null;

    public VoicePlayer(Activity activity, BaseAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    /** 正在播放的消息. */
    protected abstract Message getCurrentMessage();

    /** 记住正在播放的消息（null表示没有）. */
    protected abstract void updateItem(Message msg);

    public boolean isCurrentMessage(Message m) {
        // This is an identity comparison, not equals, so only the very same Message object counts.
        return m != null && m == getCurrentMessage();
    }

    /** 把m设为（playing为true）或取消为正在播放的消息，并刷新列表. */
    public void updateMessageView(Message m, boolean playing) {
        updateItem(playing ? m : null);
        adapter.notifyDataSetChanged();
    }

    /**
     * 播放语音消息m（消息内容为语音文件名），本地没有时先下载.
     *
     * @return false表示无法播放
     */
    public boolean playVoice(Message m, boolean needDump) {
        final String fileName = m.getText();
        if (fileName == null)
            return false;
        // The message text is the file name, appended to the cache directory, which already ends
        // in a separator.
        final File file = new File(VoiceFileUtils.getVoiceCacheDir(activity) + fileName);
        if (file.exists())
            return startPlayer(m, file);
        final String url = VoiceFileUtils.getVoiceDownloadUrl(activity, fileName);
        if (url == null)
            return false;
        // A new single-thread executor is created per download and shut down right after the task
        // is submitted, so its thread ends once the task finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean ok = download(url, file);
            // Back on the UI thread, the result is dropped if this message is no longer current. A
            // failed download or a failed start releases the player and clears the playing state.
            activity.runOnUiThread(() -> {
                if (!isCurrentMessage(m))
                    return;
                if (!ok || !startPlayer(m, file))
                    release();
            });
        });
        executor.shutdown();
        // Returning true here means only that the download started, not that playback succeeded.
        return true;
    }

    /** 停止播放并清除正在播放的消息. */
    public void release() {
        if (player != null) {
            try {
                // stop can throw when the player is not in a playable state. That is ignored so
                // the release below still runs.
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
        updateMessageView(null, false);
    }

    private boolean startPlayer(Message m, File file) {
        try {
            if (player != null)
                player.release();
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            // prepare is synchronous, so the local file is ready before start. Completion releases
            // everything.
            player.setOnCompletionListener(mp -> release());
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "语音播放失败：" + file, e);
            return false;
        }
    }

    private static boolean download(String url, File file) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != 200)
                return false;
            // The download goes into a .tmp file and is renamed only after a full copy. This keeps
            // a partial file from passing the exists check as a cached file.
            File tmp = new File(file.getPath() + ".tmp");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream, and the > 0 test stops the loop there.
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            }
            return tmp.renameTo(file);
        } catch (Exception e) {
            Log.w(TAG, "语音下载失败：" + url, e);
            return false;
        }
    }
}
