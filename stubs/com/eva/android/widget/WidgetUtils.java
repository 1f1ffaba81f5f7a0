// A stand-in for the chat framework's class com.eva.android.widget.WidgetUtils (the framework
// cannot be had here): toasts, alerts and small view helpers, written from what the app calls.
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Consumer;
import com.eva.android.widget.alert.AlertDialogs;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class WidgetUtils {
    /** Framework-wide flags an app may set; kept as given. */
    public static int flags = 0;

    /** The kind of a toast: its text starts with a mark for the kind. */
    public enum ToastType {
        OK("\u2714 "), INFO(""), WARN("\u26a0 "), ERROR("\u2716 ");

        private final String mark;

        ToastType(String mark) {
            this.mark = mark;
        }
    }

    private static void toast(Context context, String text, ToastType type, int duration) {
        if (context == null)
            return;
        Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                (type == null ? "" : type.mark) + (text == null ? "" : text), duration).show();
    }

    public static void showToast(Context context, String text, ToastType type) {
        toast(context, text, type, Toast.LENGTH_SHORT);
    }

    public static void showActivityToast(Context context, String text, ToastType type) {
        showToast(context, text, type);
    }

    public static void showToastForActivity(Context context, String text, ToastType type) {
        showToast(context, text, type);
    }

    public static void showMessage(Context context, String text, ToastType type) {
        showToast(context, text, type);
    }

    public static void showToastLong(Context context, String text, ToastType type) {
        toast(context, text, type, Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context context, String text, ToastType type) {
        showToastLong(context, text, type);
    }

    /** An alert with one OK button. */
    public static void showAlert(Context context, CharSequence title, CharSequence message) {
        new AlertDialogs.AlertDialogBuilder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showAlertDialog(Context context, CharSequence title, CharSequence message) {
        showAlert(context, title, message);
    }

    /** A question with OK and Cancel buttons; the chosen button's callback (if any) gets the dialog. */
    public static void showConfirmDialog(Context context, String message, String title,
                                         Consumer<Object> okListener, Consumer<Object> cancelListener) {
        new AlertDialogs.AlertDialogBuilder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener == null ? null : (d, w) -> okListener.accept(d))
                .setNegativeButton(android.R.string.cancel, cancelListener == null ? null : (d, w) -> cancelListener.accept(d)).show();
    }

    public static int dip2px(Context context, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        ViewGroup.MarginLayoutParams mlp = lp instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) lp
                : new ViewGroup.MarginLayoutParams(lp != null ? lp : new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mlp.setMargins(left, top, right, bottom);
        view.setLayoutParams(mlp);
    }

    /** The text with every occurrence of the keyword (ignoring case) in the given colour. */
    public static CharSequence highlightKeyword(Context context, String text, String keyword, int colorResId) {
        if (text == null)
            return "";
        SpannableString s = new SpannableString(text);
        if (keyword == null || keyword.isEmpty())
            return s;
        int color = context.getResources().getColor(colorResId, context.getTheme());
        String lower = text.toLowerCase(), key = keyword.toLowerCase();
        for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length()))
            s.setSpan(new ForegroundColorSpan(color), i, i + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** Flashes the view's background once to point the user at an item. */
    public static void highlightItem(Object item, View view) {
        if (view == null)
            return;
        final Drawable old = view.getBackground();
        view.setBackground(new ColorDrawable(Color.argb(80, 255, 200, 0)));
        view.postDelayed(() -> view.setBackground(old), 1500);
    }

    /** Shows the text's length (and the maximum, if the field has one) as it changes. */
    public static void bindLengthCounter(EditText editText, View counterView) {
        if (!(counterView instanceof TextView))
            return;
        TextView counter = (TextView) counterView;
        int max = -1;
        for (InputFilter f : editText.getFilters())
            if (f instanceof InputFilter.LengthFilter)
                max = ((InputFilter.LengthFilter) f).getMax();
        final int maxLength = max;
        Runnable update = () -> {
            int n = editText.getText() == null ? 0 : editText.getText().length();
            counter.setText(maxLength > 0 ? n + "/" + maxLength : String.valueOf(n));
        };
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { update.run(); }
        });
        update.run();
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null)
            return;
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideInputMethod(Activity activity, View view) {
        hideKeyboard(activity, view);
    }

    /** Focuses the field, puts the cursor at the end and (if asked) opens the keyboard. */
    public static void prepareInput(EditText editText, boolean showKeyboard) {
        setCursorToEnd(editText, true);
        if (showKeyboard) {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void setCursorToEnd(EditText editText, boolean requestFocus) {
        if (requestFocus)
            editText.requestFocus();
        editText.setSelection(editText.getText() == null ? 0 : editText.getText().length());
    }

    public static void setButtonIcon(Context context, int drawableResId, TextView button) {
        Drawable d = context.getResources().getDrawable(drawableResId, context.getTheme());
        button.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    }

    public static void setLeftDrawable(Context context, int drawableResId, TextView view) {
        Drawable d = context.getResources().getDrawable(drawableResId, context.getTheme());
        view.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    /** Bottom navigation items: no long-press tooltip popping up over the bar. */
    public static void setupNavItems(BottomNavigationView navigationView, List<Integer> itemIds) {
        for (Integer id : itemIds) {
            View item = navigationView.findViewById(id);
            if (item != null)
                item.setOnLongClickListener(v -> true);
        }
    }

    public static String readAssetString(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** An asset image scaled to the given size (its own size where a size is not above 0). */
    public static Bitmap loadAssetBitmap(Context context, String path, int width, int height) {
        try (InputStream in = context.getAssets().open(path)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null || width <= 0 || height <= 0)
                return b;
            return Bitmap.createScaledBitmap(b, width, height, true);
        } catch (IOException e) {
            return null;
        }
    }

    /** Draws a view (laid out or not) into a bitmap. */
    public static Bitmap viewToBitmap(ViewGroup view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }
}
