/*
 * Matches QoS events against the pending ghost messages of two MessagesProvider stores, one for
 * one-to-one chat and one for groups, each looked up by fingerprint. An ack sets the matching
 * message to send status 1 and calls onAckReceived. A lost packet of protocol type 2 sets status
 * 2, is dropped from the caller's list and calls onAckTimeout. Each method notifies the store's
 * observers only when something matched, so observers are told at most once per call.
 */
package app.chat.receiver;

import android.content.Context;
import android.util.Log;

import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.MessagesProvider;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public abstract class QosAckHelper {
	private final static String TAG = "d";

	public static boolean confirmBbsAck(Context context, String fingerPrint) {
		boolean processed = false;
		MessagesProvider gmp = MyApplication.getInstance().getImManager().getGroupsMessagesProvider();
		// The group store may be absent; the ack then counts as unmatched and false is returned.
		if(gmp == null) return processed;
		
		// 当接收到应答包时，判断此应答包是否在待决聊天消息ghost列表里
		Message findTo = (Message)gmp.getGhostMessages().get(fingerPrint);

		// 有找到目标可精准通知：目标真实消息通过本函数的参数fingerPrint来准确的找到
		if(findTo != null)
		{
			processed = true;
			// 将待发送的消息发送状态设置为“对方成功已接收”
			findTo.setSendStatus(1); // 置为ok
			gmp.notifyObservers();
			
			Log.d(TAG, "【QoS】[BBS/群聊]指纹是"+fingerPrint
					+"的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
		} 
		else {
			Log.w(TAG, "【QoS】[BBS/群聊]指纹是"+fingerPrint+"的应答包不在待决聊天消息ghost列表里.");
		}
		
		if (processed) {
			gmp.onAckReceived(fingerPrint);
		}

		return processed;
	}

	
	/**
	 * Returns true only when the fingerprint is a pending chat message; LostPacketHandler tries
	 * the group store when this is false.
	 */
	public static boolean confirmChatAck(Context context, String fingerPrint) {
		boolean processed = false;
		IMClientManager imClientManager = MyApplication.getInstance().getImManager();
		
		// 当接收到应答包时，判断此应答包是否在待决聊天消息ghost列表里
		Message findTo = (Message)imClientManager.getMessagesProvider().getGhostMessages().get(fingerPrint);

		// 有找到目标可精准通知：目标真实消息通过本函数的参数fingerPrint来准确的找到
		if(findTo != null)
		{
			processed = true;
			// 将待发送的消息发送状态设置为“对方成功已接收”
			findTo.setSendStatus(1);
			imClientManager.getMessagesProvider().notifyObservers();
			
			Log.d(TAG, "【QoS】[正式聊天]指纹是"+fingerPrint
					+"的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
		}
		else {
			Log.w(TAG, "【QoS】[正式聊天]指纹是"+fingerPrint+"的应答包不在待决聊天消息ghost列表里.");
			processed = false;
		}
		
		if (processed) {
			imClientManager.getMessagesProvider().onAckReceived(fingerPrint);
		}

		return processed;
	}
	
	
	public static void handleBbsLostPackets(Context context, ArrayList<Protocal> lostProtocals) {
		boolean processed = false;
		MessagesProvider gmp = MyApplication.getInstance().getImManager().getGroupsMessagesProvider();
		// Without a group store nothing is matched and the list is left unchanged.
		if(gmp == null) return;
		// Walks from the end so remove(i) only shifts entries already visited; with three entries,
		// removing index 2 leaves indices 0 and 1 in place for the next steps.
		for(int i=lostProtocals.size()-1;i>=0;i--)
		{
			Protocal oldPacket = lostProtocals.get(i);
			if(oldPacket == null) continue;
			
			boolean confirmed = false;
			// Only protocol type 2 is looked up; packets of other types are logged and stay in the
			// list.
			if(oldPacket.getType() == 2)
			{
				Log.d(TAG, "【QoS】[BBS/群聊]====当前待决消息ghost列表中共有"+gmp.getGhostMessages().size()+"条未决的消息"+"=====");
				
				Message toBeConfirmedMsg = (Message)gmp.getGhostMessages().get(oldPacket.getFp());
				if(toBeConfirmedMsg != null)
				{
					confirmed = true;
					toBeConfirmedMsg.setSendStatus(2);
					
					Log.d(TAG, "【QoS】[BBS/群聊]指纹是"+oldPacket.getFp()
							+"的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");
				} 
				else {
					confirmed = false;
					Log.w(TAG, "【QoS】[BBS/群聊]指纹是"+oldPacket.getFp()+"的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
				}
			}
			else
			{
				Log.w(TAG, "【QoS】[BBS/群聊]目前不能支持协议类型="+oldPacket.getType()+"的丢包处理哦~！！");
			}
			
			if(confirmed)
			{
				processed = true;
				
				// 将该确保送达的消息从保送达队列中删除
				lostProtocals.remove(i);
				
				// The packet has left the caller's list before onAckTimeout, so a handler called
				// after this one no longer sees it.
				gmp.onAckTimeout(oldPacket.getFp());
			}
		}
		
		// Observers are notified once after the loop rather than once per packet.
		if (processed) {
			gmp.notifyObservers();
		}
	}
	
	
	public static void handleChatLostPackets(Context context, ArrayList<Protocal> lostProtocals) {
		boolean processed = false;
		
		IMClientManager imClientManager = MyApplication.getInstance().getImManager();
		
		// Same backward walk as the group version; packets matched here are removed so
		// handleBbsLostPackets, called next by LostPacketHandler, gets only the rest. With a list
		// [A, B] where only B is a pending chat message, B is removed here and [A] is passed on.
		for(int i=lostProtocals.size()-1;i>=0;i--)
		{
			Protocal oldPacket = lostProtocals.get(i);
			if(oldPacket == null) continue;
			
			boolean confirmed = false;
			if(oldPacket.getType() == 2)
			{
				Log.d(TAG, "【QoS】[正式聊天]====当前待决消息ghost列表中共有"+imClientManager.getMessagesProvider().getGhostMessages().size()+"条未决的消息"+"=====");
				
				Message toBeConfirmedMsg = (Message)imClientManager.getMessagesProvider().getGhostMessages().get(oldPacket.getFp());
				if(toBeConfirmedMsg != null)
				{
					confirmed = true;
					toBeConfirmedMsg.setSendStatus(2);
					
					Log.d(TAG, "【QoS】[正式聊天]指纹是"+oldPacket.getFp()
							+"的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");
				} 
				else {
					confirmed = false;
					Log.w(TAG, "【QoS】[正式聊天]指纹是"+oldPacket.getFp()+"的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
				}
			}
			else
			{
				Log.w(TAG, "【QoS】[正式聊天]目前不能支持协议类型="+oldPacket.getType()+"的丢包处理哦~！！");
			}
			
			if(confirmed)
			{
				processed = true;
				
				// 将该确保送达的消息从保送达队列中删除
				lostProtocals.remove(i);
				
				imClientManager.getMessagesProvider().onAckTimeout(oldPacket.getFp());
			}
		}
		
		if (processed) {
			imClientManager.getMessagesProvider().notifyObservers();
		}
	}
}
