// Stand-in for the audio/video SDK's media controller (net.x52im.rainbowav.sdk): the call's camera,
// microphone and sound switches and its voice/video mode. Media is a plain stand-in: nothing is
// captured or played.
package net.x52im.rainbowav.sdk;

public class VcController {

    public boolean mMicphone;
    public boolean mSound;

    private final VcCamera camera = new VcCamera();
    private boolean video;

    public VcCamera getVcCamera() {
        return camera;
    }

    public void switchVideoChat(long toAccount) {
        video = true;
    }

    public void switchAudioChat(long toAccount) {
        video = false;
    }
}
