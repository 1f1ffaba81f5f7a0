// A stand-in for the chat framework's class com.eva.android.widget.SearchInputView (the framework
// cannot be had here): a one-line search field that tells its listener the text as it changes.
package com.eva.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SearchInputView extends LinearLayout {
    /** Told the text searched for, each time it changes. */
    public interface OnQueryTextListener {
        void onQueryText(String text);
    }

    private final EditText editView;
    private OnQueryTextListener listener = null;

    public SearchInputView(Context context) {
        this(context, null);
    }

    public SearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editView = new EditText(context);
        editView.setSingleLine(true);
        editView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editView.setHint(android.R.string.search_go);
        addView(editView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (listener != null)
                    listener.onQueryText(s.toString());
            }
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    public EditText getEditView() {
        return editView;
    }

    /** Puts the keyword in the field (the listener hears of it). */
    public void setKeyword(String keyword) {
        editView.setText(keyword);
        editView.setSelection(editView.getText().length());
    }

    /** Searches for the text now. */
    public void performQuery(String text) {
        if (!text.equals(editView.getText().toString()))
            setKeyword(text);
        else if (listener != null)
            listener.onQueryText(text);
    }
}
