/*
 * Static helpers for chat messaging. They clear the cached message lists, mark read receipts for
 * forwarded content, throttle an action to once per ten seconds, and convert server message DTOs
 * into Message objects. They also route share content to one of three senders by an int selector,
 * and make two passes over message lists to set avatar visibility and time markers. shareRecord
 * and shareLink each build a content string and pass it to dispatchShare, which picks the sender
 * by msgType. shareByType makes the same choice with a caller-supplied request code.
 */
package app.chat.share;

import android.app.Activity;
import android.content.Context;

import app.chat2.MessageSender;

import chat.message.send.ChatSender;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.compose.pages.share.model.ShareBean;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.MessagesProvider;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.model.MsgDto;
import com.renvovan.rbchat.logic.chat_root.model.MsgRecordBean;
import com.renvovan.rbchat.logic.chat_root.model.ShareLinkBean;

import common.AppContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Observer;

/**
 * Only static helpers; lastShakeTime is one value shared by every caller in the process.
 */
public abstract class ChatShareHelper {

    /**
     * Millisecond time of the last call isShakeAllowed let through. It starts at 0, so the first
     * call always passes, because the current time minus 0 is far above 10000.
     */
    private static long lastShakeTime = 0L;

    /**
     * Drops the caches of both the one-to-one and the group message providers, so later reads must
     * reload from their sources.
     */
    public static void resetSessions() {
        IMClientManager im = MyApplication.getInstance().getImManager();
        im.getMessagesProvider().resetCaches();
        im.getGroupsMessagesProvider().resetCaches();
    }

    /**
     * contentMsg is parsed as a group message body, and the fields M3, M and parentFp decide which
     * provider is told about the forward.
     */
    public static void forwardGroupShare(Context context, String gid, String contentMsg) {
        MsgBody4Group mb4g = MsgBody4Group.parseFromSender(contentMsg);
        // When StringUtils.isTrimEmpty holds for both M3 and M, the gid is handled as a one-to-one chat; otherwise
        // the group path is taken.
        if (StringUtils.isTrimEmpty(mb4g.getM3()) && StringUtils.isTrimEmpty(mb4g.getM())) {
            MyApplication.getInstance().getImManager().getMessagesProvider().markOutgoingRead(context, gid);
        } else {
            String[] gidArray;
            // A non-blank M3 is taken as a comma-separated list, so "a,b" gives ["a","b"].
            // Otherwise the single parent fingerprint forms the list. The group id passed along is
            // M even when only M3 is filled.
            if (!StringUtils.isTrimEmpty(mb4g.getM3())) {
                gidArray = mb4g.getM3().split(",");
            } else {
                gidArray = new String[]{mb4g.getParentFp()};
            }
            MyApplication.getInstance()
                    .getImManager()
                    .getGroupsMessagesProvider()
                    .markOutgoingReceipts(context, mb4g.getM(), Arrays.asList(gidArray));
        }
    }

    /**
     * Returns true at most once per ten-second window. Example: lastShakeTime 5000 and current
     * 15001 give a difference of 10001 > 10000, so the call returns true and stores 15001. A call
     * at 25001 differs by exactly 10000, which is not greater, so it returns false. Refused calls
     * leave lastShakeTime alone, so they never extend the wait.
     */
    public static boolean isShakeAllowed() {
        boolean result = false;
        long current = System.currentTimeMillis();
        if (current - lastShakeTime > 10L * 1000L) {
            lastShakeTime = current;
            result = true;
        }
        return result;
    }

    /**
     * Builds one incoming Message per MsgDto, in input order. A null list gives an empty list. The
     * surrounding while loop runs its body once because of the break after the for loop.
     */
    public static ArrayList toMessages(ArrayList<MsgDto> msgs) {
        ArrayList<Message> result = new ArrayList<>();
        if (msgs != null) {
            while (true) {
                String id = null;
                for (MsgDto msg : msgs) {
                    id = msg.getSrcUid();
                    String nickName = msg.getNickname();
                    String content = msg.getMsgContent();
                    Context context = AppContextHolder.getContext();
                    // A null msgTime2 becomes 0L and a null msgType becomes 0 before the message
                    // is built, because the factory takes primitives.
                    Message newM = MessageExt.prepareChatMessageData_incoming(
                            id,
                            nickName,
                            content,
                            context,
                            msg.getMsgTime2() != null ? msg.getMsgTime2() : 0L,
                            msg.getMsgType() != null ? msg.getMsgType() : 0
                    );
                    newM.setFingerPrintOfProtocal(msg.getFingerprint());
                    newM.setFingerPrintOfParent(msg.getParentFp());
                    // Every converted message is given send status 1.
                    newM.setSendStatus(1);
                    // 设置引用的消息相关
                    if (!StringUtils.isEmpty(msg.getQuoteContent())) {
                        newM.setQuote_fp(msg.getQuoteFp());
                        newM.setQuote_sender_uid(msg.getQuoteSenderUid());
                        newM.setQuote_sender_nick(msg.getQuoteSenderNick());
                        // The quote status defaults to 1 when the DTO has none. The status and the
                        // quote type strings go through Integer.parseInt, so a non-numeric value
                        // throws NumberFormatException and stops the whole conversion.
                        int quoteStatus = 1;
                        if (msg.getQuoteStatus() != null) {
                            quoteStatus = Integer.parseInt(msg.getQuoteStatus());
                        }
                        newM.setQuote_status(quoteStatus);
                        newM.setQuote_content(msg.getQuoteContent());
                        newM.setQuote_type(msg.getQuoteType() != null ? Integer.parseInt(msg.getQuoteType()) : 0);
                    }
                    // 消息的已读状态
                    newM.setReadedFlg(msg.getMsgReadNum() == null ? 0 : msg.getMsgReadNum());
                    // 设置@ids
                    newM.setAtIds(JSON.toJSONString(msg.getAtList()));
                    result.add(newM);
                }
                break;
            }
        }
        return result;
    }

    /**
     * flag 0 uses the app.chat2 MessageSender, 1 uses ChatSender, the only one that takes the
     * nickname, and 2 uses app.messaging.MessageSender. Any other value sends nothing and does not
     * notify the observer here.
     */
    public static void shareByType(
            Activity activity,
            String uid,
            String nickname,
            String contentMessage,
            int flag,
            Observer observer,
            int requestCode
    ) {
        if (flag == 0) {
            MessageSender.sendNewMsgType(activity, uid, contentMessage, observer, requestCode);
        } else if (flag == 1) {
            ChatSender.sendNewMsgType(activity, uid, nickname, contentMessage, observer, requestCode);
        } else if (flag == 2) {
            app.messaging.MessageSender.sendTypedMessage(activity, uid, contentMessage, observer, requestCode);
        }
    }

    /**
     * The body is serialised with Gson and sent under the caller's fingerprint. The sender's int
     * result is returned unchanged.
     */
    public static int sendMsgBody(Context context, String uid, MsgBodyRoot mbr, String fingerprint) {
        return app.chat.receiver.MessageSender.sendMessageWithFingerprint(
                context,
                uid,
                new Gson().toJson(mbr),
                true,
                fingerprint,
                101
        );
    }

    /**
     * The content string for a forwarded record comes from MsgRecordBean, built from list and
     * title, and is dispatched with request code 10002.
     */
    public static void shareRecord(
            Activity activity,
            String toUid,
            String nickName,
            List list,
            int msgType,
            String title,
            Observer observer
    ) {
        String contentMessage = MsgRecordBean.Companion.makeMsgRecordMsgContent(activity, list, title);
        dispatchShare(activity, toUid, nickName, msgType, observer, contentMessage, 10002);
    }

    /**
     * msgType maps to the three senders in the same way as the flag in shareByType. Values outside
     * 0 to 2 are ignored silently.
     */
    public static void dispatchShare(
            Activity activity,
            String toUid,
            String nickName,
            int msgType,
            Observer observer,
            String contentMessage,
            int requestCode
    ) {
        if (msgType == 0) {
            MessageSender.sendNewMsgType(
                    activity,
                    toUid,
                    contentMessage,
                    observer,
                    requestCode
            );
        } else if (msgType == 1) {
            ChatSender.sendNewMsgType(
                    activity,
                    toUid,
                    nickName,
                    contentMessage,
                    observer,
                    requestCode
            );
        } else if (msgType == 2) {
            app.messaging.MessageSender.sendTypedMessage(
                    activity,
                    toUid,
                    contentMessage,
                    observer,
                    requestCode
            );
        }
    }

    /**
     * The link's title, url and thumbnail go into a ShareLinkBean and are sent as its Gson JSON
     * with request code 10004.
     */
    public static void shareLink(
            Activity activity,
            String toUid,
            String nickName,
            int msgType,
            Observer observer,
            ShareBean msg
    ) {
        ShareLinkBean shareLink = new ShareLinkBean(msg.getTitle(), msg.getUrl(), msg.getThumbUrl());
        String contentMessage = new Gson().toJson(shareLink);
        dispatchShare(activity, toUid, nickName, msgType, observer, contentMessage, 10004);
    }

    /**
     * prevMessage stands for the item before the list and is used only for index 0. From then on,
     * element i-1 replaces it, even when that element is null. Example: with prevMessage null,
     * [A1, A2, B1] gives A1 true, A2 false, and B1 untouched. Only two cases write the flag, so
     * any other message keeps the value it had.
     */
    public static void markShowAvatar(ArrayList<Message> msgList, Message prevMessage) {
        if (msgList == null) {
            return;
        }

        for (int i = 0; i < msgList.size(); i++) {
            // 记录上一个条目
            if (i > 0) {
                prevMessage = msgList.get(i - 1);
            }
            Message message = msgList.get(i);
            if (message == null) {
                continue;
            }
            if (prevMessage == null) {
                message.setShowAvatar(true);
            } else {
                // 跟上一条是同一人，不显示头像
                if (Objects.equals(message.getSenderId(), prevMessage.getSenderId())) {
                    message.setShowAvatar(false);
                }
            }
        }
    }

    /**
     * Walks from the last element to the first. The last element is paired with the prevMessage
     * argument and each earlier element i with element i+1. Each pair goes to
     * MessagesProvider.markTopTimeIfGap.
     */
    public static void linkPreviousMessages(ArrayList<Message> msgList, Message prevMessage) {
        if (msgList == null) {
            return;
        }
        for (int i = msgList.size() - 1; i >= 0; i--) {
            if (i < msgList.size() - 1) {
                prevMessage = msgList.get(i + 1);
            }
            MessagesProvider.markTopTimeIfGap(msgList.get(i), prevMessage);
        }
    }

}
