/*
 * Keeps a queue of unseen @-mentions and steps through it one click at a time. Each click hands a
 * copy of the queue to the subclass, then drops the first message and refreshes the label and
 * visibility. With a null button the queue is still kept, but nothing is drawn.
 */
package app.chat;

import android.view.View;
import android.widget.TextView;

import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊界面上的"有人@我"提示按钮：有未看的@我消息时显示，点击时回调onAtMessagesClicked，
 * 由界面跳到当前（最早的）一条并清除它的@标记.
 */
public abstract class AtMessageButton {
    private final TextView button;
    private final List<Message> atMessages = new ArrayList<>();

    public AtMessageButton(TextView button) {
        this.button = button;
        if (button != null) {
            button.setOnClickListener(v -> {
                if (!atMessages.isEmpty()) {
                    // The subclass gets a copy, so changes it makes to that list do not disturb
                    // the queue. The head is removed from the live list only afterwards.
                    List<Message> list = new ArrayList<>(atMessages);
                    onAtMessagesClicked(list);
                    atMessages.remove(list.get(0));
                    refresh();
                }
            });
        }
        refresh();
    }

    /** 设置当前未看的@我消息（按时间先后）. */
    public void setAtMessages(List<Message> messages) {
        atMessages.clear();
        if (messages != null)
            atMessages.addAll(messages);
        refresh();
    }

    /** 当前要跳到的@我消息，没有时返回null. */
    public Message getCurrentAtMessage() {
        return atMessages.isEmpty() ? null : atMessages.get(0);
    }

    public abstract void onAtMessagesClicked(List messages);

    private void refresh() {
        if (button == null)
            return;
        button.setVisibility(atMessages.isEmpty() ? View.GONE : View.VISIBLE);
        // Two or more mentions show the count and one shows a generic label; for example, 3 queued
        // gives "3条@我的消息".
        button.setText(atMessages.size() > 1 ? atMessages.size() + "条@我的消息" : "有人@我");
    }
}
