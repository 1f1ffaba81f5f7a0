/*
 * Builds its own bar view in code and inserts it into the chat screen just above the row that
 * holds the input box. setQuoteMessage remembers the quoted message together with the chat type
 * and id, and shows a sender-and-preview line. buildQuoteMeta turns that stored quote into a
 * QuoteMeta, but only for the same chat. hide, which the close mark also triggers, forgets the
 * quote.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

/**
 * 聊天输入框上方的"引用"提示条：显示被引用消息的发送者与内容预览，发送时据此生成QuoteMeta.
 */
public class QuoteBar {
    private final AbstractChattingActivity activity;
    private final LinearLayout bar;
    private final TextView textView;
    private Message quoted = null;
    private int chatType;
    private String chatId;

    public QuoteBar(AbstractChattingActivity activity) {
        this.activity = activity;
        bar = new LinearLayout(activity);
        bar.setBackgroundColor(Color.parseColor("#EEEEEE"));
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics());
        bar.setPadding(pad, pad / 2, pad, pad / 2);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        textView = new TextView(activity);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.GRAY);
        // Width 0 with weight 1 lets the text take all the space left by the close mark. The
        // single line with an end ellipsis keeps long previews to one row.
        bar.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(activity);
        close.setText("✕");
        close.setPadding(pad, 0, 0, 0);
        close.setOnClickListener(v -> hide());
        bar.addView(close);
        bar.setVisibility(View.GONE);
        // 放在输入框所在行的上方
        View input = activity.inputEditText;
        // The bar is inserted only when the input has a parent row that itself sits in a
        // ViewGroup. Otherwise the bar is built but never attached, so showing it has no visible
        // effect.
        if (input != null && input.getParent() instanceof ViewGroup && ((ViewGroup) input.getParent()).getParent() instanceof ViewGroup) {
            View row = (View) input.getParent();
            ViewGroup outer = (ViewGroup) row.getParent();
            // Adding the bar at the row's own index pushes the row down by one, which places the
            // bar directly above it.
            outer.addView(bar, outer.indexOfChild(row), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setQuoteMessage(int chatType, String chatId, Message m) {
        this.chatType = chatType;
        this.chatId = chatId;
        this.quoted = m;
        // For the user's own message the local uid is passed, so the name resolves to "我".
        String name = getSenderDisplayName(activity, chatType, chatId, m.isOutgoing() ? localUid() : m.getSenderId(), m.getSenderDisplayName());
        textView.setText(name + "：" + MessageExt.parseMessageContentPreview(activity, m.getText(), m.getMsgType()));
        bar.setVisibility(View.VISIBLE);
    }

    /**
     * 当前引用的QuoteMeta；没有引用或不是同一个会话时返回null.
     */
    public QuoteMeta buildQuoteMeta(int chatType, String chatId) {
        Message m = quoted;
        // Any change of chat type or chat id since the quote was set returns null, so a quote is
        // never attached to another conversation.
        if (m == null || chatType != this.chatType || chatId == null || !chatId.equals(this.chatId))
            return null;
        QuoteMeta q = new QuoteMeta();
        // Group messages are identified by their parent fingerprint and others by their protocol
        // fingerprint, as in the revoke handling.
        q.setQuote_fp(chatType == 2 ? m.getFingerPrintOfParent() : m.getFingerPrintOfProtocal());
        q.setQuote_sender_uid(m.isOutgoing() ? localUid() : m.getSenderId());
        q.setQuote_sender_nick(m.getSenderDisplayName());
        // The raw text and message type are copied, not the shortened preview shown in the bar.
        q.setQuote_content(m.getText());
        q.setQuote_type(m.getMsgType());
        return q;
    }

    /** 隐藏提示条并清除引用. */
    public void hide() {
        quoted = null;
        bar.setVisibility(View.GONE);
    }

    /**
     * 被引用消息发送者的显示名：自己显示"我"，好友显示备注名，其余用消息里带的昵称.
     */
    public static String getSenderDisplayName(Context context, int chatType, String chatId, String senderUid, String senderNick) {
        String local = localUid();
        // The lookup order is self first, then a friend's remark name, then the nick carried in
        // the message, and finally the uid when that nick is empty.
        if (senderUid != null && senderUid.equals(local))
            return "我";
        RosterElementEntity friend = senderUid == null ? null
                : MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(senderUid);
        if (friend != null)
            return friend.getNickNameWithRemark();
        return TextUtils.isEmpty(senderNick) ? senderUid : senderNick;
    }

    private static String localUid() {
        RosterElementEntity u = MyApplication.getInstance().getImManager().getLocalUserInfo();
        return u == null ? null : u.getUser_uid();
    }
}
