/*
 * Turns incoming group messages and locally generated group notices into stored messages, sounds,
 * notifications and alarm entries. processGroupMessage is the main path: it builds a Message with
 * MessageExt and appends it through the IM manager's group message provider. It then decides on
 * sound, notification or a reply, and finally records an alarm entry whose unread flag depends on
 * that decision. The notice helpers only compose text and pass it through sendGroupSystemMessage,
 * which wraps it in a group system body and calls processGroupMessage with no fingerprint, no
 * sound and no notification. receiveGroupMessage and storeMessage append messages without the
 * sound and notification steps.
 */
package app.messaging;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

import app.chat.MessageRevokeManager;
import app.chat.share.ChatShareHelper;
import app.image.LoginInfoStore;
import app.image.NotificationMessages;
import app.image.SoundEffects;
import app.image.UiHelper;
import util.StringUtils;

import java.util.ArrayList;

public abstract class GroupMessageHelper {
    private final static String TAG = "a";

	public static void receiveGroupMessage(final Context context, final String fpForReceived, final String gid, final String gName, final MsgBody4Group mb, final long timeForReceived, final boolean needQueryNickName, final boolean fromReliableMessageQueue)
    {
        // A timeForReceived of 0 or less is replaced with UiHelper.now(). If MessageExt returns
        // null, nothing is stored and no alarm is created.
        Message ue = MessageExt.prepareChatMessageData_incoming(mb.getF()
                , mb.getNickName(), mb.getM(), context, timeForReceived <= 0?UiHelper.now():timeForReceived,mb.getTy());
        if(ue != null)
        {
            ue.setFingerPrintOfProtocal(fpForReceived);
            ue.setFingerPrintOfParent(mb.getParentFp());
            ue.setSendStatus(1);
            MyApplication.from(context).getImManager().getGroupsMessagesProvider()
                    .appendMessage(context, gid, ue);

            // The alarm uses the text of the built message and the body's M2 value.
            AlarmsProvider.createGroupAlarm(context, ue.getMsgType(), gid, gName
                , ue.getText(), mb.getM2());
        }
    }

    public static void processGroupMessage(final Context context,
                                           final String fpForReceived,
                                           final String gid, final String gName,
                                           final MsgBody4Group mb,
                                           final long timeForReceived,
                                           final boolean showNotificationIfNeed,
                                           final boolean performVibrate,
                                           final QuoteMeta quoteMeta)
    {
        int msgType = mb.getTy();
        boolean markMsgAsUnread = true;

        // Type 91 bodies are not stored as messages. MessageRevokeManager.processIncomingRevoke
        // gets the fingerprint, group id and content, an alarm entry is written with unread flag
        // 0, and the method returns before any sound or notification.
        if(msgType == 91)
        {
            //【这是消息撤回指令，马上处理撤回逻辑】。
            Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType=" + msgType + "，fingerPrint = " + fpForReceived + "，messageContent=" + mb.getM());

            MessageRevokeManager.processIncomingRevoke(2, fpForReceived, gid, mb.getM());

            // Groups that GroupEntity.isWorldChat accepts record a guest message; all others
            // record a group alarm.
            if(GroupEntity.isWorldChat(gid))
	            MyApplication.from(context).getImManager().getAlarmsProvider().addGuestMessage(mb, 0);
            else
	            MyApplication.from(context).getImManager().getAlarmsProvider().addGroupAlarm(mb.getTy(),
			            gid, gName, mb.getNickName(), mb.getM(), timeForReceived, 0, mb.getM2());

            return;
        }

        // Uses the same time fallback as receiveGroupMessage. Unlike that path, it also copies the
        // at-ids from M2 and the quote metadata, and it does not set a send status.
        Message ue = MessageExt.prepareChatMessageData_incoming(mb.getF(), mb.getNickName(), mb.getM(), context, timeForReceived <= 0?UiHelper.now():timeForReceived,mb.getTy());
        if(ue != null)
        {
            ue.setFingerPrintOfProtocal(fpForReceived);
            ue.setFingerPrintOfParent(mb.getParentFp());
            ue.setAtIds(mb.getM2());
            ue.setQuoteMeta(quoteMeta);
            MyApplication.getInstance().getImManager().getGroupsMessagesProvider().appendMessage(context, gid, ue);
        }

        // when processed this message, need play msg sound?
        if(performVibrate)
        {
            // Sound plays only when the caller asked for it and LoginInfoStore reports alarms
            // enabled for this group.
            if(LoginInfoStore.isGroupAlarmEnabled(context, gid))
            {
                SoundEffects.playMsgSound(context);
            }
        }

        // when processed this message, need show notification?
        IMClientManager im = MyApplication.getInstance().getImManager();
        // When the logged-in user's uid equals gid, the message takes the reply branch and is
        // never shown as a notification; a null uid always goes to the notification branch.
        if((im.getUserUid() != null && im.getUserUid().equals(gid)))
        {
	        if(!Message.isSysCtlMsg(msgType))
	        {
		        // For messages that Message.isSysCtlMsg does not flag, a reply body is built with
		        // sender and receiver swapped: F is the local user, T is the original sender, and
		        // M carries gid. The parent fingerprint, Cy and Ty are copied, and the body is
		        // sent with the received fingerprint.
		        MsgBody4Group replyBody = new MsgBody4Group();
		        replyBody.setParentFp(mb.getParentFp());
		        replyBody.setF(im.getLocalUserInfo().getUser_uid());
		        replyBody.setT(mb.getF());
		        replyBody.setM(gid);
		        replyBody.setCy(mb.getCy());
		        replyBody.setTy(mb.getTy());
		        ChatShareHelper.sendMsgBody(context, mb.getF(), replyBody, fpForReceived);
	        }

	        markMsgAsUnread = false;// 不用标记为未读消息

	    } else {
		    // A notification needs both the caller's flag and the group's alarm setting.
		    if(showNotificationIfNeed)
		    {
			    if(LoginInfoStore.isGroupAlarmEnabled(context, gid))
			    {
				    NotificationMessages.showGroupChatNotification(context, GroupEntity.isWorldChat(gid), mb.getTy(), mb.getM(), mb.getNickName(), gid, gName);
			    }
		    }
	    }

	    // The unread flag passed here is 1 unless the reply branch cleared markMsgAsUnread.
	    if(GroupEntity.isWorldChat(gid))
	    {
		    MyApplication.from(context).getImManager().getAlarmsProvider().addGuestMessage(mb, markMsgAsUnread?1:0);
	    }
	    else {
		    // timeForReceived is passed on unchanged, so a 0 from the notice helpers reaches the
		    // alarm as 0 even though the stored message used the current time.
		    MyApplication.from(context).getImManager().getAlarmsProvider().addGroupAlarm(mb.getTy(), gid, gName, mb.getNickName(), mb.getM(), timeForReceived, markMsgAsUnread?1:0, mb.getM2());
	    }
    }

    public static Message storeMessage(final Context context, final String gid, Message ue) {
        // Copies the message's own protocol fingerprint into its parent fingerprint before
        // appending; the same object is returned.
        ue.setFingerPrintOfParent(ue.getFingerPrintOfProtocal()); //存储消息指纹
        MyApplication.from(context).getImManager().getGroupsMessagesProvider()
                .appendMessage(context, gid, ue);
        return ue;
    }

    /**
     * 生成群系统消息，并显示在群消息中。
     * @param gid 群id
     * @param gName 群名
     */
    public static void sendGroupSystemMessage(final Context context,
                                              final String gid, final String gName,
                                              final String msgContent,
                                              final long timeForReceived,
                                              final boolean showNotificationIfNeed,
                                              final boolean performVibrate)
    {
        // The fingerprint and quote meta are null here, so the stored message has a null protocol
        // fingerprint and no quote.
        processGroupMessage(context, null, gid, gName,
                MsgBody4Group.constructGroupSystenMsgBody(gid, msgContent), timeForReceived, showNotificationIfNeed, performVibrate, null);
    }

    /**
     * 在群消息中加入“你已将群名修改为xxxx”的系统消息。
     */
    public static void sendGroupRenamedNotice(final Context context, final String groupUid, final String newName){
        // The new name is quoted inside the content and is also passed on as the group name.
        String content = "你已将群名修改为\""+newName+"\"";
        sendGroupSystemMessage(context, groupUid, newName, content, 0, false, false);
    }

    /**
     * 加入群后的系统消息——说明是通过谁分享的群二维码或群名片加入到群的。
     * @param joinType 0 表示扫描二维码加入，其它表示通过群名片加入
     */
    public static void sendGroupJoinNotice(final Context context, final int joinType, final String welcome1, final String groupUid, final String groupName, final int membersCountCurrent){
        // The sharer's name is quoted and followed by the sharing suffix only when
        // StringUtils.isNotAvailableString rejects it as unavailable; otherwise this clause is
        // empty.
        String qrCodeOwnerNameInfo = !StringUtils.isNotAvailableString(welcome1, true)?"\""+welcome1+"\"分享的":"";

        // joinType 0 produces the QR-code wording and any other value produces the group-card
        // wording. For membersCountCurrent 5 the text ends with a clause saying the chat now has 5
        // participants; for 0 or less that clause is dropped.
        String content = joinType == 0
                ?"你通过扫描"+qrCodeOwnerNameInfo+"二维码加入群聊"+(membersCountCurrent>0?"，当前群聊参与者共"+membersCountCurrent+"人":"")+"。"
                :"你通过"+qrCodeOwnerNameInfo+"群名片加入群聊"+(membersCountCurrent>0?"，当前群聊参与者共"+membersCountCurrent+"人":"")+"。";

        sendGroupSystemMessage(context, groupUid, groupName, content, 0, false, false);
    }

    public static void sendMembersAddedNotice(final Context context
            , final ArrayList groupUsersWhoJoin, String groupUid, final String groupName)
    {
        int joinNumber = groupUsersWhoJoin.size();
        // An empty list sends nothing. Elements are cast to GroupMemberEntity, so the raw list
        // must hold only that type.
        if(joinNumber > 0)
        {
            // With 3 members the label is the first nickname followed by 等 inside quotes, then 3人;
            // with one member it is just that nickname in quotes.
            String nickname = joinNumber > 1?"\""+((GroupMemberEntity)groupUsersWhoJoin.get(0)).getNickname()+" 等\" "+joinNumber+"人":"\""+((GroupMemberEntity)groupUsersWhoJoin.get(0)).getNickname()+"\"";
            String content = "你邀请"+nickname+"加入了群聊";
            sendGroupSystemMessage(context, groupUid, groupName, content, 0, false, false);
        }
    }

    public static void sendMembersRemovedNotice(final Context context
            , final ArrayList groupUsersWhoRemoved, String groupUid, final String groupName)
    {
        int removedNumber = groupUsersWhoRemoved.size();
        if(removedNumber > 0)
        {
            String nickname = removedNumber > 1?"\""+((GroupMemberEntity)groupUsersWhoRemoved.get(0)).getNickname()+" 等\" "+removedNumber+"人":"\""+((GroupMemberEntity)groupUsersWhoRemoved.get(0)).getNickname()+"\"";
            String content = "你将"+nickname+"移出了本群";
            sendGroupSystemMessage(context, groupUid, groupName, content, 0, false, false);
        }
    }

    public static void sendOwnerTransferNotice(final Context context,final String toWhoNickname, String groupUid,String groupName)
    {
        // A null nickname sends no notice.
        if(toWhoNickname != null)
        {
            String content = "你已将群主权限转让给\""+toWhoNickname+"\"";
            sendGroupSystemMessage(context, groupUid, groupName, content, 0, false, false);
        }
    }
}
