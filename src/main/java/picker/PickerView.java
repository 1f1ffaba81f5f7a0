/*
 * Shows the items as an AlertDialog list, with a title only when one is set, and reports the
 * tapped position through the listener held in the shared RequestOptions.
 */
package picker;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.options.RequestOptions;

/**
 * 单列选项选择器：弹出选项列表，点选一项后通过监听器回调其索引.
 */
public class PickerView {
    private final RequestOptions options;
    private final List<String> items = new ArrayList<>();
    private String title = null;

    public PickerView(RequestOptions options) {
        this.options = options;
    }

    /** 选择器标题（空时不显示）. */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setPicker(List<?> list) {
        items.clear();
        // Each element becomes its String.valueOf text, so a null entry shows as "null". A second
        // call replaces the earlier items.
        for (Object o : list)
            items.add(String.valueOf(o));
    }

    public void show() {
        AlertDialog.Builder b = new AlertDialog.Builder(options.context)
                .setItems(items.toArray(new String[0]), (d, which) -> {
                    if (options.listener != null)
                        options.listener.onOptionsSelect(which, 0, 0, null);
                })
                .setNegativeButton("取消", null);
        if (title != null && !title.isEmpty())
            b.setTitle(title);
        b.show();
    }
}
