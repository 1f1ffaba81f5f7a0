package app.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's short sounds (res/raw).
 */
public class SoundManager {

    private static SoundManager instance;

    private final Context context;

    private SoundManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager(context);
        }
        return instance;
    }

    /** A prepared player of the sound; the caller starts, stops and releases it. */
    public MediaPlayer createPlayer(int rawResId) {
        return MediaPlayer.create(context, rawResId);
    }

    /** Plays the sound once; the player is released when it ends. */
    public void play(int rawResId) {
        MediaPlayer player = createPlayer(rawResId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
