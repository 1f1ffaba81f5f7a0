// Stand-in for the audio/video SDK's IReceiveEventListener (net.x52im.rainbowav.sdk.iface): hears the
// call events (event code, the peer's account, the event's data).
package net.x52im.rainbowav.sdk.iface;

public interface IReceiveEventListener {

    void onReceiveEvent(int evt, long fromAccount, byte[] data);
}
