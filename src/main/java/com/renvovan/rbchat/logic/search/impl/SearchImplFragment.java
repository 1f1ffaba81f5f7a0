/*
 * Shows search results for a keyword across SearchContent modules, getting them from
 * DataSourceViewModel and feeding them to a RecyclerView. The host calls newSearch to start a
 * query, and the load-more gesture calls searchMore with the same keyword and modules. Each
 * SearchSection the view model emits reaches onResultChanged, which creates the adapter on first
 * use and appends the section, while a null emission switches to the empty layout. The observer is
 * attached with observeForever in onCreateView and removed in onDestroyView.
 */
package com.renvovan.rbchat.logic.search.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eva.android.widget.BaseFragment;
import com.eva.android.widget.WidgetUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.search.content.SearchContent;
import com.renvovan.rbchat.logic.search.model.SearchSection;

import app.refresh.RefreshContent;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class SearchImplFragment extends BaseFragment {
    private SmartRefreshLayout refreshLayout;

    private LinearLayout emptyLayout;
    private LinearLayout descLayout;
    private TextView descText;

    private RecyclerView resultList;
    private SearchResultListAdapter resultAdapter;

    private DataSourceViewModel viewModel;
    private Observer<SearchSection> resultObserver;

    /**
     * The modules last passed to newSearch or searchMore, reused by onLoadMore.
     */
    private List<SearchContent> results = new ArrayList<>();
    private String keyword = null;

    /**
     * Set by searchMore and reset by newSearch. While true, inserted rows scroll the list to its
     * end.
     */
    private boolean loadingMore = false;

    /**
     * Repeats the current keyword and modules with more=true. The indicator stops on a fixed 500
     * ms delay, not when results arrive.
     */
    private void onLoadMore(RefreshContent content) {
        searchMore(this.keyword, this.results);
        content.finishLoadMore(500);
    }

    private void onResultChanged(SearchSection payload) {
        if (null != payload && payload.getResults().size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            // Created on the first non-empty section, so the data observer and layout manager are
            // attached only once.
            if (null == resultAdapter) {
                resultAdapter = new SearchResultListAdapter(this);
                resultAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        // During load-more, each inserted section scrolls the list to its last
                        // row.
                        if (loadingMore && resultAdapter.getItemCount() > 0) {
                            resultList.scrollToPosition(resultAdapter.getItemCount() - 1);
                        }
                    }

                    @Override
                    public void onChanged() {
                    }
                });
                resultList.setAdapter(resultAdapter);
                resultList.setLayoutManager(new LinearLayoutManager(getActivity()));
            }

            // Sections arrive one module at a time and are appended after the rows already shown.
            this.resultAdapter.submitResult(payload);
        } else {
            // A null payload comes from the view model's empty signal after a first-page search
            // found nothing.
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    public void newSearch(String k, List<SearchContent> results) {
        this.loadingMore = false;
        this.keyword = k;
        this.results = results;
        if (null != this.resultAdapter) {
            // Clears before searching so that sections from the previous query are not mixed with
            // the new ones.
            this.resultAdapter.clear();
        }
        this.descLayout.setVisibility(View.GONE);
        // If the same keyword is still running, the view model ignores this call, and the earlier
        // run's sections fill the cleared list.
        this.viewModel.search(k, results, false);
    }

    public void showDesc(String desc) {
        if (StringUtils.isEmpty(desc)) {
            this.descLayout.setVisibility(View.GONE);
        } else {
            this.descLayout.setVisibility(View.VISIBLE);
            this.descText.setText(desc);
        }
    }

    @Override
    protected void bindListeners() {
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Any change in scroll state hides the soft keyboard.
                WidgetUtils.hideInputMethod(getActivity(), getView());
            }
        });

        refreshLayout.setOnLoadMoreListener(this::onLoadMore);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.search_result_fragment, container, false);

        // Scoped to this fragment, so the search thread lives until the fragment's view model
        // store is cleared.
        viewModel = new ViewModelProvider(this).get(DataSourceViewModel.class);

        resultList = root.findViewById(R.id.search_result_fragment_recyclerView);
        refreshLayout = root.findViewById(R.id.refresh_layout);

        emptyLayout = root.findViewById(R.id.search_result_fragment_nodataLL);
        descLayout = root.findViewById(R.id.search_result_fragment_descLL);
        descText = root.findViewById(R.id.search_result_fragment_descTextView);

        resultObserver = new Observer<SearchSection>() {
            @Override
            public void onChanged(SearchSection payloads) {
                onResultChanged(payloads);
            }
        };
        // observeForever ignores the lifecycle, so results are delivered even while the fragment
        // is stopped; this is why onDestroyView has to remove the observer.
        viewModel.getResults()
                .observeForever(resultObserver);

        return root;
    }

    @Override
    public void onDestroyView() {
        if (null != resultObserver) {
            viewModel.getResults().removeObserver(resultObserver);
            resultObserver = null;
        }
        super.onDestroyView();
    }

    /**
     * Shows only the description area, hiding both the result list and the no-data layout.
     */
    public void showEmpty() {
        if (null != this.resultAdapter) {
            this.resultAdapter.clear();
        }
        this.descLayout.setVisibility(View.VISIBLE);

        this.emptyLayout.setVisibility(View.GONE);
        this.refreshLayout.setVisibility(View.GONE);
    }

    /**
     * Also clears the adapter, so the next page's sections replace the rows on screen instead of
     * being added after them.
     */
    public void searchMore(String k, List<SearchContent> results) {
        this.loadingMore = true;

        if (null != this.resultAdapter) {
            this.resultAdapter.clear();
        }
        this.descLayout.setVisibility(View.GONE);

        this.viewModel.search(k, results, true);
    }
}
