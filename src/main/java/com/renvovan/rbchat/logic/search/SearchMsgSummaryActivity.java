/*
 * Message-summary-only search screen, opened by MsgSummaryContent's full-result link, with that
 * section as its only entry.
 */
package com.renvovan.rbchat.logic.search;

import com.renvovan.rbchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rbchat.logic.search.content.SearchContent;

import java.util.Arrays;
import java.util.List;

public class SearchMsgSummaryActivity extends AbstractSearchActivity {
    @Override
    protected void addSearchContents(List<SearchContent> res) {
        res.addAll(Arrays.asList(new MsgSummaryContent()));
    }
}
