/*
 * Formats @-mentions in chat text. mentionPattern recognizes "@name" ended by whitespace and the
 * delimited form "@/name/#". normalizeAtText rewrites both forms to "@name " in a plain string.
 * highlightMentions does the same rewrite on a SpannableStringBuilder and adds a colored
 * ClickableSpan over each result. prependAtMePrefix adds a red marker in front of a message, and
 * containsMyUid checks a JSON array of uids for the local user or "0".
 */
package mention;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.lanbevex.yzn_pro.R;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

import common.AppContextHolder;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AtSpanHelper {

    private static final Pattern newlineBracketPattern = Pattern.compile("\\n\\[[^/](.*)\\]",
            Pattern.DOTALL);
    private static final Pattern bracketNewlinePattern = Pattern.compile("\\[[^/](.*)\\]\\n",
            Pattern.DOTALL);
    private static final Pattern mentionPattern =
            Pattern.compile("@([^\\s/#]+)\\s|@/([^/#]+)/#", Pattern.DOTALL);

    public static SpannableString prependAtMePrefix(SpannableString content) {
        if (content == null) {
            return new SpannableString("");
        }
        SpannableStringBuilder stringBuilder =
                new SpannableStringBuilder(content);
        stringBuilder.insert(0, "[有人@我] ");
        // Indices 0 to 7 cover the six characters of "[有人@我]" plus the following space, so only
        // the marker is colored red.
        stringBuilder.setSpan(new ForegroundColorSpan(Color.RED),
                0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return SpannableString.valueOf(stringBuilder);
    }

    public static SpannableString highlightMentionsOrEmpty(SpannableString content) {
        if (content == null) {
            return new SpannableString("");
        }
        return highlightMentions(content);
    }

    public static String formatAtText(String content) {
        return normalizeAtText(content);
    }

    private static StringBuilder rewriteAtMentions(StringBuilder builder) {
        int searchFromPosition = 0;
        Matcher matcher = mentionPattern.matcher(builder);
        // find(int) resets the matcher and searches from the given index; that is needed because
        // each replace changes the builder's length.
        while (matcher.find(searchFromPosition)) {
            int start = matcher.start();
            int end = matcher.end();
            searchFromPosition = end;
            String rawName = matcher.group(1);
            if (rawName != null) {
                rawName = matcher.group(1);
            } else {
                rawName = matcher.group(2);
            }
            if (rawName != null) {
                String replacement = String.format("@%s ", rawName);
                builder.replace(start, end, replacement);
                // Resuming right after the replacement keeps the loop moving, because the
                // rewritten "@name " text matches the pattern again.
                searchFromPosition = start + replacement.length();
            }
        }
        return builder;
    }

    private static SpannableStringBuilder applyMentionSpans(SpannableStringBuilder builder,
                                                            Pattern targetPattern) {
        int searchFromPosition = 0;
        Matcher matcher = targetPattern.matcher(builder);
        while (matcher.find(searchFromPosition)) {
            int start = matcher.start();
            int end = matcher.end();
            // For any match of the alternation, exactly one group is non-null.
            String rawName = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            String replacement = String.format("@%s ", rawName);
            builder.replace(start, end, replacement);
            // The span ends at the replacement's end, not the old match end, because the text may
            // have shrunk or grown.
            int truncatedEnd = start + replacement.length();
            searchFromPosition = truncatedEnd;
            builder.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    // Colored from a resource; the click handler above does
                                    // nothing.
                                    ds.setColor(AppContextHolder.getColor(R.color.at_user_text));
                                }
                            }, start, truncatedEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static boolean containsMyUid(String json) {
        RosterElementEntity user = MyApplication.getInstance().getImManager().getLocalUserInfo();
        // JSON null yields null targets and a false result; malformed JSON makes Gson throw.
        String[] targets = new Gson().fromJson(json, String[].class);
        // The uid "0" in the list matches every local user.
        return targets != null && (Arrays.asList(targets).contains(user.getUser_uid())
                || Arrays.asList(targets).contains("0"));
    }

    public static String normalizeAtText(String content) {
        if (content == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(content);
        builder = rewriteAtMentions(builder);
        content = builder.toString();
        return content;
    }

    public static SpannableString highlightMentions(SpannableString content) {
        if (content == null) {
            return new SpannableString("");
        }
        String text = content.toString();
        SpannableStringBuilder stringBuilder =
                new SpannableStringBuilder(content);
        stringBuilder = applyMentionSpans(stringBuilder, mentionPattern);
        return SpannableString.valueOf(stringBuilder);
    }
}
