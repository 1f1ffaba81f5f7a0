/*
 * Contract for the header or footer parts of a pull-to-refresh layout: each is initialized with
 * the layout and its sizes, gets drag progress through onMoving and onPullingDown, and is told of
 * release, animation start and finish, where onFinish returns an int.
 */
package app.refresh;

import android.view.View;

import app.flags.Option;
import app.listener.StateChangeListener;

public interface RefreshComponent extends StateChangeListener {

    void onInitialized(RefreshLayout kernel, int height, int maxDragHeight);

    View getView();

    Option getSpinnerStyle();

    void setPrimaryColors(int... colors);

    void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight);

    void onReleased(RefreshContent layout, int height, int maxDragHeight);

    void onStartAnimator(RefreshContent layout, int height, int maxDragHeight);

    int onFinish(RefreshContent layout, boolean success);

    //是否支持水平滚动
    boolean isSupportHorizontalDrag();

    void onPullingDown(float percent, int offset, int headerHeight);
}
