/*
 * Serializable holder for content to forward: a list of shared messages, a list of shared file
 * objects of any type, and an int type. Because it is Serializable, it can be carried as an Intent
 * or Bundle extra; each field stays null, or 0 for type, until set.
 */
package com.lanbevex.compose.pages.share.model;

import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.io.Serializable;
import java.util.List;

public class TransmitMsgBean implements Serializable {
    private List<Object> shareFiles;
    private List<Message> shareMessages;
    private int type;

    public List<Object> getShareFiles() {
        return this.shareFiles;
    }

    public List<Message> getShareMessages() {
        return this.shareMessages;
    }

    public int getType() {
        return this.type;
    }

    public void setShareFiles(List<Object> shareFiles) {
        this.shareFiles = shareFiles;
    }

    public void setShareMessages(List<Message> shareMessages) {
        this.shareMessages = shareMessages;
    }

    public void setType(int type) {
        this.type = type;
    }
}
