/*
 * Implementers receive both QoS reports; the lost-packet list arrives as a raw ArrayList.
 */
package app.qos;

import java.util.ArrayList;

/**
 * QoS事件：onLostPackets 报告重发后仍未收到应答的数据包（Protocal列表）；onPacketLost 报告收到
 * 服务端应答的数据包指纹。
 */
public interface QosEventListener {
    void onLostPackets(ArrayList lostPackets);

    void onPacketLost(String fpForTheMessage);
}
