/*
 * Holds one friend request for display: its text, the requester entity, the request time in epoch
 * milliseconds and whether it is unread, all fixed at construction.
 */
package model;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 好友请求列表中的一项：请求者、验证说明、请求时间，以及是否是未读的新请求。
 */
public class VerificationItem {
    private final String content;
    private final long time;
    private final boolean isNew;
    private final RosterElementEntity requester;

    public VerificationItem(String content, long time, boolean isNew, RosterElementEntity requester) {
        this.content = content;
        this.time = time;
        this.isNew = isNew;
        this.requester = requester;
    }

    public String getContent() {
        return content;
    }

    /** 请求时间的显示文本（时间为0时为空）. */
    public String getTimeText() {
        // Uses the device's default locale and time zone with a fresh formatter on each call; any
        // time of 0 or less yields an empty string.
        return time > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time)) : "";
    }

    public boolean isNew() {
        return isNew;
    }

    public RosterElementEntity getRequester() {
        return requester;
    }
}
