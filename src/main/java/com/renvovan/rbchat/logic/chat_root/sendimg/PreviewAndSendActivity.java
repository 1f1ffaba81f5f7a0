package com.renvovan.rbchat.logic.chat_root.sendimg;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eva.android.widget.BaseActivity;
import com.renvovan.rbchat.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observer;

import app.chat.voice.AudioSender;
import storage.FileDirUtils;

/**
 * 发送图片前的预览：图片（__imageData__，uri）复制到图片目录后作为图片消息发给好友（__exData1__）
 * 或群（__exData2__）.
 */
public class PreviewAndSendActivity extends BaseActivity {
    private static final String TAG = PreviewAndSendActivity.class.getSimpleName();

    /** 把图片目录中的图片fileName作为图片消息发出（chatType同AudioSender）. */
    public static void sendImage(Context context, boolean forward, String toUid, String toNick, String chatType, String fileName, Observer afterSendCallback) {
        AudioSender.sendMedia(context, forward, toUid, toNick, chatType, 1, new File(fileName).getName(), afterSendCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri uri = Uri.parse(String.valueOf(getIntent().getStringExtra("__imageData__")));
        final String toUid = getIntent().getStringExtra("__exData1__");
        final String toGid = getIntent().getStringExtra("__exData2__");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageURI(uri);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(v -> {
            String fileName = "img_" + System.currentTimeMillis() + ".jpg";
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(FileDirUtils.getImageDir() + fileName)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            } catch (Exception e) {
                Log.w(TAG, e);
                return;
            }
            sendImage(this, false, toGid != null ? toGid : toUid, null, toGid != null ? AppConfig.TYPE_TWO : AppConfig.NO_TYPE, fileName, null);
            finish();
        });
        root.addView(send);
        setContentView(root);
    }
}
