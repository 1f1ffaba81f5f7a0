/*
 * Holds one conversation entry for the home message list as a plain serializable bean. Every field
 * is read and written only through its own getter and setter, with no checks or derived values.
 * The raw last message and its type are kept beside the ready-made preview, so a preview can be
 * built from them.
 */
package alarm;

import java.io.Serializable;

/**
 * 首页"消息"列表中的一项（会话提醒）：类型（4 好友聊天、8 陌生人聊天、9 群聊等）、对方uid或群id、
 * 标题、内容预览、时间、未读数与是否置顶.
 */
public class AlarmItem implements Serializable {
    private int type;
    private String uid;
    private String title;
    private String subtitle;
    private String contentPreview;
    /** 服务端会话列表中的最后一条消息原文及其消息类型（用于生成内容预览） */
    private String content;
    private int msgType;
    private long time;
    /**
     * The unread count is kept as text rather than a number and starts as "0", so an item built
     * without it reads as having nothing unread. Callers that need arithmetic must parse it.
     */
    private String unreadCount = "0";
    private boolean alwaysTop;
    private String avatarFileName;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public String getContentPreview() { return contentPreview; }
    public void setContentPreview(String contentPreview) { this.contentPreview = contentPreview; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public int getMsgType() { return msgType; }
    public void setMsgType(int msgType) { this.msgType = msgType; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getUnreadCount() { return unreadCount; }
    public void setUnreadCount(String unreadCount) { this.unreadCount = unreadCount; }
    public boolean isAlwaysTop() { return alwaysTop; }
    public void setAlwaysTop(boolean alwaysTop) { this.alwaysTop = alwaysTop; }
    public String getAvatarFileName() { return avatarFileName; }
    public void setAvatarFileName(String avatarFileName) { this.avatarFileName = avatarFileName; }
}
