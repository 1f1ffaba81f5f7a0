/*
 * Chainable control surface of a refresh container: most methods return the RefreshLayout itself,
 * it hands out its RefreshHeader and RefreshContent, installs RefreshComponent instances as header
 * or footer, and animateBounce returns a ValueAnimator.
 */
package app.refresh;

import android.animation.ValueAnimator;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshLayout {
    RefreshLayout setState(RefreshState state);


    RefreshHeader getRefreshKernel();

    RefreshContent getRefreshContent();

    RefreshLayout setRefreshHeader(RefreshComponent component, int value);

    RefreshLayout setRefreshFooter(RefreshComponent component, boolean enabled);

    RefreshLayout setRefreshFooterWithState(RefreshComponent component, boolean enabled);

    RefreshLayout finishRefreshDelayed(int delayed, boolean success);

    RefreshLayout finishRefresh();

    ValueAnimator animateBounce(int value);


    RefreshLayout setHeaderHeight(int headerHeight);

    RefreshLayout setEnableRefresh(boolean enable);
}
