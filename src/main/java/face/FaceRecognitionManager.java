package face;

import android.graphics.Bitmap;

import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityVerifier;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;

/**
 * Registers, verifies and deletes the logged-in user's face with the remote face service
 * (iFlytek's "ifr" scene), the user's uid being the service's auth id. Each call's answer goes to
 * the listener set for it.
 */
public class FaceRecognitionManager {

    private static final String SCENE = "ifr";

    private static FaceRecognitionManager instance;

    /** The shared verifier; null until the first getInstance. */
    public static IdentityVerifier identityVerifier;
    /** A photo captured for the settings screen to show and send. */
    public static Bitmap capturedBitmap;
    /** The best face of the last capture, for the screen that started it. */
    public static Bitmap lastBitmap;

    private IdentityListener registerListener;
    private IdentityListener verifyListener;
    private IdentityListener deleteListener;

    private FaceRecognitionManager() {
        identityVerifier = IdentityVerifier.createVerifier(MyApplication.getInstance(), null);
        identityVerifier.setParameter("server_url", AppConfig.httpBaseUrl + "/identity");
    }

    public static synchronized FaceRecognitionManager getInstance() {
        if (instance == null) {
            instance = new FaceRecognitionManager();
        }
        return instance;
    }

    public void setRegisterListener(IdentityListener listener) {
        this.registerListener = listener;
    }

    public void setVerifyListener(IdentityListener listener) {
        this.verifyListener = listener;
    }

    public void setDeleteListener(IdentityListener listener) {
        this.deleteListener = listener;
    }

    private void startSession(String sst, byte[] image, IdentityListener listener) {
        identityVerifier.setParameter("auth_id", userId());
        identityVerifier.setParameter("sst", sst);
        identityVerifier.startWorking(listener);
        identityVerifier.writeData(SCENE, "", image, 0, image.length);
        identityVerifier.stopWrite(SCENE);
    }

    public void register(byte[] image) {
        startSession("enroll", image, registerListener);
    }

    public void verify(byte[] image) {
        startSession("verify", image, verifyListener);
    }

    /** Runs a command on the user's registered face, such as "delete". */
    public void executeCommand(String cmd) {
        identityVerifier.setParameter("auth_id", userId());
        identityVerifier.execute(SCENE, cmd, "", deleteListener);
    }

    private static String userId() {
        return MyApplication.getInstance().getImManager().getLocalUserInfo().getUser_uid();
    }
}
