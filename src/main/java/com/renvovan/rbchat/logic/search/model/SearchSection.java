/*
 * Holds one search content module with its raw result list, so results can be rendered section by
 * section.
 */
package com.renvovan.rbchat.logic.search.model;

import com.renvovan.rbchat.logic.search.content.SearchContent;

import java.util.List;

/**
 * <b>功能说明</b>：搜索界面上“栏目”的数据模型：栏目内容及其结果列表。
 */

public class SearchSection {
    private SearchContent content;
    private List items;

    public SearchSection(SearchContent content, List items) {
        super();
        this.content = content;
        this.items = items;
    }

    public SearchContent getModule() {
        return content;
    }

    public List getResults() {
        return items;
    }

    public int getCount() {
        // A null list counts as an empty section, so callers get 0 instead of an exception.
        if (items != null) {
            return items.size();
        }
        return 0;
    }
}
