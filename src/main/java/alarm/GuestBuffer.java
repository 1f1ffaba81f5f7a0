/*
 * Keeps the latest world-channel message summary and its unread count. update replaces every field
 * at once, while clearUnread resets only the count.
 */
package alarm;

import util.StringUtils;

/**
 * 世界频道（公共聊天室）的最新一条消息摘要与未读数.
 */
public class GuestBuffer {
    private String nickName;
    private String contentPreview;
    private long time;
    private String uid;
    private int unreadCount = 0;

    public void update(String nickName, String contentPreview, long time, String uid, String unreadCount) {
        this.nickName = nickName;
        this.contentPreview = contentPreview;
        this.time = time;
        this.uid = uid;
        // The count arrives as text and is parsed with 0 as the fallback passed to
        // StringUtils.parseIntOrDefault.
        this.unreadCount = StringUtils.parseIntOrDefault(unreadCount, 0);
    }

    /** 世界频道的消息已读. */
    public void clearUnread() {
        unreadCount = 0;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
