/*
 * Receives QoS callbacks and hands them to QosAckHelper, trying the one-to-one chat store before
 * the group store for both lost batches and single acknowledged fingerprints.
 */
package app.chat.receiver;

import android.content.Context;
import android.util.Log;

import com.renvovan.rbchat.MyApplication;

import java.util.ArrayList;

import app.image.SoundEffects;
import app.qos.QosEventListener;

public class LostPacketHandler implements QosEventListener {
	private final static String TAG = "e";
	private Context context;

	public LostPacketHandler(Context context) {
		this.context = context;
	}

	@Override
	public void onLostPackets(ArrayList lostPackets) {
		Log.d(TAG, "【QoS丢包通知】收到系统的未实时送达消息通知，当前共有" + lostPackets.size()
				+ "个包QoS保证机制结束，判定为【无法实时送达】！");

		SoundEffects.playPromptSound(context);

		// The chat handler removes each packet it matched from the list, so the group handler sees
		// only the rest; if chat matched them all, the list is empty and the second call is
		// skipped.
		if (lostPackets.size() > 0)
			QosAckHelper.handleChatLostPackets(context, lostPackets);
		if (lostPackets.size() > 0)
			QosAckHelper.handleBbsLostPackets(context, lostPackets);

	}

	@Override
	public void onPacketLost(String fpForTheMessage) {
		if (fpForTheMessage != null) {
			boolean msgDidConfirmdToo = QosAckHelper.confirmChatAck(context, fpForTheMessage);

			if (!msgDidConfirmdToo)
				msgDidConfirmdToo = QosAckHelper.confirmBbsAck(context, fpForTheMessage);

			// Neither store held the fingerprint; when processAck also returns false it is kept
			// through onEarlyAck so a message added later can still match it.
			if (!msgDidConfirmdToo) {
				Boolean isAlreadyDroped = MyApplication.getInstance().getImManager().getLogicHelper()
						.processAck(fpForTheMessage);
				if (!isAlreadyDroped) {
					Log.d(TAG, "【QoS】指纹是" + fpForTheMessage + "的应答包没有找到匹配目标，先记下（其消息可能稍后才加入）...");
					MyApplication.getInstance().getImManager().getMessagesProvider().onEarlyAck(fpForTheMessage);
				}
			}
		}
	}
}
