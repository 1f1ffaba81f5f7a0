/*
 * Fills a search row for a group: the section header on the first row, the group avatar, the group
 * name with the key highlighted, and a match label. bindGroup hides the extra-info line and then
 * calls buildMatchText, which shows it again only for match types 1 and 2, so the order of those
 * two steps decides whether the label is visible.
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.logic.search.model.GroupSearchItem;

/**
 * <b>功能说明</b>：搜索结果列表中“群组”项的Holder。
 *
 */

public class GroupViewHolder extends AbstractViewHolder<GroupSearchItem> {

    public GroupViewHolder(Fragment fragment, View itemView) {
        super(fragment, itemView);
    }

    /**
     * 渲染每项搜索项上额外的的“匹配内容”标签的内容，目前有如下类型的标签:
     * <p>
     * ① “包含: xx”（匹配类型为1）
     * ② “群名称和群成员都包含: xx”（匹配类型为2）
     *
     * @param matchType 匹配类型
     * @return 标签的内容，其它匹配类型时返回null
     */
    private String buildMatchText(int matchType, String keyword) {
        String matchTxt = null;
        switch (matchType) {
            case 1:
                moreInfoView.setVisibility(View.VISIBLE);
                matchTxt = "包含: " + keyword;
                break;
            case 2:
                moreInfoView.setVisibility(View.VISIBLE);
                // E.g. key "dev" with match type 2 gives "群名称和群成员都包含: dev".
                matchTxt = "群名称和群成员都包含: " + keyword;
                break;
        }
        return matchTxt;
    }

    public void bindGroup(String matchKey, GroupSearchItem group, boolean firstInContainer) {
        final Context context = fragment.getContext();

        GroupEntity g = group.getGroup();
        if (g == null) {
            Log.w(GroupViewHolder.class.getSimpleName(), "GroupViewHolder中无效的GroupEntity，g=null!");
            return;
        }

        // "分类标签"
        itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(firstInContainer ? View.VISIBLE : View.GONE);
        categoryView.setText(firstInContainer ? "群组" : null);

        // “群头像”：先清除该ImageView上之前的图片加载
        Glide.with(context).clear(avatarView);
        avatarView.setImageResource(R.drawable.groupchat_groups_icon_default_r21px);// 先给一个默认头像
        String gid = g.getG_id();
        // Without a group id no load is started and the default icon remains.
        if (gid != null) {
            AvatarLoader.loadGroupAvatar(Glide.with(context), gid
                    , avatarView, 7, false
                    , R.drawable.groupchat_groups_icon_default_r21px);
        }

        // “群名称”
        String gname = g.getG_name();
        CharSequence spannablestring = WidgetUtils.highlightKeyword(context, gname, matchKey, R.color.common_list_light_red_for_text);
        nameView.setText(spannablestring == null ? gname : spannablestring);

        // Must come before buildMatchText, which may make the view visible again as a side effect.
        moreInfoView.setVisibility(View.GONE);

        // “匹配内容”标签的内容
        String matchInfo = buildMatchText(group.getMatchType(), matchKey);
        // A null label becomes an empty string, so no earlier row's text stays on a reused view.
        moreInfoView.setText(matchInfo == null ? "" : matchInfo);
    }
}
