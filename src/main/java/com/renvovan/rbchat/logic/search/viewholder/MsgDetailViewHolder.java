/*
 * Fills a search row for one matching message: the header on the first row, the message time, the
 * highlighted message text, and the sender's avatar and name. The sender is resolved in this
 * order: the local user, then a friend in the roster cache, then an alarm record through
 * MsgSummaryViewHolder.resolveSenderName. The DTO's display name is kept only when there is no
 * sender id, or when the sender is the local user but local user info is missing.
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.logic.search.model.MsgDetailContentDTO;

import alarm.AlarmItem;
import util.StringUtils;

/**
 * <b>功能说明</b>：搜索结果列表中“聊天记录详情”项的Holder。
 *
 */

public class MsgDetailViewHolder extends AbstractViewHolder<MsgDetailContentDTO> {
    protected TextView dateView;

    public MsgDetailViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
        this.dateView = itemView.findViewById(R.id.search_result_item_dateView);
    }

    public void bindDetail(String matchKey, MsgDetailContentDTO msgDetail, boolean firstInContainer) {
        itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(firstInContainer ? View.VISIBLE : View.GONE);
        // “分类标签”
        categoryView.setText(firstInContainer ? "聊天记录" : null);

        // “消息发出/收到时间”
        dateView.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(msgDetail.getDate()), false, false));

        // “消息摘要”
        CharSequence spannablestring = WidgetUtils.highlightKeyword(fragment.getContext(), msgDetail.getText(), matchKey, R.color.common_list_light_red_for_text);
        moreInfoView.setText(spannablestring == null ? msgDetail.getText() : spannablestring);

        // “发送者头像”：先清除该ImageView上之前的图片加载
        Glide.with(fragment).clear(avatarView);

        // 先给一个默认头像
        avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

        // 头像文件名
        String avatarUrl = null;
        // 发送者的显示名字
        String displayName = null;

        String senderId = msgDetail.getSenderId();
        displayName = msgDetail.getSenderDisplayName();

        // Starting value for the shown name; the branches below replace it, except the self case
        // when no local user info is available.
        String defText = displayName;
        // Passed to loadAvatarWithFragment: false for the local user, and for a friend true only
        // when the friend has no avatar file name; for non-friends it stays true.
        boolean isAlarm = true;

        IMClientManager imClientManager = MyApplication.getInstance().getImManager();
        RosterElementEntity mUser = imClientManager.getLocalUserInfo();
        boolean self = imClientManager.isCurrentUser(senderId);

        if (senderId != null) {
            // 发送者是自已时
            if (self) {
                isAlarm = false;
                if (mUser != null) {
                    avatarUrl = mUser.getUserAvatarFileName();
                    defText = mUser.getNickname();
                }
            }
            // 发送者是别人时
            else {
                RosterElementEntity tFriend = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(senderId);
                if (tFriend != null) {
                    avatarUrl = tFriend.getUserAvatarFileName();
                    defText = tFriend.getNickNameWithRemark();
                    isAlarm = StringUtils.isEmpty(avatarUrl, true);
                } else {
                    // 不是好友时，从提醒记录中取头像和名字
                    AlarmItem ai = MyApplication.getInstance().getImManager().getAlarmsProvider().findAlarm(8, senderId);
                    if (ai != null) {
                        avatarUrl = ai.getAvatarFileName();
                    }
                    // The name is the alarm record's title when one exists, otherwise a stranger
                    // label with the UID.
                    defText = MsgSummaryViewHolder.resolveSenderName(senderId);
                }
            }

            // Only started when there is a sender id; without one, the default avatar set above
            // stays.
            AvatarLoader.loadAvatarWithFragment(fragment
                    , senderId, avatarUrl
                    , avatarView, 7
                    , R.drawable.default_avatar_for_contact_40dp_21pxround, isAlarm, false);
        }

        // When senderId is null this is the DTO's senderDisplayName, which may itself be null.
        nameView.setText(defText);
    }
}
