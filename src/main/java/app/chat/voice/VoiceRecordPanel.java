/*
 * Runs a voice-message recording overlay. startRecording shows the animation, plays a cue and
 * creates the one-minute countdown on the UI thread, then starts the recorder on a background
 * thread. The send button or sendRecording stops and sends the file, the cancel button stops and
 * deletes it, and the end of the countdown stops and asks whether to send. The recorder object is
 * the lock shared by that background start and stopAndReset, and startTask lets a stop cancel a
 * start that has not run yet. Subclasses supply findViewById and dismiss.
 */
package app.chat.voice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import media.CountdownTimer;
import media.VoiceRecorder;

import app.image.SoundEffects;

import files.FileUtils;

public abstract class VoiceRecordPanel {
    private static final String TAG = "c";

    /**
     * 用于将毫秒数转换成xx:xx(分钟：秒)格式的文本。
     */
    public final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("mm:ss");
    static {
        // It formats a duration in milliseconds, so no time zone's offset may shift the minutes.
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Used as the context for animations, dialogs, toasts, sounds and the voice cache path.
     */
    private Activity activity = null;
    /** 聊天界面目标信息：uid或gid */
    private String targetId = null;
    /** 聊天界面目标信息：chat_type */
    private String chatType = null;

    /** 录音中时显示的录音框 */
    private ViewGroup recordFrame = null;
    /** 录音光效的旋转动画 */
    private Animation lightRotateAnim = null;
    /** 语音振幅动画图像组件 */
    private ImageView volumeView = null;
    /** 语音信号动画图像组件 */
    private ImageView lightEffectView = null;
    /** 录音时长组件 */
    private TextView durationView = null;
    /** 发送按钮组件 */
    private View sendView = null;
    /** 取消按钮组件(这段语音按钮) */
    private Button cancelButton = null;

    /**
     * 语音录制器对象。
     */
    private VoiceRecorder recorder = null;
    // 录音倒计时（最多1分钟）
    private CountdownTimer countdownTimer = null;

    /** The background start of the latest recording; a stop before it has run cancels it. */
    private AsyncTask startTask = null;

    /**
     * initViews must run before bindListeners, which sets listeners on the views it looks up.
     * findViewById is called from this constructor, so it runs before the subclass constructor
     * assigns its own fields.
     */
    public VoiceRecordPanel(Activity activity, String targetId, String chatType) {
        this.activity = activity;
        this.targetId = targetId;
        this.chatType = chatType;

        // 初始化录音器
        initRecorder();
        // 初始化录音界面
        initViews();
        // 绑定所有UI事件监听器
        bindListeners();

        // 清理1小时以前遗留的"temp_"开头的语音临时文件
        cleanOldTempFiles(activity, 3600000L, "temp_");
    }

    /**
     * 停止并释放录音倒计时器。
     */
    private void stopCountdown() {
        // Nulling the field makes a second call do nothing, so each stop path can call this
        // freely.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * 扫描并删除一定时间以前创建的临时文件。
     *
     * @param c 上下文引用
     * @param maxSaveTimeInMillis 扫描后将删除maxSaveTimeInMillis毫秒之前创建的的临时文件
     * @param filePrefix 文件名前缀
     */
    public static void deleteExpiredFiles(Context c, final long maxSaveTimeInMillis, String filePrefix) {
        // A file's age is measured from lastModified. With maxSaveTimeInMillis 3600000, a file
        // changed 4000000 ms ago is deleted and one changed 1000000 ms ago is kept. Any exception
        // is logged and ends the scan.
        try {
            File fullPathDir = new File(VoiceFileUtils.getVoiceCacheDir(c));
            // 语音缓存文件夹存在
            if (fullPathDir.exists()) {
                // 文件过滤获取所有非法录音文件
                File[] illegleFiles = fullPathDir.listFiles(new PrefixFileFilter(filePrefix));
                // 找到非法的文件
                if (illegleFiles != null && illegleFiles.length > 0) {
                    for (File f : illegleFiles) {
                        if (f.isFile() && f.exists()) {
                            // 下面计算的目标文件距今的存活时间
                            long fileCurrentSurvivalTime = System.currentTimeMillis() - f.lastModified();
                            // 存活时间超过了最大生存期
                            if (fileCurrentSurvivalTime >= maxSaveTimeInMillis) {
                                Log.d(TAG, "文件" + f.getAbsolutePath() + "距今已" + fileCurrentSurvivalTime + "毫秒(超过了最大生存期"+maxSaveTimeInMillis+")了，即将被删除！");
                                f.delete();
                            }
                            // 存活时间没有超过最大生存期
                            else {
                                Log.d(TAG, "文件" + f.getAbsolutePath() + "距今只有" + fileCurrentSurvivalTime + "毫秒(没有超过最大生存期"+maxSaveTimeInMillis+")，无需被删除.");
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "清理目录" + VoiceFileUtils.getVoiceCacheDir(c) + "下的临时语音文件时出错了，" + ex.getMessage(), ex);
        }
    }

    /**
     * 在后台清除一定时间以前产生的语音临时文件。
     *
     * @param c 上下文引用
     * @param maxSaveTimeInMillis 扫描后将删除maxSaveTimeInMillis毫秒之前创建的的临时文件
     * @param filePrefix 文件名前缀
     */
    public static void cleanOldTempFiles(final Context c, final long maxSaveTimeInMillis, final String filePrefix) {
        // Runs deleteExpiredFiles on AsyncTask's background executor, so the directory scan does
        // not block the caller.
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {
                deleteExpiredFiles(c, maxSaveTimeInMillis, filePrefix);
                return null;
            }
        };
        asyncTask.execute();
    }

    /**
     * With cancel true the recording is stopped and its file deleted before dismiss. With false
     * only dismiss runs; the countdown dialog uses this after onFinish has already stopped the
     * recording and kept the file.
     */
    private void finishRecording(boolean cancel) {
        // 停止录音、倒数、复位UI等
        if (cancel)
            stopAndReset(true);
        // 停止录音走人
        dismiss();
    }

    /**
     * 缺省的textView更新录音时长方法。
     *
     * @param timeFormatter 要使用的日期格式器
     * @param durationTextView 要被更新的textview
     * @param durationInMills 录音时长，单位：毫秒
     */
    public static void showDuration(SimpleDateFormat timeFormatter, TextView durationTextView, long durationInMills) {
        // format receives the long boxed as a Long, which SimpleDateFormat reads as epoch
        // milliseconds. With TIME_FORMAT in UTC, 65000 shows as 01:05 and 0 as 00:00. Minutes wrap
        // after 59, which lies beyond the 60-second countdown.
        durationTextView.setText(timeFormatter.format(durationInMills));
    }

    /**
     * 缺省的录音音量（把音量(振幅)大小转换为动画的ImageView）显示处理方法。
     *
     * @param volumeView 用于显示录音音量动画的ImageView组件
     * @param imgU 当前录音音量(振幅)
     */
    public static void setVolumeLevelImage(ImageView volumeView, double imgU) {
        // The levels roughly double at each step: 1000 falls between 800 and 1600 and shows
        // record_animate_04. A value exactly on a boundary, such as 400.0 or 28000.0, matches no
        // branch and leaves the previous image.
        if (imgU < 200.0) {
            volumeView.setImageResource(R.drawable.record_animate_01);
        } else if (imgU > 200.0 && imgU < 400.0) {
            volumeView.setImageResource(R.drawable.record_animate_02);
        } else if (imgU > 400.0 && imgU < 800.0) {
            volumeView.setImageResource(R.drawable.record_animate_03);
        } else if (imgU > 800.0 && imgU < 1600.0) {
            volumeView.setImageResource(R.drawable.record_animate_04);
        } else if (imgU > 1600.0 && imgU < 3200.0) {
            volumeView.setImageResource(R.drawable.record_animate_05);
        } else if (imgU > 3200.0 && imgU < 5000.0) {
            volumeView.setImageResource(R.drawable.record_animate_06);
        } else if (imgU > 5000.0 && imgU < 7000.0) {
            volumeView.setImageResource(R.drawable.record_animate_07);
        } else if (imgU > 7000.0 && imgU < 10000.0) {
            volumeView.setImageResource(R.drawable.record_animate_08);
        } else if (imgU > 10000.0 && imgU < 14000.0) {
            volumeView.setImageResource(R.drawable.record_animate_09);
        } else if (imgU > 14000.0 && imgU < 17000.0) {
            volumeView.setImageResource(R.drawable.record_animate_10);
        } else if (imgU > 17000.0 && imgU < 20000.0) {
            volumeView.setImageResource(R.drawable.record_animate_11);
        } else if (imgU > 20000.0 && imgU < 24000.0) {
            volumeView.setImageResource(R.drawable.record_animate_12);
        } else if (imgU > 24000.0 && imgU < 28000.0) {
            volumeView.setImageResource(R.drawable.record_animate_13);
        } else if (imgU > 28000.0) {
            volumeView.setImageResource(R.drawable.record_animate_14);
        }
    }

    private void sendVoice(String fileFullPath) {
        // 录音文件有效
        if (fileFullPath != null) {
            // The duration is read from recorder at send time, after the stop in stopAndReset. A
            // null path means nothing was recording or stopping failed, and then only a warning
            // toast appears.
            new AudioSender(this.activity, this.chatType, this.targetId, fileFullPath, recorder.getDuration()).send();
        } else {
            // 录音文件无效
            WidgetUtils.showToast(this.activity, this.activity.getString(R.string.chat_sendvoice_voice_file_invalid),
                    WidgetUtils.ToastType.WARN);
        }
    }

    /**
     * 录音时显示/隐藏录音动画业务方法。
     *
     * @param visfalm true表示显示，否则隐藏
     */
    private void showRecordingAnimation(boolean visfalm) {
        // 显示录音动画
        if (visfalm) {
            // recordFrame visibility and the rotation on lightEffectView are switched together, so
            // each path that hides the frame also clears the animation.
            lightEffectView.startAnimation(lightRotateAnim);
            lightRotateAnim.setInterpolator(new LinearInterpolator());

            recordFrame.setVisibility(View.VISIBLE);
        }
        // 隐藏录音动画
        else {
            recordFrame.setVisibility(View.GONE);
            lightEffectView.clearAnimation();
            lightRotateAnim.setInterpolator(null);
        }
    }

    private void startCountdown() {
        // 先停掉之前的倒计时器
        stopCountdown();

        // 60000 ms is the recording limit. At the end, stopAndReset(false) keeps the file so the
        // first dialog listener can dismiss and send it. The second listener dismisses and then
        // calls finishRecording(false), so dismiss runs twice on that path.
        this.countdownTimer = new CountdownTimer(60000) {
            @Override
            protected void onFinish() {
                // 停止录音、倒数、复位UI等
                final String filePath = stopAndReset(false);
                new com.eva.android.widget.alert.a_2.a_3(activity)
                        .k(R.string.general_prompt)
                        .e(activity.getString(R.string.chat_playvoice_send_for_at_max_hint))
                        .i(R.string.chat_playvoice_send_for_at_max, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 关闭录音框
                                dismiss();
                                // 立即发送
                                sendVoice(filePath);
                            }
                        })
                        .f(R.string.general_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 关闭录音框
                                dismiss();
                                // 标准结束录音并关闭界面
                                finishRecording(false);
                            }
                        })
                        .n();
            }
        };
    }

    /**
     * 停止语音录制，并在需要时清空录音生成的文件。
     *
     * @param autoDeleteFile
     *            是否删除录制产生的临时文件
     */
    private String stopRecordingAndGetFile(boolean autoDeleteFile) {
        // 停止最多可以录1分钟的倒计时器
        stopCountdown();
        // 当前确存在录音时才需要执行下面的停止和清理动作
        if (recorder.isRecording()) {
            // Returns null when nothing is recording or stopRecording throws. With autoDeleteFile
            // the file is removed but its path is still returned, so callers of stopAndReset(true)
            // get a path to a deleted file.
            String filePath = null;
            try {
                filePath = recorder.stopRecording();
            } catch (Exception e) {
                Log.e(TAG, "停止录音时出错了：" + e.getMessage() + "(" + filePath + ")", e);
                return null;
            }
            // Without autoDeleteFile the caller keeps the file and decides whether to send it.
            if (!autoDeleteFile)
                return filePath;
            try {
                FileUtils.deleteFile(filePath);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return filePath;
        }
        return null;
    }

    /**
     * Needs sendView and cancelButton from initViews; if they are null, setOnClickListener throws
     * NullPointerException.
     */
    protected void bindListeners() {
        // 发送按钮事件处理
        this.sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecording();
            }
        });

        // 取消按钮事件处理
        this.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 标准结束录音并关闭界面
                finishRecording(true);
            }
        });
    }

    /**
     * 初始化录音界面view.
     */
    protected void initViews() {
        // Each cast assumes the layout's view type, so a non-Button at the cancel id throws
        // ClassCastException here.
        this.recordFrame = (ViewGroup) findViewById(R.id.chatting_list_view_record_frame_llRecording);
        this.lightRotateAnim = AnimationUtils.loadAnimation(this.activity, R.anim.chatting_list_view_voice_recording_light_rotate);
        this.sendView = findViewById(R.id.chatting_list_view_record_frame_llSend);
        this.volumeView = (ImageView) findViewById(R.id.chatting_list_view_record_frame_viewVolumn);
        this.lightEffectView = (ImageView) findViewById(R.id.chatting_list_view_record_frame_viewLightEfect);
        this.durationView = (TextView) findViewById(R.id.chatting_list_view_record_frame_viewDuration);
        this.cancelButton = (Button) findViewById(R.id.chatting_list_view_record_frame_btnCalcel);
    }

    protected abstract View findViewById(int id);

    /**
     * 初始化录音。
     */
    protected void initRecorder() {
        // The callbacks read durationView and volumeView when they are called, so the recorder can
        // be created before initViews assigns those fields.
        this.recorder = new VoiceRecorder(this.activity) {
            @Override
            protected void onDurationUpdate(long durationInMills) {
                VoiceRecordPanel.showDuration(TIME_FORMAT, durationView, durationInMills);
            }

            @Override
            protected void onVolumeUpdate(double volume) {
                VoiceRecordPanel.setVolumeLevelImage(volumeView, volume);
            }
        };
    }

    /**
     * Stops without deleting, so the file survives for sendVoice; the overlay is dismissed before
     * sending starts.
     */
    public void sendRecording() {
        // 停止录音、倒数、复位UI等
        final String filePath = stopAndReset(false);

        // 关闭录音框
        dismiss();

        // 发送录音文件
        sendVoice(filePath);
    }

    /**
     * 启动录音动作。
     */
    public void startRecording() {
        // 点击时播放录音开始提示音，然后在后台开始实际的录音
        startTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {
                // Runs on a background thread after onPreExecute has already reset the UI and
                // created the countdown. The path is the cache directory plus a name built from
                // temp_ and the current milliseconds.
                try {
                    // 设置录音文件保存路径
                    String filePath = VoiceFileUtils.getVoiceCachePath(activity) + VoiceFileUtils.toVoiceFileName("temp_"+System.currentTimeMillis());
                    // 设置文件输出路径（已被停止的录音不再开启）
                    synchronized (recorder) {
                        // Under the recorder lock, the cancelled check and the start cannot
                        // interleave with stopAndReset. If a stop came first, cancel(false) has
                        // already set the flag and no recording starts.
                        if (!isCancelled())
                            recorder.startRecording(filePath);
                    }
                    // TRUE is returned even when cancellation skipped the start. A cancelled
                    // AsyncTask then runs onCancelled instead of onPostExecute, so handleStartup
                    // never sees that case.
                    return Boolean.TRUE;
                } catch (Exception e) {
                    Log.e(TAG, "开启录音时出错了：" + e.getMessage(), e);
                }
                return Boolean.FALSE;
            }

            // Runs on the UI thread before doInBackground. Any earlier recording is stopped with
            // its file kept, and the recorder is reset with its duration shown before the
            // countdown is created.
            @Override
            protected void onPreExecute() {
                // 先停止之前的录音（不删除其生成的文件）
                stopRecordingAndGetFile(false);

                // 复位
                recorder.reset();
                // 显示时长
                VoiceRecordPanel.showDuration(TIME_FORMAT, durationView, recorder.getDuration());
                // 显示录音动画
                showRecordingAnimation(true);

                // 启动按键声
                SoundEffects.playRecordingSound(activity);

                // 初始化并启动录音倒计时器
                startCountdown();
            }

            protected void handleStartup(final Boolean flag) {
                // Only an explicit FALSE from a failed start gets here; the dialog's listener then
                // stops with deletion and dismisses.
                if (null != flag && !flag) {
                    // 停止倒数、隐藏录音动画
                    stopCountdown();
                    showRecordingAnimation(false);

                    // 提示信息
                    new com.eva.android.widget.alert.a_2.a_3(activity)
                            .k(R.string.general_prompt)
                            .e(activity.getString(R.string.chat_sendvoice_startup_recorder_faild))
                            .i(R.string.general_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    stopAndReset(true);
                                    dismiss();
                                }
                            })
                            .n();
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                handleStartup((Boolean) result);
            }
        };
        // Each call replaces startTask, so stopAndReset can cancel only the latest start.
        startTask.execute();
    }

    /**
     * 停止语音录制，并在需要时清空录音生成的文件，同时清零显示的录音时长、隐藏录音动画。
     *
     * @param autoDeleteFile
     *            是否删除录制产生的临时文件
     */
    public String stopAndReset(boolean autoDeleteFile) {
        // Stopping first also cancels the countdown and a start that has not run yet, then the
        // animation is hidden and the duration display is set to 00:00.
        String filePath;
        // doInBackground holds this same lock. A stop therefore either comes before the start,
        // which cancel(false) then suppresses, or after it, when stopRecordingAndGetFile finds the
        // recording running. cancel(false) never interrupts a start that is already running.
        synchronized (recorder) {
            if (startTask != null)
                startTask.cancel(false);
            filePath = stopRecordingAndGetFile(autoDeleteFile);
        }
        // 隐藏录音动画
        showRecordingAnimation(false);
        // 清零时长
        VoiceRecordPanel.showDuration(TIME_FORMAT, durationView, 0L);
        // The UI is reset outside the lock; the returned path is null when nothing was recording.
        return filePath;
    }

    /**
     * Called on send, cancel, countdown end and start failure. On the countdown's second listener
     * it runs twice, so implementations see repeated calls.
     */
    public abstract void dismiss();

    /**
     * 按文件名前缀过滤文件的filter实现类。
     */
    public static class PrefixFileFilter implements FilenameFilter {
        private String prefix;

        /**
         * @param prefixName 扫描文件名前缀
         */
        public PrefixFileFilter(String prefixName) {
            this.prefix = prefixName;
        }

        /**
         * 判断文件名前缀是否匹配目标前缀
         * @param fileName 要匹配文件名
         */
        public boolean matchesPrefix(String fileName) {
            // A null file name never matches, while a null prefix makes startsWith throw
            // NullPointerException.
            return fileName != null && fileName.startsWith(prefix);
        }

        @Override
        public boolean accept(File dir, String name) {
            return this.matchesPrefix(name);
        }
    }
}
