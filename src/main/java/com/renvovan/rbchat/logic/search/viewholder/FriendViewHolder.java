/*
 * Fills a search row for a friend from a roster entry. It shows the section header only on the
 * first row, picks the name and extra line from the friend's remark, nickname and the search key,
 * and loads the avatar. Visibility, the name and the avatar are set again on every bind, because
 * RecyclerView reuses holders and old values would otherwise remain.
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;

import util.StringUtils;

/**
 * <b>功能说明</b>：搜索结果列表中“好友”项的Holder。
 *
 */

public class FriendViewHolder extends AbstractViewHolder<RosterElementEntity> {
    public FriendViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
    }

    public void bindFriend(String matchKey, RosterElementEntity re, boolean firstInContainer) {
        itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(firstInContainer ? View.VISIBLE : View.GONE);
        // “分类标签”
        categoryView.setText(firstInContainer ? "好友" : null);

        // Hidden by default; only the branch where a remark exists but does not match the key
        // shows it again.
        moreInfoView.setVisibility(View.GONE);

        // “好友名字”
        String nickname = re.getNickname();

        String friendRemark = re.getFriendRemark();
        boolean hasRemark = !StringUtils.isEmpty(friendRemark, true);
        boolean hasRemarkMatched = false;
        if (hasRemark) {
            // Case-insensitive substring test, and a null key never matches; e.g. remark "Team
            // Lead" with key "lead" matches.
            hasRemarkMatched = matchKey == null ? false :
                    friendRemark.toLowerCase().contains(matchKey.toLowerCase());
        }
        // There are three cases: no remark shows the highlighted nickname; a non-matching remark
        // shows the plain remark with the nickname below it; a matching remark is shown
        // highlighted. A null from highlightKeyword falls back to the plain text.
        if (!hasRemark) {
            CharSequence spannablestring = WidgetUtils.highlightKeyword(fragment.getContext(), nickname, matchKey, R.color.common_list_light_red_for_text);
            nameView.setText(spannablestring == null ? nickname : spannablestring);
        } else {
            if (!hasRemarkMatched) {
                // 备注未匹配时，名字显示备注，并在“更多信息”中显示昵称
                nameView.setText(friendRemark);
                moreInfoView.setVisibility(View.VISIBLE);
                CharSequence spannablestring2 = WidgetUtils.highlightKeyword(fragment.getContext(), nickname, matchKey, R.color.common_list_light_red_for_text);
                String tempTxtStr = "昵称: ";
                CharSequence mnickStr = spannablestring2 == null ? nickname : new SpannableStringBuilder(tempTxtStr).append(spannablestring2);
                moreInfoView.setText(mnickStr);
            } else {
                CharSequence spannablestring = WidgetUtils.highlightKeyword(fragment.getContext(), friendRemark, matchKey, R.color.common_list_light_red_for_text);
                nameView.setText(spannablestring == null ? friendRemark : spannablestring);
            }
        }

        // “好友头像”：先清除该ImageView上之前的图片加载
        Glide.with(fragment)
                .clear(avatarView);

        // This placeholder stays when the user has no avatar file name, since no load is started
        // then.
        avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);// 先给一个默认头像
        String userAvatarFileName = re.getUserAvatarFileName();
        if (!StringUtils.isEmpty(userAvatarFileName, true)) {
            // 本类用到了Glide的绑定Fragment的方式来加载图片以实现较好的生命周期控制
            AvatarLoader.loadAvatarWithFragment(fragment
                    , re.getUser_uid(), userAvatarFileName
                    , avatarView, 7
                    , R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
        }
    }
}
