/*
 * Callback that receives a RefreshContent view along with its old and new SmartRefreshLayout
 * RefreshState.
 */
package app.listener;

import com.scwang.smartrefresh.layout.constant.RefreshState;

import app.refresh.RefreshContent;

public interface StateChangeListener {
    void onStateChanged(RefreshContent contentView, RefreshState oldState, RefreshState newState);
}
