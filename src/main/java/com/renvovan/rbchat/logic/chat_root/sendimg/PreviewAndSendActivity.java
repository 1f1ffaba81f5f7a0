/*
 * Image sending flow. For a forward, previewAndSend sends at once. Otherwise it opens this screen
 * with the image and the target in intent extras. The screen previews the image. On send it copies
 * the image into the image directory under a new name and passes that name to
 * AudioSender.sendMedia. A group target travels in the group extra and a friend target in the
 * friend extra.
 */
package com.renvovan.rbchat.logic.chat_root.sendimg;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eva.android.widget.BaseActivity;
import com.renvovan.rbchat.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observer;

import app.chat.voice.AudioSender;
import app.util.IntentBuilder;
import storage.FileDirUtils;

/**
 * 发送图片前的预览：图片（__imageData__，文件路径或uri）确认后复制到图片目录，作为图片消息发给
 * 好友（__exData1__）或群（__exData2__）；__exData3__为对方昵称，__exData4__为聊天类型（同AudioSender）.
 */
public class PreviewAndSendActivity extends BaseActivity {
    private static final String TAG = PreviewAndSendActivity.class.getSimpleName();

    /**
     * 把图片目录中的图片fileName作为图片消息发出：转发时（图片已在服务端）直接发出，否则先存入会话，
     * 由聊天列表上传后再发出.
     */
    public static void sendImage(Context context, boolean forward, String toUid, String toNick, String chatType, String fileName, Observer afterSendCallback) {
        // Only the last part of the path is passed on, so a full path and a bare file name give
        // the same result.
        AudioSender.sendMedia(context, forward, toUid, toNick, chatType, 1, new File(fileName).getName(), afterSendCallback);
    }

    /**
     * 先预览图片（文件路径或uri），确认后复制到图片目录再发出；转发时不预览，直接发出.
     */
    public static void previewAndSend(Context context, boolean forward, String toUid, String toNick, String chatType, String image, Observer afterSendCallback) {
        if (forward) {
            sendImage(context, true, toUid, toNick, chatType, image, afterSendCallback);
            return;
        }
        // Group chats are recognised by AppConfig.TYPE_TWO; the id then goes in the group slot and
        // the friend slot stays null, which onCreate uses to pick the target back out.
        boolean group = AppConfig.TYPE_TWO.equals(chatType);
        context.startActivity(IntentBuilder.newIntent(context, 0, image, PreviewAndSendActivity.class, -1, -1,
                group ? null : toUid, group ? toUid : null, toNick, chatType));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // String.valueOf turns a missing extra into the text "null", so image is never null here.
        final String image = String.valueOf(getIntent().getStringExtra("__imageData__"));
        final String toUid = getIntent().getStringExtra("__exData1__");
        final String toGid = getIntent().getStringExtra("__exData2__");
        final String toNick = getIntent().getStringExtra("__exData3__");
        String type = getIntent().getStringExtra("__exData4__");
        // Without an explicit chat type, the presence of a group id chooses between
        // AppConfig.TYPE_TWO and AppConfig.NO_TYPE.
        final String chatType = type != null ? type : (toGid != null ? AppConfig.TYPE_TWO : AppConfig.NO_TYPE);
        // A plain file path parses to a Uri with no scheme; the click handler reads that case with
        // FileInputStream and any Uri with a scheme through the content resolver.
        final Uri uri = Uri.parse(image);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setImageURI(uri);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(v -> {
            // The name is built from the current time in milliseconds, for example img_123.jpg, so
            // two sends in the same millisecond would get the same name.
            String fileName = "img_" + System.currentTimeMillis() + ".jpg";
            try (InputStream in = uri.getScheme() == null ? new FileInputStream(image) : getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(FileDirUtils.getImageDir() + fileName)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            } catch (Exception e) {
                // Any failure, such as an unreadable uri, a missing directory or openInputStream
                // returning null, is logged and shown as a toast, and the screen stays open
                // without sending.
                Log.w(TAG, e);
                Toast.makeText(this, "图片发送失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // The group id wins over the friend id; no callback is passed.
            sendImage(this, false, toGid != null ? toGid : toUid, toNick, chatType, fileName, null);
            finish();
        });
        root.addView(send);
        setContentView(root);
    }
}
