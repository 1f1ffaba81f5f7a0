/*
 * Collects a context, listener and title and builds a PickerView from them. The submit-text, color
 * and size setters store nothing and only return the builder, so chained calls still compile and
 * run.
 */
package pickerbuilder;

import android.content.Context;

import app.options.RequestOptions;
import listener.OnPickerSelectListener;
import picker.PickerView;

/**
 * 构造单列选项选择器. 颜色与字号的设置不改变选择器的外观（它跟随应用主题）.
 */
public class PickerBuilder {
    /**
     * One options object per builder: every PickerView built here shares it, with context and
     * listener set once in the constructor.
     */
    private final RequestOptions options = new RequestOptions(1);
    private String titleText = null;

    public PickerBuilder(Context context, OnPickerSelectListener listener) {
        options.context = context;
        options.listener = listener;
    }

    public PickerBuilder setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public PickerBuilder setSubmitText(String submitText) { return this; }
    public PickerBuilder setSubmitColor(int color) { return this; }
    public PickerBuilder setCancelColor(int color) { return this; }
    public PickerBuilder setTitleBgColor(int color) { return this; }
    public PickerBuilder setTitleColor(int color) { return this; }
    public PickerBuilder setTextColorOut(int color) { return this; }
    public PickerBuilder setTextColorCenter(int color) { return this; }
    public PickerBuilder setContentTextSize(int size) { return this; }

    public PickerView build() {
        PickerView view = new PickerView(options);
        // The title is copied at build time, so a later setTitleText does not change views already
        // built.
        view.setTitle(titleText);
        return view;
    }
}
