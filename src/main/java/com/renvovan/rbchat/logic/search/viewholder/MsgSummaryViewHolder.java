/*
 * Fills a search row that summarizes matching messages from one conversation. It shows the header
 * on the first row, then either the single message with its time or a count, then the other side's
 * avatar and name. chatType decides whether dataId is resolved as a user (roster cache, then alarm
 * record) or as a group (groups cache). resolveSenderName is static and is also used by
 * MsgDetailViewHolder for senders who are not friends.
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;

import alarm.AlarmItem;
import util.StringUtils;

/**
 * <b>功能说明</b>：搜索结果列表中“聊天记录摘要”项的Holder。
 *
 */

public class MsgSummaryViewHolder extends AbstractViewHolder<MsgSummaryContentDTO> {
    protected TextView dateView;

    public MsgSummaryViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
        this.dateView = itemView.findViewById(R.id.search_result_item_dateView);
    }

    /**
     * Returns the alarm record's title when one exists for this sender, otherwise a stranger
     * label; e.g. senderId "12345" with no record gives "陌生人（UID: 12345）".
     */
    public static String resolveSenderName(String senderId) {
        AlarmItem ai = MyApplication.getInstance().getImManager().getAlarmsProvider().findAlarm(8, senderId);
        if (ai != null) {
            return ai.getTitle();
        }

        // 找不到时显示为“陌生人”
        String nickname = "陌生人";
        nickname += "（UID: " + senderId + "）";

        return nickname;
    }

    public void bindSummary(String matchKey, MsgSummaryContentDTO summaryContent, boolean firstInContainer) {
        itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(firstInContainer ? View.VISIBLE : View.GONE);
        // “分类标签”
        categoryView.setText(firstInContainer ? "聊天记录" : null);

        // 如果聊天记录就只有一条，则直接显示它的“发生时间”
        if (summaryContent.getResultCount() == 1) {
            dateView.setVisibility(View.VISIBLE);// 务必显示出来

            // “消息发出/收到时间”
            dateView.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(summaryContent.getDate()), false, false));

            // “消息摘要”
            String originalTxt = summaryContent.getText();
            CharSequence spannablestring = WidgetUtils.highlightKeyword(fragment.getContext(), originalTxt, matchKey, R.color.common_list_light_red_for_text);
            // A null from highlightKeyword falls back to the raw text.
            moreInfoView.setText(spannablestring == null ? originalTxt : spannablestring);
        }
        // 否则就显示“多条聊天记录”的统计信息
        else {
            // Cleared as well as hidden, so a reused holder carries no stale time; a count of 0
            // also lands here and reads "0条相关的聊天记录".
            dateView.setVisibility(View.GONE);
            dateView.setText(null);
            moreInfoView.setText(summaryContent.getResultCount() + "条相关的聊天记录");
        }

        // “对方头像”：先清除该ImageView上之前的图片加载
        Glide.with(fragment).clear(avatarView);

        // Any chatType other than SINGLE, including the unset default -1, is rendered as a group
        // conversation.
        if (summaryContent.getChatType() == MsgSummaryContentDTO.SEARCH_RESULT_CHAT_TYPE_SINGLE) {
            // 先给一个默认头像
            avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

            // 头像文件名
            String avatarFileName = null;
            // 对方的显示名字
            String displayName = null;
            // 对方的userId
            String senderId = summaryContent.getDataId();

            // Stays true for non-friends; for a friend it is true only when the roster entry has
            // no avatar file name. It is passed through to AvatarLoader.
            boolean isAlarm = true;

            // With a null dataId no lookup or avatar load happens, and the name is set to null.
            if (senderId != null) {
                // 从本地好友数据中查找
                RosterElementEntity tFriend = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(senderId);
                // 是自己的好友则：
                if (tFriend != null) {
                    avatarFileName = tFriend.getUserAvatarFileName();
                    displayName = tFriend.getNickNameWithRemark();
                    isAlarm = StringUtils.isEmpty(avatarFileName, true);
                }
                // 不是自已的好友时，从提醒记录中取头像和名字
                else {
                    AlarmItem ai = MyApplication.getInstance().getImManager().getAlarmsProvider().findAlarm(8, senderId);
                    if (ai != null) {
                        avatarFileName = ai.getAvatarFileName();
                    }
                    // resolveSenderName looks up the same alarm record again to take its title.
                    displayName = resolveSenderName(senderId);
                }

                AvatarLoader.loadAvatarWithFragment(fragment
                        , senderId
                        , avatarFileName
                        , avatarView, 7
                        , R.drawable.default_avatar_for_contact_40dp_21pxround
                        , isAlarm
                        , false);
            }

            String nnameString = displayName;
            nameView.setText(nnameString);
        } else {
            // 先给一个默认头像
            avatarView.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);

            // 群id
            String gid = summaryContent.getDataId();
            // 群名称
            String gname = null;

            // With a null group id the default icon stays and the name is set to null.
            if (gid != null) {
                GroupEntity ge = MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(gid);
                // 该群在缓存中找到了
                if (ge != null) {
                    gname = ge.getG_name();
                }
                // 没找到则显示“gid”
                else {
                    gname = gid;
                }

                // The avatar load uses the group id whether or not the group was found in the
                // cache.
                AvatarLoader.loadGroupAvatar(Glide.with(fragment)
                        , gid, avatarView, 7
                        , false
                        , R.drawable.groupchat_groups_icon_default_r21px);
            }

            String nnameString = gname;
            nameView.setText(nnameString);
        }
    }
}
