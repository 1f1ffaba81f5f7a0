package config;

/**
 * Quality thresholds for the face capture: image blur, brightness range, occlusion of each face
 * part (0 = none allowed, 1 = fully covered allowed) and head pose angles in degrees.
 */
public class FaceQualityConfig {
    private final float blurness;
    private final float brightness;
    private final float brightnessMax;
    private final float occlusion;
    private final float headAngle;

    public FaceQualityConfig(float blurness, float brightness, float brightnessMax, float occlusion, float headAngle) {
        this.blurness = blurness;
        this.brightness = brightness;
        this.brightnessMax = brightnessMax;
        this.occlusion = occlusion;
        this.headAngle = headAngle;
    }

    public float getBlurness() {
        return blurness;
    }

    public float getBrightness() {
        return brightness;
    }

    public float getBrightnessMax() {
        return brightnessMax;
    }

    public float getOcclusionLeftEye() {
        return occlusion;
    }

    public float getOcclusionRightEye() {
        return occlusion;
    }

    public float getOcclusionNose() {
        return occlusion;
    }

    public float getOcclusionMouth() {
        return occlusion;
    }

    public float getOcclusionLeftContour() {
        return occlusion;
    }

    public float getOcclusionRightContour() {
        return occlusion;
    }

    public float getOcclusionChin() {
        return occlusion;
    }

    public float getHeadPitch() {
        return headAngle;
    }

    public float getHeadYaw() {
        return headAngle;
    }

    public float getHeadRoll() {
        return headAngle;
    }
}
