/*
 * Builds Message records for incoming and outgoing chat items, and turns stored message content
 * into short preview text for lists. Incoming factories take the sender id, nickname, content and
 * date, and fall back to UiHelper.now() when the date is zero or negative. Outgoing factories use
 * the logged-in user id from ConnectionManager, the nickname "我" and the current time, then attach
 * the protocol fingerprint. Structured payloads (file, short video, contact card, location, call
 * record) are serialized to JSON with Gson and stored as the message content.
 * prepareChatMessageData_incoming picks an incoming factory by the integer type code, and
 * parseMessageContentPreview maps the same codes to preview strings, sending revoked messages to
 * getMessageContentPreviewForRevoked.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;

import mention.AtSpanHelper;

import app.filetransfer.FilePaths;

import java.io.File;
import java.text.MessageFormat;
import java.util.Objects;

import app.videoupload.StorageDirs;

import app.image.UiHelper;

import connection.ConnectionManager;

import util.StringUtils;

public class MessageExt {

    // 10002：聊天记录类型的消息
    public static Message createChatMsgEntityIncomeMsgRecord(String _friend_uid, String _friend_nickName, String _content
            , long date) {
        // Type code 10002; a date of 0 or less is replaced by the current time, so a caller
        // passing 0 gets a timestamp of now rather than the epoch.
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, _content, 10002);
        return entity;
    }

    // 10001：工单（系统通知）类型的消息
    public static Message createChatMsgEntityIncomeWorkOrder(String _friend_uid, String _friend_nickName, String _content
            , long date) {
        // Type code 10001, with the same date fallback as every incoming factory.
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, _content, 10001);

        return entity;
    }

    public static Message createChatMsgEntity_INCOME_CONTACT(String _friend_uid, String _friend_nickName, ContactMeta _meta
            , long date) {
        // The contact meta is stored as its Gson JSON; Gson writes a null meta as the text null.
        String jsonStr = new Gson().toJson(_meta);

        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, jsonStr, 7);
        return entity;
    }

    public static Message createChatMsgEntity_INCOME_REVOKE(String _friend_uid
            , String _newMsgContentForMessageRevoked
            , long date) {
        // Type 91 is stored with an empty nickname; the content is the revoke payload that
        // parseMessageContentPreview later reads as RevokedMeta JSON.
        Message entity = new Message(_friend_uid, "", (date <= 0) ? UiHelper.now() : date, _newMsgContentForMessageRevoked, 91);
        return entity;
    }

    // 窗口抖动类型的消息
    public static Message createChatMsgEntity_INCOME_winShake(String _friend_uid, String content,
                                                        long date) {
        // The content is stored exactly as received, without any JSON conversion.
        String jsonStr = content;
        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(_friend_uid, "", (date <= 0) ? UiHelper.now() : date, jsonStr, 10003);
        return entity;
    }

    /**
     * 按指定的消息类型生成收到的聊天数据。
     */
    public static Message createChatMsgEntity_INCOME_NewMsgType(String _friend_uid, String _friend_nickName, String _content, long date, int chatMsgtype) {
        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, _content, chatMsgtype);
        // Keeps whatever type code the caller passes; prepareChatMessageData_incoming uses it for
        // 10004 and 10005.
        return entity;
    }

    public static Message createChatMsgEntity_INCOME_FILE(String _friend_uid, String _friend_nickName, FileMeta _meta
            , long date) {
        // _meta must be non-null, since getFileName is called on it directly. The stored path is
        // the file store directory plus only the last segment of the sent name, e.g. "docs/a.pdf"
        // gives the store directory followed by "a.pdf".
        String localFilePath = FilePaths.getFileStoreDirWithSeparator() + localFileName(_meta.getFileName());
        // The object returned by setFilePath is what gets serialized, so the JSON carries the
        // local path rather than the sender's path.
        String jsonStr = new Gson().toJson(_meta.setFilePath(localFilePath));

        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, jsonStr, 5);
        return entity;
    }

    public static Message createChatMsgEntity_INCOME_GIFT$FOR$GET(String _friend_uid, String _friend_nickName, String _content
            , long date) {
        // Type code 4.
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, _content, 4);
        return entity;
    }

    public static Message createChatMsgEntity_INCOME_GIFT$FOR$SEND(String _friend_uid, String _friend_nickName, String _content
            , long date) {
        // Type code 3.
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, _content, 3);
        return entity;
    }

    public static Message createChatMsgEntity_INCOME_IMAGE(String _friend_uid, String _friend_nickName, String _content
            , long date) {
        // Type code 1; the content is stored as given.
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, _content, 1);
        return entity;
    }

    public static Message createChatMsgEntity_INCOME_LOCATION(String _friend_uid, String _friend_nickName, LocationMeta _meta
            , long date) {
        // Location meta is stored as Gson JSON under type code 8.
        String jsonStr = new Gson().toJson(_meta);

        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, jsonStr, 8);
        return entity;
    }

    public static Message createChatMsgEntity_INCOME_SHORTVIDEO(String _friend_uid, String _friend_nickName, FileMeta _meta
            , long date) {
        // Same path rule as incoming files, but rooted in the short-video store directory.
        String localFilePath = StorageDirs.getShortVideoStoreDirWithSeparator() + localFileName(_meta.getFileName());
        String jsonStr = new Gson().toJson(_meta.setFilePath(localFilePath));

        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, jsonStr, 6);
        return entity;
    }

    /**
     * Reduces a received name to its final path segment with File.getName, so directory parts in
     * the name are dropped. A null name is returned unchanged.
     */
    private static String localFileName(String fileName) {
        if (fileName == null) {
            return fileName;
        }
        String name = new File(fileName).getName();
        // A final segment of "." or ".." would name the store directory or its parent, so each dot
        // becomes an underscore: "." gives "_", and ".." gives "__".
        if (name.equals(".") || name.equals("..")) {
            name = name.replace('.', '_');
        }
        return name;
    }

    public static Message createChatMsgEntity_INCOME_SYSTEAMINFO(String _friend_uid, String _systemInfoContent
            , long date) {
        // Type 90 carries no nickname; the content is the system text itself.
        Message entity = new Message(_friend_uid, "", (date <= 0) ? UiHelper.now() : date, _systemInfoContent, 90);
        return entity;
    }

    public static Message createChatMsgEntity_INCOME_TEXT(String _friend_uid, String _friend_nickName, String _content
            , long date) {
        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, _content, 0);
        return entity;
    }

    public static Message createChatMsgEntity_INCOME_VOICE(String _friend_uid, String _friend_nickName, String _content
            , long date) {
        // Type code 2.
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, _content, 2);
        return entity;
    }

    public static Message createChatMsgEntity_INCOME_VOIPRECORD(String _friend_uid, String _friend_nickName, VoipRecordMeta _meta
            , long date) {
        // Call record meta is serialized to JSON under type code 9, the form that
        // VoipRecordMeta.fromJSON reads back.
        String jsonStr = new Gson().toJson(_meta);

        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(_friend_uid, _friend_nickName, (date <= 0) ? UiHelper.now() : date, jsonStr, 9);
        return entity;
    }


    public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta _meta, String _fingerPrintOfProtocal) {
        String jsonStr = new Gson().toJson(_meta);

        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), jsonStr, 7);
        // The fingerprint is set after construction; every outgoing factory follows this same
        // step.
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }

    public static Message createChatMsgEntity_OUTGO_msgRecord(String _content, String _fingerPrintOfProtocal) {
        // Type code 10002, stored without any JSON conversion.
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), _content, 10002);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }

    public static Message createChatMsgEntity_OUTGO_FILE(FileMeta _meta, String _fingerPrintOfProtocal) {
        // Unlike the incoming file factory, the meta is serialized as given, with no local path
        // rewrite.
        String jsonStr = new Gson().toJson(_meta);

        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), jsonStr, 5, 1);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }

    /**
     * 按指定的消息类型生成发出的聊天数据。
     */
    public static Message createChatMsgEntity_OUTGO_newMsgType(String _content, String _fingerPrintOfProtocal, int chatMsgtype) {
        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), _content, chatMsgtype);
        // The caller's type code is kept as given.
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);

        return entity;
    }

    // 发送时的窗口抖动消息
    public static Message createChatMsgEntity_OUTGO_winShake(String _content, String _fingerPrintOfProtocal) {
        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), _content, 10003);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);

        return entity;
    }

    public static Message createChatMsgEntity_OUTGO_GIFT$FOR$GET(String _content, String _fingerPrintOfProtocal) {
        // Type code 4.
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), _content, 4);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }

    public static Message createChatMsgEntity_OUTGO_GIFT$FOR$SEND(String _content, String _fingerPrintOfProtocal) {
        // Type code 3.
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), _content, 3);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }

    public static Message createChatMsgEntity_OUTGO_IMAGE(String _content, String _fingerPrintOfProtocal) {
        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), _content, 1, 1);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }

    public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta _meta, String _fingerPrintOfProtocal) {
        String jsonStr = new Gson().toJson(_meta);

        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), jsonStr, 8);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }

    public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta _meta, String _fingerPrintOfProtocal) {
        String jsonStr = new Gson().toJson(_meta);

        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), jsonStr, 6, 1);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }

    public static Message createChatMsgEntity_OUTGO_TEXT(String _content, String _fingerPrintOfProtocal) {
        // Type code 0.
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), _content, 0);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }

    public static Message createChatMsgEntity_OUTGO_VOICE(String _content, String _fingerPrintOfProtocal) {
        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now(), _content, 2, 1);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }

    public static Message createChatMsgEntity_OUTGO_VOIPRECORD(VoipRecordMeta _meta, String _fingerPrintOfProtocal) {
        // Type code 9; the JSON has the same shape that the preview code parses back.
        String jsonStr = new Gson().toJson(_meta);

        // 默认为取当前的时间为消息创建时间
        Message entity = new Message(ConnectionManager.getInstance().getLoginUserId(), "我", UiHelper.now()
                , jsonStr, 9);
        entity.setFingerPrintOfProtocal(_fingerPrintOfProtocal);
        return entity;
    }


    /**
     * 生成消息的“预览内容”（文本消息中的@文本会被转换）。
     */
    public static String parseMessageContentPreview(Context _context, String _content, int _chatMsgType) {
        // A null content returns an empty preview before the switch, so none of the parsers below
        // ever receives null.
        if (_content == null) {
            return "";
        }

        String preferedContent;

        switch (_chatMsgType) {
            case 91: // 撤回
                // Revoke content is parsed as RevokedMeta JSON and rendered as a sentence naming
                // who revoked whose message.
                preferedContent = getMessageContentPreviewForRevoked(_context, RevokedMeta.fromJSON(_content));
                break;
            case 0: // 文本
                // Text goes through AtSpanHelper.formatAtText, so @-mention markup is converted;
                // the default branch does the same for any other code, such as 90 or 10003.
                preferedContent = AtSpanHelper.formatAtText(_content);
                break;
            case 1: // 图片
                preferedContent = "[" + _context.getString(R.string.general_image_desc) + "]";
                break;
            case 8: // 位置
                LocationMeta lm = LocationMeta.fromJSON(_content);
                String locationPreviewTitle = "";
                // The title is appended only when the JSON parsed and StringUtils.isEmpty(title,
                // true) is false; otherwise only the bracketed label is shown.
                if (lm != null && !StringUtils.isEmpty(lm.getLocationTitle(), true)) {
                    locationPreviewTitle = lm.getLocationTitle();
                }
                preferedContent = "[" + _context.getString(R.string.general_location_desc) + "]" + locationPreviewTitle;
                break;
            case 2: // 语音
                preferedContent = "[" + _context.getString(R.string.general_voice_desc) + "]";
                break;
            case 3: // 送礼
                preferedContent = "[" + _context.getString(R.string.general_gift_send_desc) + "]";
                break;
            case 4: // 索礼
                preferedContent = "[" + _context.getString(R.string.general_gift_get_desc) + "]";
                break;
            case 5: // 文件
                FileMeta fm = FileMeta.fromJSON(_content);
                preferedContent = "[" + _context.getString(R.string.general_bigfile_desc) + "]" + (fm != null ? " " + fm.getFileName() : "");
                break;
            case 7: // 名片
                ContactMeta cm = ContactMeta.fromJSON(_content);
                // Card type 0, or content that does not parse, selects the user card text. Any
                // other value selects the group card text.
                preferedContent = "[" + _context.getString((cm == null || cm.getType() == 0) ? R.string.general_card_user_desc : R.string.general_card_group_desc) + "]";
                break;
            case 6: // 短视频
                preferedContent = "[" + _context.getString(R.string.general_shortvideo_desc) + "]";
                break;
            case 9: { // 音视频通话记录
                VoipRecordMeta currentVoipRecordMeta = VoipRecordMeta.fromJSON(_content);
                // A call record that fails to parse gives an empty preview rather than a bare
                // label.
                if (currentVoipRecordMeta == null) {
                    preferedContent = "";
                    break;
                }
                // VOIP_TYPE_VOICE selects the voice label; any other voipType value selects the
                // video label.
                String voipTypeStr = "[" + _context.getResources().getString(currentVoipRecordMeta.getVoipType() == VoipRecordMeta.VOIP_TYPE_VOICE ? R.string.general_voip_voice_desc : R.string.general_voip_video_desc) + "]";
                String recordStr = null;
                // Cancel, reject and timeout each append a fixed string. Duration appends the
                // formatted time only when duration is above 0; for example, 75 is passed through
                // TimeToolKit.getMMSSFromSS into the duration template.
                if (currentVoipRecordMeta.getRecordType() == VoipRecordMeta.RECORD_TYPE_REQUEST_CANCEL) {
                    recordStr = _context.getResources().getString(R.string.voip_record_cancel_common);
                } else if (currentVoipRecordMeta.getRecordType() == VoipRecordMeta.RECORD_TYPE_REQUEST_REJECT) {
                    recordStr = _context.getResources().getString(R.string.voip_record_reject_common);
                } else if (currentVoipRecordMeta.getRecordType() == VoipRecordMeta.RECORD_TYPE_CHATTING_DURATION) {
                    if (currentVoipRecordMeta.getDuration() > 0)
                        recordStr = MessageFormat.format(_context.getResources().getString(R.string.voip_record_duration_common), TimeToolKit.getMMSSFromSS(currentVoipRecordMeta.getDuration()));
                } else if (currentVoipRecordMeta.getRecordType() == VoipRecordMeta.RECORD_TYPE_CALLING_TIMEOUT) {
                    recordStr = _context.getResources().getString(R.string.voip_record_timeout2_common);
                }

                // An unknown record type, or a duration of 0, leaves recordStr null here, so the
                // preview is only the bracketed call type.
                recordStr = (recordStr != null) ? recordStr : "";

                preferedContent = voipTypeStr + recordStr;
            }
            break;
            case 10002: // 聊天记录
                // This label is a literal string rather than a string resource.
                preferedContent = "[聊天记录]";
                break;
            case 10001: // 工单
                preferedContent = "[" + _context.getString(R.string.general_sys_msg_desc) + "]";
                break;

            case 10004: { // 分享链接
                // The bare "[链接]" label is the fallback; when the JSON parses, the link title is
                // appended to it.
                preferedContent = "[" +"链接" + "]";
                ShareLinkBean bean = ShareLinkBean.Companion.fromJson(_content);
                if(bean != null){
                    preferedContent = "[" +"链接" + "]" + bean.getTitle();
                }

            }
            break;
            case 10005: { // 通知
                // Same pattern as the link case: "[通知]" alone, or followed by the parsed title.
                preferedContent = "[" +"通知" + "]";
                BpmMsgBean bean = BpmMsgBean.Companion.fromJson(_content);
                if(bean != null){
                    preferedContent = "[" +"通知" + "]" + bean.getTitle();
                }
            }
            break;

            default:
                // Unlisted codes, including 90 and 10003, are treated as text.
                preferedContent = AtSpanHelper.formatAtText(_content);
        }

        return preferedContent;
    }

    /**
     * 生成撤回消息的预览内容。
     *
     * @param _context   上下文，为空时返回空字符串
     * @param revokeMeta 撤回信息，为空时使用默认文本
     * @return 预览内容
     */
    public static String getMessageContentPreviewForRevoked(Context _context, RevokedMeta revokeMeta) {
        // A null context returns an empty string, since every string here comes from resources.
        if (_context == null) {
            return "";
        }

        // The default wording is used as it stands when revokeMeta is null.
        String sText = _context.getString(R.string.chat_message_revoked_by_default);

        if (revokeMeta != null) {

            String ruid = revokeMeta.getUid();
            String rName = revokeMeta.getNickName();
            String bruid = revokeMeta.getBeUid();
            String brName = revokeMeta.getBeNickName();

            // The local user is looked up so the revoker and the message owner can be shown as "你"
            // when they are the current user.
            RosterElementEntity currentUserObj = MyApplication.getInstance().getImManager().getLocalUserInfo();

            // 谁操作的，昵称多少
            String ruidStr = "\"" + rName + "\" ";
            // 如果是自己撤回的消息
            if (currentUserObj != null && ruid != null && ruid.equals(currentUserObj.getUser_uid()))
                ruidStr = "你";

            // 撤回对象
            String bruidStr = "";
            // 撤回者与被撤回消息的发送者不是同一人
            if (bruid != null && ruid != null && !bruid.equals(ruid)) {
                // 如果对象是自己，则显示“你的”
                if (currentUserObj != null && bruid.equals(currentUserObj.getUser_uid())) {
                    bruidStr = "你的";
                } else {
                    // 其他则显示对方昵称
                    bruidStr = " \"" + brName + "\" " + "的";
                }
            }

            // ruidStr and bruidStr are passed to MessageFormat as arguments 0 and 1 of the
            // resource template.
            sText = MessageFormat.format(_context.getString(R.string.chat_message_revoked_by_other_for_someone)
                    , ruidStr
                    , bruidStr);
        }

        return sText;
    }

    /**
     * Both arguments must be non-null, since each is dereferenced directly. The result is true
     * only when the original content is non-empty, the current user performed the revoke on their
     * own message, and the message date is within two minutes of now.
     */
    public static boolean isShowRevokedMsgReEdit(RevokedMeta revokeMeta, Message image_msg_data_bak) {
        String ruid = revokeMeta.getUid();
        String bruid = revokeMeta.getBeUid();
        String originalContent = revokeMeta.getOriginalContent();

        RosterElementEntity currentUserObj = MyApplication.getInstance().getImManager().getLocalUserInfo();

        // Objects.equals treats a null ruid as matching a null local uid. A null bruid counts as
        // the revoker's own message, and so does a bruid equal to ruid.
        boolean isMySelfOperate = (currentUserObj != null) && Objects.equals(ruid, currentUserObj.getUser_uid()) && (bruid == null || bruid.equals(ruid));
        // 当前时间
        long currentDate = System.currentTimeMillis();
        // 是否超过2分钟
        boolean isExceedTwoMinutes = !(image_msg_data_bak.getDate() > 0 && currentDate - image_msg_data_bak.getDate() < (2 * 60 * 1000));

        return !TextUtils.isEmpty(originalContent) && isMySelfOperate && !isExceedTwoMinutes;
    }

    /**
     * 按消息类型把收到的消息内容转成聊天记录对象。
     */
    public static Message prepareChatMessageData_incoming(String _friend_uid, String _friend_nickName, String _content
            , Context _context, long date, int _chatMsgType) {
        // Each case parses JSON where the factory needs a meta object, and hands the raw content
        // over otherwise.
        switch (_chatMsgType) {
            case 90: // 系统消息
                return createChatMsgEntity_INCOME_SYSTEAMINFO(_friend_uid, _content, date);
            case 91: // 撤回
                return createChatMsgEntity_INCOME_REVOKE(_friend_uid, _content, date);
            case 1:
                return createChatMsgEntity_INCOME_IMAGE(_friend_uid, _friend_nickName, _content, date);
            case 2:
                return createChatMsgEntity_INCOME_VOICE(_friend_uid, _friend_nickName, _content, date);
            case 3:
                return createChatMsgEntity_INCOME_GIFT$FOR$SEND(_friend_uid, _friend_nickName, _content, date);
            case 4:
                return createChatMsgEntity_INCOME_GIFT$FOR$GET(_friend_uid, _friend_nickName, _content, date);
            case 5:
                // FileMeta.fromJSON's result goes straight to the file factory, which calls
                // getFileName on it.
                return createChatMsgEntity_INCOME_FILE(_friend_uid, _friend_nickName, FileMeta.fromJSON(_content), date);
            case 6:
                return createChatMsgEntity_INCOME_SHORTVIDEO(_friend_uid, _friend_nickName, FileMeta.fromJSON(_content), date);
            case 7:
                return createChatMsgEntity_INCOME_CONTACT(_friend_uid, _friend_nickName, ContactMeta.fromJSON(_content), date);
            case 8:
                return createChatMsgEntity_INCOME_LOCATION(_friend_uid, _friend_nickName, LocationMeta.fromJSON(_content), date);
            case 9:
                return createChatMsgEntity_INCOME_VOIPRECORD(_friend_uid, _friend_nickName, VoipRecordMeta.fromJSON(_content), date);
            case 10001:
                return createChatMsgEntityIncomeWorkOrder(_friend_uid, _friend_nickName, _content, date);
            case 10002:
                return createChatMsgEntityIncomeMsgRecord(_friend_uid, _friend_nickName, _content, date);
            case 10003:
                return createChatMsgEntity_INCOME_winShake(_friend_uid, _content, date);
            // 10004 and 10005 keep their own codes through the generic factory, so the preview
            // code can tell links from notices.
            case 10004:
            case 10005:
                return createChatMsgEntity_INCOME_NewMsgType(_friend_uid, _friend_nickName, _content, date, _chatMsgType);
            default:
                // Any other code, 0 included, is stored as a plain text message of type 0.
                return createChatMsgEntity_INCOME_TEXT(_friend_uid, _friend_nickName, _content, date);
        }
    }
}
