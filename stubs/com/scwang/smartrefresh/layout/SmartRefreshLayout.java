// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout): a pull-to-refresh container
// for one content view. Pulled down at the content's top it refreshes, pulled up at its bottom it
// loads more, calling the listeners; a spinner shows until finishRefresh / finishLoadMore.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.constant.RefreshState;

import app.listener.LoadMoreListener;
import app.listener.RefreshListener;
import app.refresh.RefreshContent;
import app.refresh.RefreshFooter;

public class SmartRefreshLayout extends ViewGroup implements RefreshContent {

    private View content;
    private final ProgressBar header;
    private final ProgressBar footer;
    private final int spinnerHeight;
    private final int touchSlop;
    private int headerOffset;
    private int footerOffset;
    private float dragRate = 0.5f;
    private boolean enableRefresh = true;
    private boolean enableLoadMore = false;
    private boolean manualLoadMore = false;
    private boolean enableNestedScroll = true;
    /**
     * This flag is only stored in this stub; in SmartRefreshLayout it lets the content bounce when
     * it is flung past either end.
     */
    private boolean enableOverScroll = true;
    /**
     * This flag is only stored here, so load-more starts only after a pull up past the spinner
     * height; in SmartRefreshLayout it starts load-more by itself once the list is scrolled to its
     * bottom.
     */
    private boolean enableAutoLoadMore = true;
    private RefreshListener refreshListener;
    private LoadMoreListener loadMoreListener;
    private RefreshState state = RefreshState.None;
    private float downY;
    private float spinner;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinnerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new ProgressBar(context);
        footer = new ProgressBar(context);
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
        addView(header);
        addView(footer);
    }

    private View content() {
        if (content == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != header && child != footer) {
                    content = child;
                    break;
                }
            }
        }
        return content;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        View view = content();
        if (view != null) {
            view.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        int spinnerSpec = MeasureSpec.makeMeasureSpec(spinnerHeight, MeasureSpec.EXACTLY);
        header.measure(spinnerSpec, spinnerSpec);
        footer.measure(spinnerSpec, spinnerSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View view = content();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (view != null) {
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
        int centre = (r - l - spinnerHeight) / 2;
        header.layout(centre, top - spinnerHeight + headerOffset, centre + spinnerHeight, top + headerOffset);
        int bottom = b - t - getPaddingBottom();
        footer.layout(centre, bottom - footerOffset, centre + spinnerHeight, bottom + spinnerHeight - footerOffset);
    }

    private boolean busy() {
        return state == RefreshState.Refreshing || state == RefreshState.Loading;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View view = content();
        if (view == null || busy()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = event.getY() - downY;
            if (dy > touchSlop && enableRefresh && !view.canScrollVertically(-1)) {
                return true;
            }
            return dy < -touchSlop && enableLoadMore && !view.canScrollVertically(1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (busy()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float offset = (event.getY() - downY) * dragRate;
                if (offset > 0 && enableRefresh) {
                    moveSpinner(offset, offset >= spinnerHeight ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                } else if (offset < 0 && enableLoadMore) {
                    moveSpinner(offset, -offset >= spinnerHeight ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == RefreshState.ReleaseToRefresh) {
                    moveSpinner(spinnerHeight, RefreshState.Refreshing);
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else if (state == RefreshState.ReleaseToLoad) {
                    moveSpinner(-spinnerHeight, RefreshState.Loading);
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore(this);
                    }
                } else {
                    moveSpinner(0, RefreshState.None);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The content and spinners jump straight to the offset in this stub, with no animation;
     * SmartRefreshLayout animates its header and footer, including the return to rest after a
     * refresh or load ends.
     */
    private void moveSpinner(float offset, RefreshState newState) {
        spinner = offset;
        state = newState;
        View view = content();
        if (view != null) {
            view.setTranslationY(spinner);
        }
        header.setTranslationY(Math.max(spinner, 0));
        footer.setTranslationY(Math.min(spinner, 0));
        header.setVisibility(spinner > 0 ? VISIBLE : GONE);
        footer.setVisibility(spinner < 0 ? VISIBLE : GONE);
    }

    public SmartRefreshLayout setOnRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
        enableLoadMore = enableLoadMore || (!manualLoadMore && listener != null);
        return this;
    }

    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        this.enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshContent setEnableLoadMore(boolean enabled) {
        this.manualLoadMore = true;
        this.enableLoadMore = enabled;
        return this;
    }

    /** Ends a refresh after the delay (ms); the spinner goes back. */
    @Override
    public RefreshContent finishRefresh(int delayed) {
        postDelayed(() -> {
            if (state == RefreshState.Refreshing) {
                // RefreshFinish lasts only for this call here, and the state becomes None at once;
                // SmartRefreshLayout keeps it while the header shows its finished look and the
                // spinner animates back.
                moveSpinner(0, RefreshState.RefreshFinish);
                state = RefreshState.None;
            }
        }, delayed);
        return this;
    }

    /** Ends a load-more after the delay (ms); the spinner goes back. */
    @Override
    public RefreshContent finishLoadMore(int delayed) {
        postDelayed(() -> {
            if (state == RefreshState.Loading) {
                moveSpinner(0, RefreshState.LoadFinish);
                state = RefreshState.None;
            }
        }, delayed);
        return this;
    }

    @Override
    public RefreshFooter getRefreshFooter() {
        // This is always null in this stub, even though it has a footer spinner;
        // SmartRefreshLayout returns the footer it holds when one is set.
        return null;
    }

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @Override
    public RefreshContent setFooterOffset(int footerOffset) {
        this.footerOffset = footerOffset;
        requestLayout();
        return this;
    }

    @Override
    public RefreshContent setHeaderOffset(int headerOffset) {
        this.headerOffset = headerOffset;
        requestLayout();
        return this;
    }

    @Override
    public RefreshContent setDragRate(float dragRate) {
        this.dragRate = dragRate;
        return this;
    }

    @Override
    public RefreshContent setEnableNestedScroll(boolean enabled) {
        this.enableNestedScroll = enabled;
        // This only marks the layout as a nested-scrolling child; unlike SmartRefreshLayout, the
        // stub does not take part in nested scrolls of its content, so it sees pulls only by
        // intercepting touches.
        setNestedScrollingEnabled(enabled);
        return this;
    }

    @Override
    public RefreshContent setEnableOverScroll(boolean enabled) {
        this.enableOverScroll = enabled;
        return this;
    }

    @Override
    public RefreshContent setEnableAutoLoadMore(boolean enabled) {
        this.enableAutoLoadMore = enabled;
        return this;
    }
}
