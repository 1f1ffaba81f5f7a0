/*
 * Runs keyword searches over a list of SearchContent modules on a dedicated background thread and
 * publishes results to LiveData through the main handler. search stores the keyword and posts
 * runSearch to the search thread. runSearch drops results whose keyword is no longer current and
 * clears the keyword when it finishes. The volatile keyword field is shared by both threads: it
 * guards against duplicate requests and marks results as stale. onCleared quits the thread.
 */
package com.renvovan.rbchat.logic.search.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvovan.rbchat.logic.search.content.SearchContent;
import com.renvovan.rbchat.logic.search.model.SearchSection;

import java.util.List;

import util.StringUtils;

public class DataSourceViewModel extends ViewModel {
    private static final String TAG = DataSourceViewModel.class.getSimpleName();
    private MutableLiveData<SearchSection> liveData = null;

    private volatile String keyword = null;
    private Handler searchHandler = null;

    /**
     * A no-argument Handler is bound to the looper of the thread that creates it. postResult and
     * postEmpty call setValue through this handler, so the view model has to be created on the
     * main thread.
     */
    private Handler mainHandler = new Handler();
    private HandlerThread searchThread = null;

    public DataSourceViewModel() {
        this.liveData = new MutableLiveData<>();

        if (this.searchHandler == null) {
            this.searchThread = new HandlerThread("search");
            this.searchThread.start();

            this.searchHandler = new Handler(searchThread.getLooper());
        }
    }

    /**
     * Each module with hits produces its own SearchSection emission, so observers receive results
     * one module at a time.
     */
    private void postResult(SearchContent mod, List result) {
        this.liveData.setValue(new SearchSection(mod, result));
    }

    private void postEmpty() {
        this.liveData.setValue(null);
    }

    private void runSearch(List<SearchContent> modules, boolean fetchMore, String searchKey) {
        boolean foundResult = false;
        for (final SearchContent mod : modules) {
            List result;
            if (!fetchMore) { // 初次查询
                result = mod.search(searchKey, mod.isShowAll());
            } else { // more
                result = mod.loadMore(searchKey, mod.isShowAll());
            }

            // Example: while "ab" is running, the user searches "abc"; keyword becomes "abc", so
            // the later module results for "ab" are not posted.
            if (searchKey.equals(keyword) && null != result && result.size() > 0) { // 有结果
                // On main thread
                foundResult = true;
                mainHandler.post(() -> postResult(mod, result));
            }
        }

        // The empty signal is sent only for first-page searches. A load-more that finds nothing
        // emits nothing and leaves the current rows in place.
        if (searchKey.equals(keyword) && !foundResult && !fetchMore) { // 无结果
            // On main thread
            mainHandler.post(() -> postEmpty());
        }

        // Clears the keyword only if it is still this run's keyword, so a newer search's keyword
        // is kept. Clearing it lets the same keyword be searched again later.
        synchronized (this) {
            if (searchKey.equals(this.keyword)) {
                this.keyword = null;
            }
        }
    }

    public synchronized void search(final String k, final List<SearchContent> modules, boolean more) {
        if (StringUtils.isEmpty(k)) {
            Log.w(TAG, "无效的搜索关键字，k=null !");
            return;
        }

        // Example: search("ab") called twice before the first run ends ignores the second call.
        // This includes a load-more with the same keyword that arrives while the first run is
        // still in progress.
        if (this.keyword != null && this.keyword.equals(k)) {
            Log.w(TAG, "重复的关键字搜索，本次搜索任务被忽略（k=" + k + "） !");
            return;
        }

        this.keyword = k;

        searchHandler.post(() -> runSearch(modules, more, k));
    }

    public MutableLiveData<SearchSection> getResults() {
        return this.liveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        Log.i(TAG, "@@@@【搜索功能-DataSourceViewModel】onCleared被调用了！");

        if (this.searchThread != null) {
            this.searchThread.quit();
        }
    }
}
