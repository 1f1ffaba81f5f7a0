/*
 * Callback that is handed the RefreshContent view when a refresh should start.
 */
package app.listener;

import app.refresh.RefreshContent;

public interface RefreshListener {

    void onRefresh(RefreshContent contentView);
}
