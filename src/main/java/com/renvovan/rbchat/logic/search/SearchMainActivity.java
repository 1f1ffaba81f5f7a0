/*
 * Combined search screen with friend, group and message-summary sections in that order, which sets
 * the tip text, for example 支持搜索好友、群组、聊天记录.
 */
package com.renvovan.rbchat.logic.search;

import com.renvovan.rbchat.logic.search.content.FriendSearchContent;
import com.renvovan.rbchat.logic.search.content.GroupSearchContent;
import com.renvovan.rbchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rbchat.logic.search.content.SearchContent;

import java.util.Arrays;
import java.util.List;

public class SearchMainActivity extends AbstractSearchActivity {

    @Override
    protected void addSearchContents(List<SearchContent> res) {
        res.addAll(Arrays.asList(
                new FriendSearchContent(),
                new GroupSearchContent(),
                new MsgSummaryContent()
        ));
    }

}
