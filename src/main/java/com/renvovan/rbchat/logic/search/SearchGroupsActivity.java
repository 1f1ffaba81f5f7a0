/*
 * Group-only search screen whose single section is a GroupSearchContent, opened from the group
 * section's full-result link.
 */
package com.renvovan.rbchat.logic.search;

import com.renvovan.rbchat.logic.search.content.GroupSearchContent;
import com.renvovan.rbchat.logic.search.content.SearchContent;

import java.util.Arrays;
import java.util.List;

public class SearchGroupsActivity extends AbstractSearchActivity {

    @Override
    protected void addSearchContents(List<SearchContent> res) {
        res.addAll(Arrays.asList(new GroupSearchContent()));
    }

}
