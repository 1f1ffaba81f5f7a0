/*
 * Receives connection events from the IM layer: login result, kick-out and disconnection.
 */
package app.im;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * IM连接事件：登录结果（0为成功）、被踢下线、连接断开。
 */
public interface ImConnectionListener {
    void onConnectResult(int errorCode);

    void onKickout(PKickoutInfo kickoutInfo);

    void onDisconnected(int errorCode);
}
