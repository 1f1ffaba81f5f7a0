/*
 * Detail search screen for one conversation: parseIntentExtras also reads a MsgSummaryContentDTO
 * under msgSummarySS, and the single MsgDetailContent section is built from it.
 */
package com.renvovan.rbchat.logic.search;

import com.renvovan.rbchat.logic.search.content.MsgDetailContent;
import com.renvovan.rbchat.logic.search.content.SearchContent;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;

import java.util.Arrays;
import java.util.List;

public class SearchMsgsDetailActivity extends AbstractSearchActivity {
    private MsgSummaryContentDTO msgSummary = null;

    @Override
    protected void addSearchContents(List<SearchContent> res) {
        res.addAll(Arrays.asList(new MsgDetailContent(msgSummary)));
    }

    @Override
    protected void parseIntentExtras() {
        super.parseIntentExtras();
        // addSearchContents builds the section from this value, so a missing extra leaves the
        // section with a null summary.
        msgSummary = (MsgSummaryContentDTO) getIntent().getSerializableExtra("msgSummarySS");
    }
}
