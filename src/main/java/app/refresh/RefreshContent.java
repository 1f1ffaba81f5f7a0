/*
 * Setters for offsets, drag rate, nested scroll, over-scroll and load-more flags, each returning
 * the RefreshContent for chaining; finishRefresh and finishLoadMore take a delay and chain too.
 */
package app.refresh;

import android.view.ViewGroup;

public interface RefreshContent
{
    RefreshFooter getRefreshFooter();
    ViewGroup getLayout();

    RefreshContent setFooterOffset(int footerOffset);

    RefreshContent setHeaderOffset(int headerOffset);

    RefreshContent setEnableLoadMore(boolean enableLoadMore);

    RefreshContent setDragRate(float dragRate);

    RefreshContent setEnableNestedScroll(boolean enabled);

    RefreshContent setEnableOverScroll(boolean enabled);

    RefreshContent setEnableAutoLoadMore(boolean enableAutoLoadMore);

    RefreshContent finishRefresh(int delayed);

    RefreshContent finishLoadMore(int delayed);
}
