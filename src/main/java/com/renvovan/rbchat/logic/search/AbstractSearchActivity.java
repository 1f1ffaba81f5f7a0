/*
 * Hosts a search screen whose sections come from the subclass: intent extras set the keyword and
 * flags, and initLayout inflates the layout, attaches a SearchImplFragment, has the subclass fill
 * the shared results list, then posts the keyword back into the input. Every query text change
 * hands the text and that same results list to the fragment, so the fragment has to be added
 * before a query arrives. The section tip and the starting keyword go through Handler posts, so
 * they run on a later main-thread message, after the fragment transaction has been committed.
 */
package com.renvovan.rbchat.logic.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.SearchInputView;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.search.content.SearchContent;
import com.renvovan.rbchat.logic.search.impl.SearchImplFragment;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public abstract class AbstractSearchActivity extends ActivityRoot {
    private SearchImplFragment searchFragment = null;
    private SearchInputView searchInput = null;
    private List<SearchContent> results = new ArrayList<>();
    protected String keyword = null;
    protected boolean showAllResult = false;
    protected boolean autoFocus = true;

    /**
     * Only a false argument does anything: it hides the keyboard and clears the input's focus,
     * while true leaves focus as the layout set it.
     */
    private void setSearchInputFocus(boolean f) {
        if (!f) {
            WidgetUtils.hideKeyboard(this, getCurrentFocus());//键盘 清焦点
            searchInput.getEditView().clearFocus();//搜索框 清焦点
        }
    }

    private void onCancelClicked(View v) {
        this.finish();
    }

    private void applyKeyword() {
        searchInput.setKeyword(keyword);
    }

    private void showSearchTip(StringBuilder sb) {
        searchFragment.showDesc("支持搜索" + sb);
    }

    /**
     * Posted rather than applied at once, so the keyword reaches the input on a later message,
     * after initLayout has finished adding the fragment.
     */
    private void applyKeywordIfPresent() {
        if (!TextUtils.isEmpty(keyword)) {
            new Handler().post(this::applyKeyword);
        }


    }

    private void setupSearchInput() {
        searchInput.setOnQueryTextListener(this::onQueryTextChanged);
        setSearchInputFocus(autoFocus);
    }

    protected void addSearchFragment() {
        this.getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, searchFragment = new SearchImplFragment()).commit();
    }

    protected abstract void addSearchContents(List<SearchContent> res);

    /**
     * The subclass appends its sections to res, each section gets the showAllResult flag, and the
     * titles are joined with 、; for example, friend and group sections give the tip 支持搜索好友、群组.
     */
    protected final void displayResults(List<SearchContent> res) {
        addSearchContents(res);

        if (res != null && res.size() > 0) {
            StringBuilder sb = new StringBuilder("");
            for (int index = 0; index < res.size(); index++) {
                SearchContent item = res.get(index);
                item.setShowAllResult(showAllResult);

                sb.append(item.getTitle());
                if (index != res.size() - 1) {
                    sb.append("、");
                }
            }

            new Handler().post(() -> showSearchTip(sb));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        setSearchInputFocus(false);//搜索框 清焦点
    }

    @Override
    protected void parseIntentExtras() {
        keyword = getIntent().getStringExtra("keyword");
        showAllResult = getIntent().getBooleanExtra("showAllResult", false);
        autoFocus = getIntent().getBooleanExtra("autoFocusSearchInputView", true);
    }

    @Override
    protected void bindListeners() {
        findViewById(R.id.search_input_toolbar_cancel_input).setOnClickListener(this::onCancelClicked);
    }

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        this.setContentView(R.layout.search_activity);

        searchInput = this.findViewById(R.id.search_input_toolbar_search_input_view);

        setupSearchInput();
        addSearchFragment();
        displayResults(results);
        applyKeywordIfPresent();
    }

    /**
     * Non-empty text starts a search over every section in results; empty text switches the
     * fragment to its empty state.
     */
    protected void onQueryTextChanged(String text) {
        if (!StringUtils.isEmpty(text)) {
            searchFragment.newSearch(text, results);
        } else {
            searchFragment.showEmpty();
        }
    }
}
