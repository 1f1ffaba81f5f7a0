/*
 * Callback that is handed the RefreshContent view when more items should be loaded.
 */
package app.listener;

import app.refresh.RefreshContent;

public interface LoadMoreListener {
    void onLoadMore(RefreshContent contentView);
}
