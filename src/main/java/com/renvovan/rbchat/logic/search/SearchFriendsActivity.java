/*
 * Friend-only search screen whose single section is a FriendSearchContent, opened from the friend
 * section's full-result link.
 */
package com.renvovan.rbchat.logic.search;

import com.renvovan.rbchat.logic.search.content.FriendSearchContent;
import com.renvovan.rbchat.logic.search.content.SearchContent;

import java.util.Arrays;
import java.util.List;

public class SearchFriendsActivity extends AbstractSearchActivity {

    @Override
    protected void addSearchContents(List<SearchContent> res) {
        res.addAll(Arrays.asList(new FriendSearchContent()));
    }

}
