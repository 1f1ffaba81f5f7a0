/*
 * Records microphone audio as AMR narrowband into a file the caller names. While recording, a
 * main-thread ticker reports elapsed time and peak amplitude to the subclass every 100 ms. The
 * synchronized start and stop methods share the recorder, start time and path with the ticker,
 * which stops itself once recorder is null.
 */
package media;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

/**
 * 录音：录到给定的文件，录音期间每100毫秒回调一次时长与音量（振幅）.
 */
public abstract class VoiceRecorder {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder = null;
    private String filePath = null;
    private long startTime = 0;
    private long duration = 0;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Read into a local once, so a stopRecording on another thread that clears the field
            // cannot null it in the middle of a tick.
            MediaRecorder r = recorder;
            if (r == null)
                return;
            duration = System.currentTimeMillis() - startTime;
            onDurationUpdate(duration);
            double volume = 0;
            try {
                // If getMaxAmplitude throws, volume stays 0 for this tick and the ticker keeps
                // running.
                volume = r.getMaxAmplitude();
            } catch (Exception ignored) {
            }
            onVolumeUpdate(volume);
            handler.postDelayed(this, 100);
        }
    };

    public VoiceRecorder(Activity activity) {
        this.activity = activity;
    }

    /** 开始录音到filePath（可在后台线程调用）. */
    public synchronized void startRecording(String filePath) throws Exception {
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setOutputFile(filePath);
            r.prepare();
            r.start();
        } catch (Exception e) {
            // Releasing on failure frees the microphone. The fields below are set only after start
            // succeeds, so isRecording stays false.
            r.release();
            throw e;
        }
        this.filePath = filePath;
        this.recorder = r;
        this.startTime = System.currentTimeMillis();
        handler.post(ticker);
    }

    /** 停止录音，返回录音文件路径. */
    public synchronized String stopRecording() {
        MediaRecorder r = recorder;
        // Cleared before the callback is removed, so a tick already queued sees null and does not
        // reschedule itself.
        recorder = null;
        handler.removeCallbacks(ticker);
        if (r != null) {
            duration = System.currentTimeMillis() - startTime;
            try {
                // If stop throws, release still runs and the exception reaches the caller in place
                // of the path.
                r.stop();
            } finally {
                r.release();
            }
        }
        return filePath;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** 最近一次录音的时长（毫秒）. */
    public long getDuration() {
        return duration;
    }

    public void reset() {
        duration = 0;
        filePath = null;
    }

    protected abstract void onDurationUpdate(long durationInMillis);

    protected abstract void onVolumeUpdate(double volume);
}
