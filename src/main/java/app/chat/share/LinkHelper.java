/*
 * Turns the http and https URLSpans already in a TextView into clickable spans that open the URL
 * in an in-app browser page, and leaves all other link schemes as they were. linkifyUrls rewrites
 * the text once. UrlClickSpan then handles each tap and draws the link in the at-user colour with
 * an underline.
 */
package app.chat.share;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.lanbevex.yzn_pro.R;
import com.renvovan.rbchat.logic.common.pages.WebViewActivity;
import com.renvovan.rbchat.logic.common.pages.X5Activity;
import com.renvovan.rbchat.utils_new.ChatRoomSettings;

import common.AppContextHolder;

public abstract class LinkHelper {

    // 将文本中的http/https超链替换为可点击并在内置浏览器中打开的样式
    public static void linkifyUrls(TextView textView, Context ctx) {
        // The movement method is set before any check, so taps reach the spans even when the
        // method returns early. Without it, ClickableSpan.onClick would never fire.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        CharSequence text = textView.getText();
        // Only Spannable text can hold URLSpans. Plain text is left as it is.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) textView.getText();
            URLSpan[] urlSpans = sp.getSpans(0, end, URLSpan.class);
            if (urlSpans.length == 0) {
                return;
            }

            // The span positions are read from sp, the old text, and applied to a copy of it.
            // setText at the end then publishes the copy with its replaced spans.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan old : urlSpans) {
                String url = old.getURL();
                // Links in other schemes, such as mailto or tel, keep their original URLSpan and
                // its default handling.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    continue;
                }
                UrlClickSpan span = new UrlClickSpan(ctx, url);
                int start = sp.getSpanStart(old);
                int stop = sp.getSpanEnd(old);
                style.removeSpan(old);
                style.setSpan(span, start, stop, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            textView.setText(style);
        }
    }

    /**
     * Holds the Context and URL captured when linkifyUrls ran, and starts the browser activity
     * from that same Context.
     */
    public static class UrlClickSpan extends ClickableSpan {
        private final Context context;
        private final String url;

        public UrlClickSpan(Context ctx, String url) {
            this.context = ctx;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent;
            // ChatRoomSettings decides between X5Activity and WebViewActivity on each click. Both
            // get an empty title.
            if (ChatRoomSettings.instance.isUseX5()) {
                intent = X5Activity.createIntent(
                        context,
                        url,
                        ""
                );
            } else {
                intent = WebViewActivity.createIntent(
                        context,
                        url,
                        "",
                        false
                );
            }
            context.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Sets the link colour and underline, overriding the default link look of
            // ClickableSpan.
            ds.setColor(AppContextHolder.getColor(R.color.at_user_text));
            ds.setUnderlineText(true);
        }
    }
}
