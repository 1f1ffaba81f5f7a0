// Stand-in for FloatMenu (com.noober.floatmenu): a popup listing menu items (label and icon) at a
// touch point; choosing one dismisses it and tells the listener the item's position.
package com.noober.floatmenu;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import params.Settings;

/**
 * Shows a focusable popup, dismissed by touches outside it, with one fixed-width row per item: the
 * text is getLabel, and a positive getPriority is used as a left drawable resource. Clicking a row
 * dismisses the popup, then reports the row's position to the listener if one is set. show
 * converts the dp width to pixels and rebuilds the rows from the last items list. It shifts the
 * popup left to fit the window, or above the point when it would run past the bottom.
 */
public class FloatMenu extends PopupWindow {

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }

    private final Activity activity;
    private final int itemWidth;
    private final List<Settings> items = new ArrayList<>();
    private OnItemClickListener listener;

    /** itemWidth in dp. */
    public FloatMenu(Activity activity, int itemWidth) {
        super(activity);
        this.activity = activity;
        this.itemWidth = dp(itemWidth);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xFF4C4C4C));
    }

    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    public void items(List<? extends Settings> list) {
        items.clear();
        items.addAll(list);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the menu with its top left corner at the point (screen coordinates), kept on screen. */
    public void show(Point point) {
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            Settings item = items.get(i);
            TextView row = new TextView(activity);
            row.setText(item.getLabel());
            row.setTextColor(0xFFFFFFFF);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            if (item.getPriority() > 0) {
                row.setCompoundDrawablesWithIntrinsicBounds(item.getPriority(), 0, 0, 0);
                row.setCompoundDrawablePadding(dp(8));
            }
            final int position = i;
            row.setOnClickListener(v -> {
                dismiss();
                if (listener != null) {
                    listener.onClick(v, position);
                }
            });
            menu.addView(row, new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(menu);
        setWidth(itemWidth);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        View decor = activity.getWindow().getDecorView();
        int x = Math.max(0, Math.min(point.x, decor.getWidth() - itemWidth));
        int y = point.y + menu.getMeasuredHeight() > decor.getHeight() ? point.y - menu.getMeasuredHeight() : point.y;
        showAtLocation(decor, Gravity.TOP | Gravity.START, x, Math.max(0, y));
    }
}
