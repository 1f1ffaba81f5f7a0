// Stand-in for the audio/video SDK's call controller (net.x52im.rainbowav.sdk): opens and closes the
// media session of a call and passes call events to its listeners. The media transport is a plain
// stand-in: a session opens at once, and the call's signalling travels in the app's IM messages.
package net.x52im.rainbowav.sdk;

import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

import java.util.ArrayList;
import java.util.List;

public class P2PController {

    private final List<IReceiveEventListener> listeners = new ArrayList<>();
    private long peer;
    private int chatType;

    /** Opens the caller's side of a call (chatType 1 voice, 2 video); 0 on success. */
    public int requestAction(long myAccount, long toAccount, String apn, int chatType) {
        this.peer = toAccount;
        this.chatType = chatType;
        return 0;
    }

    /** Opens the answering side of a call; 0 on success. */
    public int receiveAction(long myAccount, long fromAccount, String apn, int chatType, int flags) {
        this.peer = fromAccount;
        this.chatType = chatType;
        return 0;
    }

    /** Closes the call's session (of the given type); 0 on success. */
    public int closeAction(long myAccount, long toAccount, int chatType) {
        if (toAccount == peer && chatType == this.chatType) {
            peer = 0;
            this.chatType = 0;
        }
        return 0;
    }

    public void registryRequestEventListener(IReceiveEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegistryRequestEventListener(IReceiveEventListener listener) {
        listeners.remove(listener);
    }
}
