// Stand-in for the audio/video SDK's call camera (net.x52im.rainbowav.sdk): the camera is a plain
// stand-in that only remembers which side (front or back) is in use.
package net.x52im.rainbowav.sdk;

public class VcCamera {

    boolean front = true;


    public void switchCamera() {
        front = !front;
    }
}
