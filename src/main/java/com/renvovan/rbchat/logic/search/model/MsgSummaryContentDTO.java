/*
 * Serializable record of one chat-history search hit or a group of hits: the conversation it came
 * from, a text excerpt, a time and how many messages matched. A caller fills it through setters.
 * MsgSummaryViewHolder.bindSummary then reads chatType to decide whether dataId is a user id or a
 * group id, and reads resultCount to choose between showing the single message and showing a
 * count.
 */
package com.renvovan.rbchat.logic.search.model;

import java.io.Serializable;

/**
 * <b>功能说明</b>：聊天记录搜索结果的数据模型。
 *
 */
public class MsgSummaryContentDTO implements Serializable {
    /**
     * 聊天类型“与其它好友聊天”标识。
     */
    public final static int SEARCH_RESULT_CHAT_TYPE_SINGLE = 0;
    /**
     * 聊天类型“群聊”标识。
     */
    public final static int SEARCH_RESULT_CHAT_TYPE_SGROUP = 1;
    /**
     * 聊天类型（见SEARCH_RESULT_CHAT_TYPE_*)
     */
    protected int chatType = -1;
    /**
     * 搜索结果内容摘要
     */
    protected String text;
    /**
     * 搜索结果内容对应的“发生时间”
     */
    protected long date;
    /**
     * 搜索结果的来源会话Id：<ul>
     * <li>如果 <code>chatType == </code>{@link #SEARCH_RESULT_CHAT_TYPE_SINGLE}，
     * 则它的值是聊天对象的UserId；</li>
     * <li>否则它的值是聊天对象的群Id。</li>
     * </ul>
     */
    protected String dataId = null;

    /**
     * 搜索结果的来源会话的名称。
     */
    protected String dataName = null;
    /**
     * 搜索结果个数。
     * 如果 resultCount == 1，表示仅搜索到这一条聊天记录。
     */
    protected int resultCount = 0;
    /**
     * 搜索结果的指纹。
     */
    private String fp = null;

    public MsgSummaryContentDTO() {
        super();
    }

    public int getChatType() {
        return chatType;
    }

    public String getDataId() {
        return dataId;
    }

    public String getDataName() {
        return dataName;
    }

    public long getDate() {
        return date;
    }

    public String getFp() {
        return fp;
    }

    public int getResultCount() {
        return resultCount;
    }

    public String getText() {
        return text;
    }

    /**
     * No range check is made, so any int is stored; the holder treats every value other than
     * SEARCH_RESULT_CHAT_TYPE_SINGLE, including the default -1, as a group.
     */
    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setFp(String fp) {
        this.fp = fp;
    }

    /**
     * A value of 1 makes the holder show date and excerpt; 0 or anything above 1 shows the count
     * text instead, e.g. 3 gives "3条相关的聊天记录".
     */
    public void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "[chatType=" + chatType + ", resultCount=" + resultCount + ", dataId=" + dataId + ", date=" + date + ", text=" + text + ", fp=" + fp + "]";
    }
}
