/*
 * Builds the bottom "more" panel once, in the constructor: a four-column grid of text items, each
 * wired to call onItemSelected with its own code, added to the given container and hidden. The
 * container's visibility is the only panel state, so isShowing, toggle and hide all read or write
 * it. Subclasses supply the action for each code and can reach the logged-in user through
 * getLoginUser.
 */
package app.chat;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

/**
 * 聊天界面底部的"更多"功能面板：在给定的容器中以网格列出功能项，点击时回调onItemSelected(项的编号).
 */
public abstract class ChatMenuBase {
    protected final Activity activity;
    protected final FrameLayout container;
    private final GridLayout grid;

    /**
     * @param items 功能项：编号与名称交替，如 {1, "相册", 2, "拍照"}
     */
    protected ChatMenuBase(Activity activity, FrameLayout container, Object... items) {
        this.activity = activity;
        this.container = container;
        grid = new GridLayout(activity);
        grid.setColumnCount(4);
        // Converts 12dp to pixels by screen density; for example, density 3 gives 36 px.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        // Items are read as code/label pairs, and the i + 1 bound drops a trailing unpaired entry.
        // A non-Integer code or a non-String label fails with ClassCastException.
        for (int i = 0; i + 1 < items.length; i += 2) {
            final int code = (Integer) items[i];
            TextView item = new TextView(activity);
            item.setText((String) items[i + 1]);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(Color.DKGRAY);
            item.setPadding(pad, pad, pad, pad);
            item.setOnClickListener(v -> onItemSelected(code));
            // Each cell gets column weight 1 with width 0, so the four columns share the row width
            // equally instead of sizing to their text.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            grid.addView(item, lp);
        }
        container.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The panel starts hidden until toggle is called.
        container.setVisibility(View.GONE);
    }

    protected abstract void onItemSelected(int code);

    public boolean isShowing() {
        return container.getVisibility() == View.VISIBLE;
    }

    /** 面板显示时隐藏，隐藏时显示. */
    public void toggle() {
        container.setVisibility(isShowing() ? View.GONE : View.VISIBLE);
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    protected RosterElementEntity getLoginUser() {
        return MyApplication.getInstance().getImManager().getLocalUserInfo();
    }
}
