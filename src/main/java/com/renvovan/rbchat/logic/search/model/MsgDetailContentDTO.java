/*
 * Adds the sender's user id and display name to a summary search result, both null until set, so a
 * row can show who sent one matching message. MsgDetailViewHolder.bindDetail reads these, and uses
 * senderDisplayName as the shown name when senderId is null.
 */
package com.renvovan.rbchat.logic.search.model;

/**
 * <b>功能说明</b>：搜索结果的完整模型（有其它好友或群的消息细节时用）。
 *
 */
public class MsgDetailContentDTO extends MsgSummaryContentDTO {
    /**
     * 本条消息发送者的用户id
     */
    private String senderId = null;
    /**
     * 本条消息的发送者的“显示名字”。
     */
    private String senderDisplayName = null;

    public MsgDetailContentDTO() {
        super();
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    @Override
    public String toString() {
        // Reads the parent's protected fields directly; dataName and the private fp are not
        // included in this text.
        return "[chatType=" + chatType + ", resultCount=" + resultCount + ", dataId=" + dataId + ", senderId=" + senderId + ", senderDisplayName=" + senderDisplayName + ", date=" + date + ", text=" + text + "]";
    }
}
