// A stand-in for the chat framework's class com.eva.android.shortvideo.ShortVideoRecordActivity
// (the framework cannot be had here): the short-video camera screen. No camera can be had here,
// so it only says so, and closes with no video (RESULT_CANCELED).
package com.eva.android.shortvideo;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvovan.rbchat.R;

public class ShortVideoRecordActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.eva_video_record_unavailable);
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
