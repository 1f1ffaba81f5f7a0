package app.image;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a window's root view for the soft keyboard: when the visible part of the window shrinks
 * by more than a quarter of its height, the keyboard counts as shown.
 */
public class KeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnKeyboardCallback {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }

    private final View rootView;
    private final List<OnKeyboardCallback> callbacks = new ArrayList<>();
    private boolean shown = false;

    public KeyboardListener(View rootView) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addListener(OnKeyboardCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int height = rootView.getRootView().getHeight();
        int keyboardHeight = height - visible.bottom;
        if (!shown && keyboardHeight > height / 4) {
            shown = true;
            for (OnKeyboardCallback callback : callbacks) {
                callback.onKeyboardShown(keyboardHeight);
            }
        } else if (shown && keyboardHeight <= height / 4) {
            shown = false;
            for (OnKeyboardCallback callback : callbacks) {
                callback.onKeyboardHidden();
            }
        }
    }
}
