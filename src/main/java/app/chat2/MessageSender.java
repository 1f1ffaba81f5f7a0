/*
 * Builds and sends outgoing chat and friend-management packets, and turns friend notices from the
 * server into strings or RosterElementEntity objects. Friend-management sends serialize or pass a
 * body and call app.chat.receiver.MessageSender synchronously, returning its status code, where 0
 * means the packet went out. Chat sends go through dispatchMessage or straight to sendChatMessage.
 * That method checks the roster cache, sends on an AsyncTask via sendFriendChat, and on a zero
 * status calls the given observer on the UI thread. Several public senders wrap the caller's
 * observer in a notify method that first saves a local outgoing Message using the same fingerprint
 * as the packet, then hands that Message to the caller's observer.
 */
package app.chat2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4AddFriendRequest;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;

import connection.ConnectionManager;

import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public abstract class MessageSender {

    /**
     * Log tag for the failure entry that sendChatMessage's onResult writes.
     */
    private static final String TAG = "p";


    /**
     * Wrapper observer for sendShake, called from onResult with both arguments null, which it
     * ignores. It builds the outgoing shake record with the packet's fingerprint and saves it
     * under receiverId. It then passes the entity it built, not saveMessage's return value, to the
     * caller's observer.
     */
    private static void notifyWinShake(String message, String fingerPrint, Activity activity, String receiverId, Observer observer, Observable o, Object arg) {
        Message chatMsgEntity = MessageExt.createChatMsgEntity_OUTGO_winShake(message, fingerPrint);
        IncomingMessageHandler.saveMessage(activity, receiverId, chatMsgEntity);

        if (observer != null)
            observer.update(null, chatMsgEntity);
    }

    /**
     * Prints the notice to standard output and returns the user id unchanged; logOnlineNotice
     * below does the same.
     */
    public static String logOfflineNotice(String fromUserUid) {
        System.out.println("!!!!!!!!!!!!《《收到用户" + fromUserUid + "的下线通知！");
        return fromUserUid;
    }

    public static String logOnlineNotice(String id) {
        System.out.println("!!!!!!!!!!!!》》收到用户" + id + "的上线通知！");
        return id;
    }

    /**
     * Returns its argument unchanged, as do the other parse Uid methods, parseErrorMessage and
     * parseUserId, so callers get the raw string.
     */
    public static String parseVideoEndUid(String s) {
        return s;
    }

    public static String parseVideoToAudioUid(String s) {
        return s;
    }

    public static String parseAudioToVideoUid(String s) {
        return s;
    }

    public static String parseVideoRequestUid(String s) {
        return s;
    }

    public static String parseVideoCancelUid(String s) {
        return s;
    }

    public static String parseVideoResponseUid(String s) {
        return s;
    }

    public static String parseErrorMessage(String s) {
        return s;
    }

    /**
     * Deserializes the forwarded request with a fresh Gson instance. Malformed JSON makes Gson
     * throw JsonSyntaxException, and the same holds in parseFriendRejected and parseNewFriend.
     */
    public static RosterElementEntity parseAddFriendRequest(String message) {
        // 打印出服务端转发过来的好友请求内容
        System.out.println("!!!!!!收到服务端转发的加好友请求：" + message);

        // JSON反序列化
        return new Gson().fromJson(message, RosterElementEntity.class);
    }

    public static String parseUserId(String s) {
        return s;
    }

    /**
     * 对方收到你的好友请求但拒绝了而给你的通知
     *
     * @param message 通知信息的json表示内容
     * @return
     */
    public static RosterElementEntity parseFriendRejected(String message) {
        System.out.println("!!!!!!收到服务端发过来的好加友被拒信息：" + message);
        return new Gson().fromJson(message, RosterElementEntity.class);
    }

    /**
     * 解析服务端发过来的新好友信息
     *
     * @param message 通知信息的json表示内容
     * @return RosterElementEntity
     */
    public static RosterElementEntity parseNewFriend(String message) {
        System.out.println("!!!!!!收到服务端发过来的新好友信息：" + message);

        // JSON反序列化
        return new Gson().fromJson(message, RosterElementEntity.class);
    }

    /**
     * 发送交友请求
     *
     * @param cmdbody 用于封装“加好友请求”数据包中的body内容
     * @return 0：向服务器成功发出请求，否则请求包没有成功发出
     */
    public static int sendAddFriendRequest(Context ctx, CMDBody4AddFriendRequest cmdbody) {
        // Sends the whole body as JSON, synchronously, to receiver "0" with type code 5, and
        // returns the lower layer's status unchanged.
        return app.chat.receiver.MessageSender.sendMessage(ctx, "0", new Gson().toJson(cmdbody), true, 5);
    }

    /**
     * 构造并发送好友请求包。
     *
     * @param desc 好友请求的消息内容
     * @return 0：向服务器成功发出请求，否则请求包没有成功发出
     */
    public static int sendAddFriend(Context ctx, String friend_user_uid, String desc) {
        // 加好友请求对象
        CMDBody4AddFriendRequest cmdB2 = new CMDBody4AddFriendRequest();
        // 构造加好友请求包中的body部分
        cmdB2.setLocalUserUid(MyApplication.from(ctx).getImManager().getLocalUserInfo().getUser_uid());
        cmdB2.setFriendUserUid(friend_user_uid);
        cmdB2.setDesc(desc);
        // The body holds the local user's uid, the target uid and the text, so the status returned
        // is whatever sendAddFriendRequest returns.
        return sendAddFriendRequest(ctx, cmdB2);
    }

    /**
     * 发送好友聊天信息。
     *
     * @param friend         朋友聊天消息封装对象
     * @param factoryPrivate 发送本次消息的指纹码
     * @return 0：向服务器成功发出请求，否则请求包没有成功发出
     */
    public static int sendFriendChat(Context ctx, String to_user_id, MsgBody4Friend friend, String factoryPrivate) {
        // When called from sendChatMessage this runs on the background thread. The sender nickname
        // comes from the local user info and the recipient nickname from the roster cache, so
        // friend.getT() must have a roster entry.
        final String from_nickname = MyApplication.getInstance().getImManager().getLocalUserInfo().getNickname();
        String to_nickname = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(friend.getT()).getNickname();
        // Repackages the friend body as a guest body that carries both nicknames. The JSON of this
        // guest body, not of friend, is what gets sent, together with the caller's fingerprint and
        // type code 3.
        MsgBody4Guest cmdContent = MsgBody4Guest.constructGuestChatMsgBody(friend.getTy(), friend.getF(), from_nickname, friend.getT(), friend.getM());
        cmdContent.setFriendNickName(to_nickname);
        cmdContent.setQuoteMeta(friend);
        return app.chat.receiver.MessageSender.sendMessageWithFingerprint(ctx, to_user_id, new Gson().toJson(cmdContent), true, factoryPrivate, 3);
    }

    /**
     * Makes a fresh fingerprint and captures it in the wrapper observer, so the saved contact
     * record matches the sent packet. The contact goes out as Gson JSON with type code 7.
     */
    public static void sendContact(final Activity activity, final String receiverId, final ContactMeta contactMeta, final Observer observer) {
        final String fingerPrint = Protocal.genFingerPrint();

        Observer contactObserver = (o, arg) -> notifyContactSent(activity, receiverId, contactMeta, fingerPrint, observer, o, arg);

        dispatchMessage(activity, 7,
                receiverId, new Gson().toJson(contactMeta), fingerPrint, contactObserver);
    }

    /**
     * 发送文件消息fileMeta.
     *
     * @param activity    聊天界面activity对象
     * @param toId        本消息接收人
     * @param fileMeta    发送的文件元数据
     * @param fingerPrint 消息指纹
     * @param aObserver   文件消息发送完成后的界面刷新观察者
     */
    public static void sendFileMessage(final Activity activity, final String toId, final FileMeta fileMeta, final String fingerPrint, final Observer aObserver) {
        // The fingerprint comes from the caller, and the wrapper only passes a null update to
        // aObserver, so no record is saved here.
        Observer o2 = (o, arg) -> notifyFileSent(aObserver, o, arg);

        dispatchMessage(activity, 5, toId, new Gson().toJson(fileMeta), fingerPrint, o2);
    }

    /**
     * The fingerprint made here is shared by the packet, sent with type code 4, and the gift
     * record saved on success; sendGiftForSend below does the same with type code 3.
     */
    public static void sendGiftForGet(Activity activity, String receiverId, String message, Observer observer) {
        String fingerPrint = Protocal.genFingerPrint();
        dispatchMessage(activity, 4, receiverId, message, fingerPrint, (o, arg) -> notifyGiftGetSent(activity, receiverId, message, fingerPrint, observer, o, arg));
    }

    public static void sendGiftForSend(Activity activity, String receiverId, String message, Observer observer) {
        String fingerPrint = Protocal.genFingerPrint();
        dispatchMessage(activity, 3, receiverId, message, fingerPrint, (o, arg) -> notifyGiftSendSent(activity, receiverId, message, fingerPrint, observer, o, arg));
    }

    public static void sendTextMessage(final Activity activity, final String receiverId, final String message, final String fingerPrint, final Observer observer) {
        // Text goes out unchanged with the caller's fingerprint and type code 1; on success the
        // observer gets update(null, null).
        dispatchMessage(activity, 1, receiverId, message, fingerPrint, (o, arg) -> notifyTextSent(observer, o, arg));
    }

    /**
     * Follows the same pattern as sendContact: a fresh fingerprint, the location sent as JSON with
     * type code 8, and the saved record passed to the observer on success.
     */
    public static void sendLocation(final Activity activity, final String receiverId, final LocationMeta locationMeta, final Observer observer) {
        final String fingerPrint = Protocal.genFingerPrint();

        Observer o2 = (o, arg) -> notifyLocationSent(activity, receiverId, locationMeta, fingerPrint, observer, o, arg);

        dispatchMessage(activity, 8,
                receiverId, new Gson().toJson(locationMeta), fingerPrint, o2);
    }


    /**
     * 通用的发送数据（类型为消息）.
     *
     * @param message 聊天的内容
     */
    private static void sendChatMessage(Context context,
                                        final int msgType, final String toUserId,
                                        final String message, final String fingerPrint, final QuoteMeta quoteMeta,
                                        final Observer aObserver) {


        // A null or empty message sends nothing and never calls the observer; the sending flag is
        // cleared so that later sends stay possible.
        if (message != null && message.length() > 0) {
            //目标好友信息（注意：不能为空，否则无法发送）
            RosterElementEntity friendsInfo = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(toUserId);
            // A recipient missing from the roster cache stops the send with a warning toast before
            // any background work starts, and the observer is never called.
            if (friendsInfo == null) {
                WidgetUtils.showToastLong(context, "ID:" + toUserId + " is not your lover, please check it!", WidgetUtils.ToastType.WARN);
                return;
            }

            // 数据发送异步中
            new AsyncTask() {
                // Set in doInBackground from the execute argument and read later in onResult on
                // the UI thread; it stays null when the caller gave no observer.
                private Observer observer = null;

                @Override
                protected Integer doInBackground(Object... objects) {
                    // execute(aObserver) passes a one-element array, so objects[0] is the caller's
                    // observer and may be null.
                    if (objects != null)
                        observer = (Observer) objects[0];

                    // 尚未连接服务器时直接返回失败
                    if (!ConnectionManager.getInstance().isOnline()) {
                        // When offline it returns -1 without building a packet; onResult treats
                        // this like any nonzero code and shows the error toast.
                        return -1;
                    } else {
                        // Builds the body from the local uid, the recipient, the text and the type
                        // code. The quote meta is non-null only on the sendQuotedText path.
                        MsgBody4Friend cmdbody = MsgBody4Friend.constructFriendChatMsgBody(
                                MyApplication.getInstance().getImManager().getLocalUserInfo().getUser_uid()/*from*/, toUserId, message, msgType);
                        cmdbody.setQuoteMeta(quoteMeta);

                        // Sends to the user id of the roster entry found for toUserId and returns
                        // the lower layer's status.
                        return MessageSender.sendFriendChat(context, friendsInfo.getUser_uid(), cmdbody, fingerPrint);
                    }
                }

                @Override
                protected void onPostExecute(Object result) {
                    // AsyncTask runs this on the UI thread, so observers and toasts reached from
                    // onResult may touch views.
                    onResult((Integer) result);
                }

                protected void onResult(Integer code) {
                    // Only a zero status notifies the observer, always as update(null, null), and
                    // then creates a friend-chat alarm from the roster entry and the message text.
                    // Any other code, including -1 for offline, logs the code and shows a toast.
                    if (code == 0) {
                        if (observer != null)
                            observer.update(null, null);

                        AlarmsProvider.createFriendChatAlarm(context, msgType, friendsInfo.getUser_uid(), friendsInfo.getNickNameWithRemark(), message);
                    } else {
                        Log.e(TAG, "网络发送数据失败，错误码：code=" + code);
                        WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
                    }

                    //退出多选模式
                    if (context instanceof AbstractChattingActivity) {
                        ((AbstractChattingActivity) context).isSending = false;
                    }
                }
            }.execute(aObserver);
        } else if (context instanceof AbstractChattingActivity) {
            ((AbstractChattingActivity) context).isSending = false;
        }
    }

    /**
     * 通用的发送数据（类型为消息），不带引用元数据.
     */
    private static void dispatchMessage(Context context,
                                        final int msgType, final String toUserId,
                                        final String message, final String fingerPrint,
                                        final Observer aObserver) {
        // Fixes the quote meta to null. Every chat sender goes through here except sendNewMsgType,
        // sendQuotedText and sendShake.
        sendChatMessage(context, msgType, toUserId, message, fingerPrint, null, aObserver);
    }

    /**
     * 以指定的消息类型发送消息
     *
     * @param activity
     * @param message
     * @param aObserver
     * @param by        消息类型
     */
    public static void sendNewMsgType(Activity activity, String receiverId, String message, Observer aObserver, int by) {
        // The caller's code by is used both as the packet type and in the saved record, and both
        // share this fingerprint.
        final String fingerPrint = Protocal.genFingerPrint();
        Observer o2 = (o, arg) -> notifyNewMsgTypeSent(message, fingerPrint, by, activity, receiverId, aObserver, o, arg);

        sendChatMessage(activity, by, receiverId, message, fingerPrint, null, o2);
    }

    /**
     * 发送引用文本。
     *
     * @param message      引用消息时输入的消息文本
     * @param quoteMeta    引用的元数据
     * @param aObserver    发送消息的观察者
     */
    public static void sendQuotedText(Activity activity, String receiverId, String message,
                                      QuoteMeta quoteMeta, Observer aObserver) {
        // Sends with type code 0 and is the only sender that passes a quote meta to
        // sendChatMessage; on success a text record with the same quote meta is saved.
        final String fingerPrint = Protocal.genFingerPrint();
        Observer o2 = (o, arg) -> notifyQuotedTextSent(message, fingerPrint, quoteMeta, activity, receiverId, aObserver, o, arg);

        sendChatMessage(activity, 0, receiverId, message, fingerPrint, quoteMeta,
                o2);
    }

    /**
     * 同意给定的好友邀请
     *
     * @param cmdbody cmdbody 用于封装“加好友请求”数据包中的body内容
     * @return 0：向服务器成功发出请求，否则请求包没有成功发出
     */
    public static int acceptFriendRequest(Context ctx, CMDBody4ProcessFriendRequest cmdbody) {
        // Uses the same transport as sendAddFriendRequest but with type code 8;
        // rejectFriendRequest below uses 9.
        return app.chat.receiver.MessageSender.sendMessage(ctx, "0", new Gson().toJson(cmdbody), true, 8);
    }

    /**
     * 拒绝给定的好友邀请
     *
     * @param cmdbody cmdbody 用于封装“加好友请求”数据包中的body内容
     * @return 0：向服务器成功发出请求，否则请求包没有成功发出
     */
    public static int rejectFriendRequest(Context ctx, CMDBody4ProcessFriendRequest cmdbody) {
        return app.chat.receiver.MessageSender.sendMessage(ctx, "0", new Gson().toJson(cmdbody), true, 9);
    }

    /**
     * 发送消息撤回指令
     *
     * @param cmdbody   被撤回的消息元数据
     * @param aObserver
     */
    public static void sendRevoke(Activity activity, String fingerPrint, String receiverId, RevokedMeta cmdbody, Observer aObserver) {
        Observer o2 = (o, arg) -> notifyRevokeSent(aObserver, o, arg);

        // Sends the revoked message's metadata as JSON with type code 91 and the caller's
        // fingerprint; success reaches aObserver only as a null update.
        dispatchMessage(activity, 91, receiverId, new Gson().toJson(cmdbody), fingerPrint, o2);
    }

    public static void sendVoice(Activity activity, String receiverId, FileMeta fileMeta, String fingerPrint, Observer observer) {
        // Sends the file metadata as JSON, like sendFileMessage, but with type code 6.
        Observer o2 = (o, arg) -> notifyVoiceSent(observer, o, arg);

        dispatchMessage(activity, 6,
                receiverId, new Gson().toJson(fileMeta), fingerPrint, o2);
    }

    public static int sendFriendOp14(Context ctx, String fullUserUid, String userUid) {
        // Sends userUid as the raw payload to fullUserUid with type code 14; the payload is not
        // JSON-encoded here.
        return app.chat.receiver.MessageSender.sendMessage(ctx, fullUserUid, userUid, true, 14);
    }

    /**
     * Sends the local user's own uid to fullUserUid with type code 16; sendFriendOp15 is the same
     * except for code 15.
     */
    public static int sendFriendOp16(Context ctx, String fullUserUid) {
        // 自己的userUid
        String info = MyApplication.from(ctx).getImManager().getLocalUserInfo().getUser_uid();
        return app.chat.receiver.MessageSender.sendMessage(ctx, fullUserUid, info, true, 16);
    }

    public static int sendFriendOp15(Context ctx, String fullUserUid) {
        // 自己的userUid
        String info = MyApplication.from(ctx).getImManager().getLocalUserInfo().getUser_uid();
        return app.chat.receiver.MessageSender.sendMessage(ctx, fullUserUid, info, true, 15);
    }

    /**
     * jsonValue is sent as given, so it must already be serialized; sendFriendOp20 and
     * sendFriendOp17 differ only in their type codes.
     */
    public static int sendFriendOp18(Context ctx, String receiver, String jsonValue) {
        return app.chat.receiver.MessageSender.sendMessage(ctx, receiver, jsonValue, true, 18);
    }

    public static int sendFriendOp20(Context ctx, String receiver, String jsonValue) {
        return app.chat.receiver.MessageSender.sendMessage(ctx, receiver, jsonValue, true, 20);
    }

    public static int sendFriendOp17(Context ctx, String receiver, String jsonValue) {
        return app.chat.receiver.MessageSender.sendMessage(ctx, receiver, jsonValue, true, 17);
    }

    /**
     * 发送通话请求
     *
     * @param receiverId  本消息接收人
     * @param message     聊天的内容
     * @param fingerPrint 消息指纹
     * @param aObserver   消息发送结果观察者
     */
    public static void sendCallRequest(Activity activity, String receiverId, String message, String fingerPrint, Observer aObserver) {
        // Call requests use type code 2 and the caller's fingerprint, and only a null success
        // update is passed on.
        dispatchMessage(activity, 2, receiverId, message, fingerPrint, (o, arg) -> notifyCallSent(aObserver, o, arg));
    }

    /**
     * Takes a Context rather than an Activity; the same context serves for the roster toast, the
     * success alarm and saving the record.
     */
    public static void sendVoipRecord(Context context, String receiver, VoipRecordMeta voipRecordMeta, Observer observer) {
        String fingerPrint = Protocal.genFingerPrint();

        Observer o2 = (o, arg) -> notifyVoipRecordSent(context, receiver, voipRecordMeta, fingerPrint, observer, o, arg);

        dispatchMessage(context, 9,
                receiver, new Gson().toJson(voipRecordMeta), fingerPrint, o2);
    }

    /**
     * 发送窗口闪动。
     *
     */
    public static void sendShake(Activity activity, final String receiverId, final String message, final Observer aObserver) {
        final String fingerPrint = Protocal.genFingerPrint();
        Observer o2 = (o, arg) -> notifyWinShake(message, fingerPrint, activity, receiverId, aObserver, o, arg);

        // Sends with type code 10003; on success notifyWinShake saves the shake record under the
        // same fingerprint.
        sendChatMessage(activity, 10003, receiverId, message, fingerPrint, null, o2);
    }

    /**
     * Saves the outgoing contact record and passes the model that saveMessage returns, not the
     * entity built here, to the observer.
     */
    private static void notifyContactSent(Activity activity, String receiverId, ContactMeta contactMeta, String fingerPrint, Observer observer, Observable o, Object arg) {
        Message chatMsgEntity = MessageExt.createChatMsgEntity_OUTGO_CONTACT(contactMeta, fingerPrint);
        Message newModel = IncomingMessageHandler.saveMessage(activity, receiverId, chatMsgEntity);
        if (observer != null)
            observer.update(null, newModel);
    }

    /**
     * The file, text, revoke, voice and call wrappers ignore their arguments and forward only
     * update(null, null).
     */
    private static void notifyFileSent(Observer aObserver, Observable o, Object arg) {
        if (aObserver != null)
            aObserver.update(null, null);
    }

    /**
     * Builds the gift record with the fingerprint shared with the packet; like notifyGiftSendSent
     * it forwards saveMessage's returned model.
     */
    private static void notifyGiftGetSent(Activity activity, String receiverId, String message, String fingerPrint, Observer observer, Observable o, Object arg) {
        Message chatMsgEntity = MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$GET(message, fingerPrint);
        Message newModel = IncomingMessageHandler.saveMessage(activity, receiverId, chatMsgEntity);

        if (observer != null)
            observer.update(null, newModel);
    }

    private static void notifyGiftSendSent(Activity activity, String receiverId, String message, String fingerPrint, Observer observer, Observable o, Object arg) {
        Message chatMsgEntity = MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$SEND(message, fingerPrint);
        Message newModel = IncomingMessageHandler.saveMessage(activity, receiverId, chatMsgEntity);

        if (observer != null)
            observer.update(null, newModel);
    }

    private static void notifyTextSent(Observer observer, Observable o, Object arg) {
        if (observer != null)
            observer.update(null, null);
    }

    private static void notifyLocationSent(Activity activity, String receiverId, LocationMeta locationMeta, String fingerPrint, Observer observer, Observable o, Object arg) {
        Message chatMsgEntity = MessageExt.createChatMsgEntity_OUTGO_LOCATION(locationMeta, fingerPrint);
        Message newModel = IncomingMessageHandler.saveMessage(activity, receiverId, chatMsgEntity);

        if (observer != null)
            observer.update(null, newModel);
    }

    /**
     * The record uses the caller's code by, and the built entity rather than saveMessage's return
     * value goes to aObserver.
     */
    private static void notifyNewMsgTypeSent(String message, String fingerPrint, int by, Activity activity, String receiverId, Observer aObserver, Observable o, Object arg) {
        Message chatMsgEntity = MessageExt.createChatMsgEntity_OUTGO_newMsgType(message, fingerPrint, by);
        IncomingMessageHandler.saveMessage(activity, receiverId, chatMsgEntity);

        if (aObserver != null)
            aObserver.update(null, chatMsgEntity);
    }

    private static void notifyQuotedTextSent(String message, String fingerPrint, QuoteMeta quoteMeta, Activity activity, String receiverId, Observer aObserver, Observable o, Object arg) {
        Message chatMsgEntity = MessageExt.createChatMsgEntity_OUTGO_TEXT(message, fingerPrint);
        // The quote meta is set before saving so that the stored record keeps it.
        chatMsgEntity.setQuoteMeta(quoteMeta);
        IncomingMessageHandler.saveMessage(activity, receiverId, chatMsgEntity);

        if (aObserver != null)
            aObserver.update(null, chatMsgEntity);
    }

    private static void notifyRevokeSent(Observer aObserver, Observable o, Object arg) {
        if (aObserver != null)
            aObserver.update(null, null);
    }

    private static void notifyVoiceSent(Observer observer, Observable o, Object arg) {
        if (observer != null)
            observer.update(null, null);
    }

    private static void notifyCallSent(Observer aObserver, Observable o, Object arg) {
        if (aObserver != null)
            aObserver.update(null, null);
    }

    private static void notifyVoipRecordSent(Context context, String receiver, VoipRecordMeta voipRecordMeta, String fingerPrint, Observer observer, Observable o, Object arg) {
        Message chatMsgEntity = MessageExt.createChatMsgEntity_OUTGO_VOIPRECORD(voipRecordMeta, fingerPrint);
        // Saves through the plain Context given to sendVoipRecord and forwards the returned model.
        Message newModel = IncomingMessageHandler.saveMessage(context, receiver, chatMsgEntity);

        if (observer != null)
            observer.update(null, newModel);
    }
}
