/*
 * Adapter that forwards View.OnClickListener's onClick to the abstract onClicked with the same
 * view.
 */
package listener;

import android.view.View;

/**
 * 点击监听：点击时交给onClicked处理.
 */
public abstract class ClickHandler implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        onClicked(v);
    }

    public abstract void onClicked(View v);
}
