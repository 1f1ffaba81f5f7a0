/*
 * Receives IM channel messages and audio/video SDK events and routes them. onMessageReceived
 * switches on the integer typeu and hands each known type to a static ServerPushReceiver method,
 * passing along whichever registered observers that method takes; unknown types are logged, and
 * any exception is logged and swallowed. onReceiveEvent wraps SDK events in a Message posted to
 * messageHandler, which turns events 1 and 2 into video or voice call-accepted notifications on
 * the handler's thread. Observers live in single slots filled by the setters and may be null at
 * any time.
 */
package app.chat.receiver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Observer;

import app.chat2.MessageSender;
import app.image.NotificationMessages;

import app.im.ImMessageListener;

import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

public class ImMessageDispatcher implements ImMessageListener, IReceiveEventListener {
    private static final String logTag = "b";
    private Context context = null;
    /**
     * Observer slots filled by the setters; onMessageReceived passes them to ServerPushReceiver by
     * message type, and empty slots are passed as null.
     */
    private Observer friendRequestObserver = null;
    private Observer chatMessageObserver = null;
    private Observer groupMessageObserver = null;
    private Observer videoCallOutObserver = null;
    private Observer voiceCallObserver = null;
    private Observer realTimeVoiceCallOutObserver = null;
    private Observer realTimeVoiceCallEndObserver = null;
    private Observer videoCallObserver = null;
    private Observer callStateObserver = null;
    private Observer callCancelObserver = null;
    /**
     * Bound to Looper.myLooper(), the looper of the thread that constructs the dispatcher, so that
     * thread needs a looper, and all SDK events are handled on it rather than on the thread that
     * reported them.
     */
    private android.os.Handler messageHandler = new android.os.Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Reads the account put in by onReceiveEvent; 0 is both the default when it is absent
            // and the value treated as no sender. The detail byte array is not read here.
            long fromAccout = msg.getData().getLong("fromAccount", 0);
            switch (msg.what) {
                // Event 1 is handled as a video call acceptance and event 2 as a voice call
                // acceptance; every other event code is dropped.
                case 1:
                    System.out.println("NTMD:2\u540c\u610f\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                    Log.d(logTag, "《VV》《VEDEO》收到来自" + fromAccout + "的实时视频聊天\"同意\"指令。。。");
                    // The account becomes a string only for the callback's null check and log; the
                    // observer itself receives the constant 1, not the account.
                    if (fromAccout != 0)
                        onVideoCallAccepted(String.valueOf(fromAccout));
                    else
                        Log.e(logTag, "《VV》《VEDEO》收到来自" + fromAccout + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
                    break;
                case 2: {
                    Log.d(logTag, "《VV》《VOICE》收到来自" + fromAccout + "的实时语音聊天\"同意\"指令。。。");
                    if (fromAccout != 0)
                        onVoiceCallAccepted(String.valueOf(fromAccout));
                    else
                        Log.e(logTag, "《VV》《VOICE》收到来自" + fromAccout + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
                    break;
                }
                default:
                    break;
            }
        }
    };

    public ImMessageDispatcher(Context context) {
        this.context = context;
    }


    /**
     * Notifies realTimeVoiceCallOutObserver with argument 1; with no observer registered, the
     * acceptance is only logged and goes nowhere else.
     */
    private void onVoiceCallAccepted(String accout) {
        if (accout == null) return;
        if (realTimeVoiceCallOutObserver != null) {
            realTimeVoiceCallOutObserver.update(null, 1);
        } else {
            Log.d(logTag, "收到了来自" + accout + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
        }
    }

    /**
     * Same pattern for videoCallOutObserver; it is also reached from IM type 19, where parseUserId
     * supplies the account and a null result is ignored.
     */
    private void onVideoCallAccepted(String accout) {
        if (accout == null) return;
        if (videoCallOutObserver != null) {
            videoCallOutObserver.update(null, 1);
        } else
            Log.d(logTag, "收到了来自" + accout + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(logTag, "收到了服务端返回的错误信息：errorCode=" + errorCode + ", errorMsg=" + errorMsg);
    }

    @Override
    public void onMessageReceived(String fingerPrintOfProtocal, String fromUserId, String message, int typeu) {
        // The whole dispatch sits in one try, so a handler that throws for one packet only logs a
        // warning and the receive callback returns normally.
        try {
            Log.d(logTag, "[typeu=" + typeu + "] IM通道收到来自对象" + fromUserId + "的数据dataContent="
                    + message + "，fingerPrintOfProtocal=" + fingerPrintOfProtocal);
            // Each typeu reaches exactly one branch. Types 3 and 102 both go to
            // onOneToOneChatReceived, and types 6 and 19 are handled here rather than in
            // ServerPushReceiver.
            if (typeu == 1) {
                ServerPushReceiver.onFriendOnline(context, message);
            } else if (typeu == 2) {
                ServerPushReceiver.onFriendOffline(message);
            } else if (typeu == 43) {
                ServerPushReceiver.onStrangerMessageReceived(context, fingerPrintOfProtocal, message);
            } else if (typeu == 45) {
                ServerPushReceiver.onGroupMessageRelayed(context, fingerPrintOfProtocal, message);
            } else if (typeu == 46) {
                ServerPushReceiver.onGroupInvitationAccepted(context, message);
            } else if (typeu == 47) {
                ServerPushReceiver.onGroupSystemMt47(context, fromUserId, message);
            } else if (typeu == 48) {
                ServerPushReceiver.onGroupSystemMt48(context, fromUserId, message);
            } else if (typeu == 49) {
                ServerPushReceiver.onGroupSystemMt49(context, fromUserId, message);
            } else if (typeu == 50) {
                ServerPushReceiver.onGroupSystemMt50(context, fromUserId, message);
            } else if (typeu == 51) {
                ServerPushReceiver.onGroupNameChanged(context, message);
            } else if (typeu == 6) {
                // The parsed error text is both logged and shown as a server-error notification.
                Log.e(logTag, MessageSender.parseErrorMessage(message));
                NotificationMessages.showServerErrorNotification(context, MessageSender.parseErrorMessage(message));
            } else if (typeu == 7) {
                ServerPushReceiver.onFriendRequestReceived(context, message);
            } else if (typeu == 10) {
                ServerPushReceiver.onFriendAdded(context, message);
            } else if (typeu == 12) {
                ServerPushReceiver.onFriendRequestRejected(context, message);
            } else if (typeu == 14) {
                ServerPushReceiver.onVideoChatEnded(context, message);
            } else if (typeu == 15) {
                ServerPushReceiver.onVideoToAudioSwitched(context, message);
            } else if (typeu == 16) {
                ServerPushReceiver.onAudioToVideoSwitched(context, message);
            } else if (typeu == 19) {
                onVideoCallAccepted(MessageSender.parseUserId(message));
            } else if (typeu == 20) {
                // Observer routing by type: 20 gets videoCallOutObserver, 17
                // friendRequestObserver, 18 callCancelObserver, 35 realTimeVoiceCallEndObserver,
                // 34 realTimeVoiceCallOutObserver, 31 chatMessageObserver and
                // groupMessageObserver, 32 videoCallObserver; check this mapping before changing
                // what a setter's caller registers.
                ServerPushReceiver.onVideoCallRejected(context, message, videoCallOutObserver);
            } else if (typeu == 17) {
                ServerPushReceiver.onVideoCallRequest(context, message, friendRequestObserver);
            } else if (typeu == 18) {
                ServerPushReceiver.onVideoCallCancelled(context, message, callCancelObserver);
            } else if (typeu == 35) {
                ServerPushReceiver.onVoiceCallEnded(context, message, realTimeVoiceCallEndObserver);
            } else if (typeu == 34) {
                ServerPushReceiver.onVoiceCallAccepted(context, message, realTimeVoiceCallOutObserver);
            } else if (typeu == 31) {
                ServerPushReceiver.onVoiceCallRequest(context, message, chatMessageObserver, groupMessageObserver);
            } else if (typeu == 32) {
                ServerPushReceiver.onVoiceCallCancelled(context, message, videoCallObserver);
            } else if (typeu == 3) {
                ServerPushReceiver.onOneToOneChatReceived(context, fromUserId, fingerPrintOfProtocal, message);
            } else if (typeu == -1) {
                // Type -1 receives two observers, callStateObserver and callCancelObserver;
                // callCancelObserver is also used for type 18.
                ServerPushReceiver.onFriendMessageReceived(context, fromUserId, fingerPrintOfProtocal, message, callStateObserver, callCancelObserver);
            } else if (typeu == 143) {
                ServerPushReceiver.onSelfMessageEcho(context, fromUserId, fingerPrintOfProtocal, message);
            } else if (typeu == 145) {
                ServerPushReceiver.onGroupChatMessageReceived(context, fingerPrintOfProtocal, message);
            } else if (typeu == 101) {
                ServerPushReceiver.showInAppNotice(context, fingerPrintOfProtocal, message, fromUserId);
            } else if (typeu == 102) {
                ServerPushReceiver.onOneToOneChatReceived(context, fromUserId, fingerPrintOfProtocal, message);
            } else if (typeu == 191) {
                // Only the fingerprint is passed on for type 191; its body and sender are not
                // used.
                ServerPushReceiver.sendLoginReceipt(context, fingerPrintOfProtocal);
            } else {
                // Any type not listed above, including new server types, is logged as an error and
                // otherwise ignored.
                Log.e(logTag, "【非法】来自" + fromUserId + "的未定义typeu=" + typeu + "数据包，无法继续处理，请核实协议定义！！！");
            }
        } catch (Exception e) {
            Log.w(logTag, e);
        }
    }

    /**
     * Setters replace the single observer in a slot, and the new one is used from the next
     * incoming message or event.
     */
    public void setVideoCallObserver(Observer observer) {
        this.videoCallObserver = observer;
    }

    public void setRealTimeVoiceCallOutObserver(Observer observer) {
        this.realTimeVoiceCallOutObserver = observer;
    }

    public void setRealTimeVoiceCallEndObserver(Observer observer) {
        this.realTimeVoiceCallEndObserver = observer;
    }

    public void setGroupMessageObserver(Observer observer) {
        this.groupMessageObserver = observer;
    }

    public void setChatMessageObserver(Observer observer) {
        this.chatMessageObserver = observer;
    }

    public void setCallCancelObserver(Observer observer) {
        this.callCancelObserver = observer;
    }

    public void setCallStateObserver(Observer observer) {
        this.callStateObserver = observer;
    }

    public void setVoiceCallObserver(Observer observer) {
        this.voiceCallObserver = observer;
    }

    public void setVideoCallOutObserver(Observer observer) {
        this.videoCallOutObserver = observer;
    }

    @Override
    public void onReceiveEvent(int what, long fromAccount, byte[] eventDwArray) {
        // Each SDK event becomes a Message whose what is the event code and whose data Bundle
        // carries fromAccount and the raw detail bytes.
        Message msg = new Message();
        msg.what = what;
        Bundle bu = new Bundle();
        bu.putLong("fromAccount", fromAccount);
        bu.putByteArray("detail", eventDwArray);
        msg.setData(bu);
        // Posting returns at once and the work happens later on the handler's thread. Example:
        // event 2 from account 1001 reaches case 2, which calls onVoiceCallAccepted("1001"), and
        // that calls realTimeVoiceCallOutObserver.update(null, 1).
        messageHandler.sendMessage(msg);
    }

    public void setFriendRequestObserver(Observer observer) {
        this.friendRequestObserver = observer;
    }
}
