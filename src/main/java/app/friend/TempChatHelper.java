/*
 * Opens a temporary chat with a user who is not a friend and, from there, sends a friend request
 * after checking the local roster.
 */
package app.friend;

import android.app.Activity;

import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.RosterCache;

import app.chat2.MessageSender;
import app.image.IntentFactory;

/**
 * 与非好友的临时聊天：打开临时聊天界面，以及在临时聊天中加对方为好友（受本方好友数上限限制）.
 */
public abstract class TempChatHelper {
    public static void startTempChat(Activity activity, String uid, String nickName, int maxFriend) {
        activity.startActivity(IntentFactory.newTempChattingWithLimitIntent(activity, uid, nickName, maxFriend));
    }

    /**
     * 向uid发出加好友请求.
     *
     * @param maxFriend 本方好友数上限，已达上限时不发出
     */
    public static void addFriend(Activity activity, String uid, String nickName, int maxFriend) {
        RosterCache roster = MyApplication.getInstance().getImManager().getCacheProvider();
        // Checks run in order: an existing friend is reported first, then the friend limit, and
        // only then is the request sent.
        if (roster.containsUid(uid)) {
            WidgetUtils.showToast(activity, nickName + " 已经是您的好友了", WidgetUtils.ToastType.INFO);
        } else if (maxFriend > 0 && roster.getRosterCount() >= maxFriend) {
            // A maxFriend of 0 or less skips this check. With a limit of 50, the request is
            // refused once the roster holds 50.
            WidgetUtils.showToast(activity, "您的好友数已达上限（" + maxFriend + "），无法再添加好友", WidgetUtils.ToastType.WARN);
        } else if (MessageSender.sendAddFriend(activity, uid, "") == 0) {
            // A result of 0 from sendAddFriend is taken as sent; any other value shows the failure
            // toast.
            WidgetUtils.showToast(activity, "加好友请求已发出，请等待对方同意", WidgetUtils.ToastType.OK);
        } else {
            WidgetUtils.showToast(activity, "加好友请求发送失败，请稍后再试", WidgetUtils.ToastType.ERROR);
        }
    }
}
