/*
 * Builds the layout in code: a centred message above a right-aligned row holding cancel, then
 * retry. Clicks go to the listener set by setListener. showError only changes the text, so the
 * caller shows the dialog itself, and neither button dismisses it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The face capture's error dialog: shows why the check failed and offers retry or cancel.
 */
public class FaceErrorDialog extends Dialog {

    public interface ErrorDialogListener {
        void onRetry();

        void onCancel();
    }

    private final TextView messageView;
    private ErrorDialogListener listener;

    public FaceErrorDialog(Context context) {
        super(context);
        // 20 dp converted to pixels by screen density, e.g. 20 × 2.0 = 40 px at density 2, with
        // half that padding at the bottom.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(16);
        root.addView(messageView);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> {
            // The listener is read at click time, so it can be set after construction; with none
            // set, a click does nothing.
            if (listener != null) listener.onCancel();
        });
        Button retry = new Button(context);
        retry.setText("重试");
        retry.setOnClickListener(v -> {
            if (listener != null) listener.onRetry();
        });
        buttons.addView(cancel);
        buttons.addView(retry);
        root.addView(buttons);
        setContentView(root);
    }

    public void setListener(ErrorDialogListener listener) {
        this.listener = listener;
    }

    public void showError(String message) {
        messageView.setText(message);
    }
}
