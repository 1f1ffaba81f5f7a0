/*
 * Sends a text message to a user through the ImSendManager singleton, creating a fingerprint only
 * when QoS is requested and returning the manager's result code.
 */
package app.chat.receiver;

import android.content.Context;
import android.util.Log;

import im.ImSendManager;
import common.AppLogger;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public abstract class MessageSender {
	private static final String TAG = "f";

	public static int sendMessage(Context context, String friendsUserId, String messageInfo, boolean QoS, int typeu) {
		// 生成指纹特征码
		String fingerPrint = null;
		// Without QoS the fingerprint stays null and is passed on as null.
		if(QoS) {
			fingerPrint = Protocal.genFingerPrint();
		}
        
		return sendMessageWithFingerprint(context, friendsUserId, messageInfo, QoS, fingerPrint, typeu);
	}

	/**
	 * Lets a caller supply its own fingerprint instead of a newly generated one.
	 */
	public static int sendMessageWithFingerprint(Context context, String friendsUserId, String messageInfo, boolean QoS, String fp, int typeu)
    { 
		AppLogger.log(TAG, String.format("message: %s\nuser_id: %s\nfingerPrint: %s\ntypeu: %d", messageInfo, friendsUserId,fp,typeu));

        // Stays 0 when the message is null or empty or no ImSendManager instance exists; otherwise
        // it holds the manager's return code.
        int code = 0;

        if (messageInfo != null && messageInfo.length() > 0)
        { 

			ImSendManager robotImSendManager = ImSendManager.getInstance();
			if (robotImSendManager != null) {
				code = robotImSendManager.sendMessage(messageInfo, friendsUserId, QoS, fp, typeu);
			}

        }else{
        	Log.w(TAG, "message为null或length<=0，请检查参数.");
        }
        
        return code;
    }
}
