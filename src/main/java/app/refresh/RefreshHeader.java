/*
 * Contract for a view driven by touch events, size changes and animator updates, with switches for
 * pulling and horizontal drag; RefreshLayout.getRefreshKernel returns this type.
 */
package app.refresh;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

public interface RefreshHeader {
    View getView();

    void onInitialized(RefreshLayout layout, View firstView, View secondView);

    void onMotionEvent(MotionEvent event);

    void onSizeChanged(int first, int second, int third);

    ValueAnimator.AnimatorUpdateListener createAnimatorUpdateListener(int value);

    void setPullEnabled(boolean enabled);

    boolean isFinished();

    void setRefreshKernel(RefreshKernel kernel);

    boolean isSupportHorizontalDrag();

    View getHeaderView();
}
