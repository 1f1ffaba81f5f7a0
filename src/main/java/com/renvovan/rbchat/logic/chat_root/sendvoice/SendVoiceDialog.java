/*
 * Hosts a VoiceRecordPanel for one target id and name inside a dialog anchored to the bottom of
 * the screen with a transparent window background. Showing the dialog starts recording. Hiding or
 * dismissing it calls stopAndReset(false) on the panel. Building the panel happens in onCreate
 * through init, and Dialog.show runs onCreate on the first show, so the panel exists before
 * startRecording is called.
 */
package com.renvovan.rbchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.renvovan.rbchat.R;

import app.chat.voice.VoiceRecordPanel;

public class SendVoiceDialog extends AppCompatDialog {

    private Activity activity = null;
    private String targetId = null;
    private String targetName = null;

    public SendVoiceDialog(Activity context, String targetId, String targetName) {
        super(context);
        this.activity = context;
        this.targetId = targetId;
        this.targetName = targetName;
    }

    private void init() {
        this.setupPopup();
        this.onPopupReady();
    }

    protected void setupPopup() {
        this.setContentView(R.layout.chatting_list_view_voice_recording_popup);
        this.setCanceledOnTouchOutside(false);

        // setContentView must run first, because the panel looks its views up through this dialog.
        // The panel's own dismiss is routed to hide rather than dismiss, so the dialog instance
        // stays usable for a later show.
        this.voicePopup = new VoiceRecordPanel(this.activity, this.targetId, this.targetName){
            @Override
            public void dismiss() {
                SendVoiceDialog.this.hide();
            }

            @Override
            protected View findViewById(int viewId) {
                return SendVoiceDialog.this.findViewById(viewId);
            }
        };
    }

    /**
     * Hook that runs once the panel has been built. It does nothing here, and a subclass can
     * override it to adjust voicePopup.
     */
    protected void onPopupReady() {}

    @Override
    public void dismiss() {
        // Recording is stopped before the window is released here, while hide stops it only after
        // the window has been hidden.
        this.voicePopup.stopAndReset(false);
        super.dismiss();
    }

    @Override
    public void hide() {
        super.hide();
        this.voicePopup.stopAndReset(false);
    }

    protected VoiceRecordPanel voicePopup = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 透明背景，弹出框显示在底部
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.BOTTOM);
        this.init();
    }

    @Override
    public void show() {
        super.show();
        this.voicePopup.startRecording();
    }
}
