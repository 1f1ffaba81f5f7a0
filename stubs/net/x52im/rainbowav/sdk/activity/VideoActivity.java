// Stand-in for the audio/video SDK's VideoActivity (net.x52im.rainbowav.sdk.activity): the base of a
// call screen, holding the call's controllers, camera and video views. Media is a plain stand-in:
// the views show nothing and no sound is captured or played.
package net.x52im.rainbowav.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;

import net.x52im.rainbowav.sdk.P2PController;
import net.x52im.rainbowav.sdk.VcCamera;
import net.x52im.rainbowav.sdk.VcController;

public class VideoActivity extends Activity {

    protected P2PController p2pController;
    protected VcController myController;
    protected VcCamera myCamera;
    protected View remoteSurfaceView;
    protected View localSurfaceView;
    private OrientationEventListener orientationListener;
    private int orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p2pController = new P2PController();
        myController = new VcController();
    }

    protected void initGLSurfaceView(int viewId) {
        remoteSurfaceView = findViewById(viewId);
    }

    protected void initLocalSurfaceView(int viewId) {
        localSurfaceView = findViewById(viewId);
    }

    /** Starts the call's sound; true when it started. */
    protected boolean audioStart() {
        return myController != null;
    }

    protected void registerOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                orientation = degrees;
            }
        };
    }

    protected void startOrientationListener() {
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /** Lets go of the call's camera and listeners. */
    protected void release() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        myCamera = null;
    }

    /** Switches the camera shown in the given view between front and back. */
    protected class SwitchCameraRunnable implements Runnable {
        private final int viewId;

        public SwitchCameraRunnable(int viewId) {
            this.viewId = viewId;
        }

        @Override
        public void run() {
            if (myCamera != null && findViewById(viewId) != null) {
                myCamera.switchCamera();
            }
        }
    }
}
