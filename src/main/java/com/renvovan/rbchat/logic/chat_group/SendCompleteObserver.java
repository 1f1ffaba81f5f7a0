/*
 * Clears the group chat input after a text send completes, hides the quote bar if there is one,
 * and records the send on the group's chat session.
 */
package com.renvovan.rbchat.logic.chat_group;

import chatroom.ChatSessionManager;

import java.util.Observable;

import app.observer.UpdateObserver;

class SendCompleteObserver
        extends UpdateObserver {
    final GroupChattingActivity activity;

    SendCompleteObserver(GroupChattingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSendComplete(Observable observable, Object obj) {
        this.activity.inputEditText.setText("");
        if (this.activity.quoteBar != null) {
            this.activity.quoteBar.hide();
        }
        // This is the same session whose isProhibited value GroupChattingActivity checks before
        // each send.
        ChatSessionManager.getInstance().get(this.activity.forId).recordSent();
    }
}
