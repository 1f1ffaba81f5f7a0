/*
 * Edits chat input where @mentions live as AtUserSpan ranges. insertMention writes the mention
 * text at the cursor and marks it with the uid, getUserIds reads the uids back from those spans,
 * and getSendText rewrites each span's text into the outgoing string. onTextChanged keeps a
 * mention whole by deleting the rest of a span when a single character is removed from its end.
 */
package com.renvovan.rbchat.logic.chat_root.at;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import mention.AtUserSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持@功能的聊天输入框：
 *  1、插入@昵称：{@link #insertMention(String, String, String, int)}；
 *  2、获取消息正文：{@link #getSendText()}；
 *  3、获取@uid列表：{@link #getUserIds()}；
 *  4、删除时整体删除@昵称。
 *
 */
public class ChatEditText extends AppCompatEditText {

    /**
     * Holds only the text of the latest insertion; it is rebuilt on each insertMention call.
     */
    private StringBuilder textBuilder;

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static class SpanRange {
        int start;
        int end;
        String text;

        SpanRange(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    private void applyMentionSpan(Spannable spannable, SpanRange range, String uid) {
        AtUserSpan mentionSpan = new AtUserSpan(range.text, uid);

        // A mention ending past offset 499 stays plain text, so getUserIds will not report its
        // uid.
        if (range.end > 499) return; // 结束位置超过499时不设置Span
        spannable.setSpan(mentionSpan, range.start, range.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 在光标处插入@昵称并为其设置@样式。
     *
     * @param zeroSelection     已输入的前缀（可为空）
     * @param beatNickname      昵称
     * @param uid               uid
     * @param mentionModeChoose 为0且前缀非空时，先替换掉已输入的前缀
     */
    public void insertMention(String zeroSelection, String beatNickname, String uid, int mentionModeChoose) {
        textBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(zeroSelection))
            textBuilder.append(zeroSelection).append(beatNickname).append(" ");
        else
            textBuilder.append(beatNickname)
                    .append(" ");
        // 计算替换的起始位置
        int start;
        // In mode 0 with a typed prefix, the replacement starts that many characters before the
        // cursor so the prefix is overwritten; the next check clamps start to 0 when the cursor is
        // closer to the beginning than the prefix length.
        if (!TextUtils.isEmpty(zeroSelection) && mentionModeChoose == 0) {
            start = getSelectionStart() - zeroSelection.length();
        } else {
            start = getSelectionStart();
        }
        if (start < 0) start = 0;
        // Only the range from start to the end of the selection is replaced.
        getText().replace(start, getSelectionEnd(), textBuilder.toString());
        SpannableString spanString = new SpannableString(getText());
        // 设置At字段样式
        SpanRange spanRange = new SpanRange(getSelectionEnd() - textBuilder.toString().length(), getSelectionEnd(), textBuilder.toString());
        applyMentionSpan(spanString, spanRange, uid);
        // setText replaces the whole content with the spanned copy and resets the cursor, hence
        // the explicit setSelection afterwards.
        setText(spanString);
        setSelection(spanRange.end);
    }


    public String getSendText() {
        List<String> alUid = getUserIds();
        String finalText = null;
        if (alUid.isEmpty()) {
            if (getText() != null)
                finalText = getText().toString();
            else
                finalText = "";
        } else {
            // Works on a copy so the field's own text and spans stay unchanged; each span's start
            // and end are read again before replacing, because earlier replacements can shift
            // them.
            Editable spannable = Editable.Factory.getInstance().newEditable(getText());
            AtUserSpan[] userSpans = spannable.getSpans(0, spannable.length(), AtUserSpan.class);
            for (AtUserSpan span : userSpans) {
                int startPosition = spannable.getSpanStart(span);
                int endPosition = spannable.getSpanEnd(span);
                // The replacement drops the nickname's first and last characters and writes "@",
                // the rest, and a space.
                spannable = spannable.replace(startPosition, endPosition, String.format("@%s ", span.getNickname().substring(1, span.getNickname().length() - 1)));
            }
            finalText = spannable.toString();
        }
        return finalText;
    }


    public List<String> getUserIds() {
        AtUserSpan[] userSpans = getText().getSpans(0, getText().length(), AtUserSpan.class);
        ArrayList<String> alUids = new ArrayList<>();
        // Uids are compared as strings, so a user mentioned twice appears once, in the order the
        // spans are returned.
        for (AtUserSpan span : userSpans) {
            if (!alUids.contains(String.valueOf(span.getUid())))
                alUids.add(String.valueOf(span.getUid()));
        }
        return alUids;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only a one-character deletion is handled; the delete below removes several characters at
        // once, so the callback it triggers does not enter this branch again.
        if (lengthBefore == 1 && lengthAfter == 0) { // delete
            AtUserSpan[] userSpans = getText().getSpans(0, getText().length(), AtUserSpan.class);
            for (AtUserSpan span : userSpans) {
                int et = getText().getSpanEnd(span);
                if (et == start && !text.toString().endsWith(span.getNickname())) { // span的结束位置正是被删除的位置且文本不再以该昵称结尾时，整体删除该@昵称
                    int st = getText().getSpanStart(span);
                    getText().delete(st, getText().getSpanEnd(span));
                    break;
                }
            }
        }
    }
}
