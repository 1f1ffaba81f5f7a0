package quality;

import android.content.Context;

import config.FaceQualityConfig;

/**
 * Gives the face capture the quality thresholds of the chosen level: 0 normal, 1 loose, 2 strict.
 */
public class FaceQualityConfigLoader {
    private static final FaceQualityConfigLoader instance = new FaceQualityConfigLoader();

    private int quality;

    private FaceQualityConfigLoader() {
    }

    public static FaceQualityConfigLoader getInstance() {
        return instance;
    }

    /**
     * @param quality the level; the thresholds are built in, so the context is not read
     */
    public void init(Context context, int quality) {
        this.quality = quality;
    }

    /**
     * @return the thresholds of the level set in {@link #init}, or null for an unknown level
     */
    public FaceQualityConfig loadConfig() {
        switch (quality) {
            case 0:
                return new FaceQualityConfig(0.6f, 30f, 220f, 0.5f, 15f);
            case 1:
                return new FaceQualityConfig(0.8f, 20f, 240f, 0.7f, 20f);
            case 2:
                return new FaceQualityConfig(0.4f, 40f, 200f, 0.3f, 10f);
            default:
                return null;
        }
    }
}
