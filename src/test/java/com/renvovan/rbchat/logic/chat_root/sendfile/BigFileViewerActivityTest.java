/*
 * Robolectric tests for sending and receiving large files through the chat server's upload and
 * download servlets. The first test feeds a chosen file to FriendChattingActivity as an activity
 * result, waits for Bob's peer to receive the file packet, reads its nested JSON metadata, and
 * downloads the content by MD5 to compare the bytes. The second test uploads content directly, has
 * Carol's peer send matching metadata, and taps the resulting bubble. It then drives
 * BigFileViewerActivity through its two button states: download, then open.
 */
package com.renvovan.rbchat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import app.image.IntentFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BigFileViewerActivityTest {

    @Test
    public void aChosenFileIsUploadedAndSentToTheFriend() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get();
            File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.txt");
            // 17 bytes per line times 2000 gives 34000 bytes, the length the metadata must report.
            byte[] content = "Quarterly report\n".repeat(2000).getBytes(StandardCharsets.UTF_8);
            Files.write(chosen.toPath(), content);

            // Calls the result callback directly with request code 1004 and a file URI, which
            // skips any real picker.
            chat.onActivityResult(1004, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

            // A file message is a packet of type 3 whose body field ty equals 5.
            Predicate<Protocal> fileToBob = p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 5;
            AppStart.await(() -> bob.received(fileToBob) != null);
            // The m field is itself a JSON string, so it is parsed a second time to get the file
            // metadata.
            JsonObject meta = com.google.gson.JsonParser.parseString(ImPeer.bodyOf(bob.received(fileToBob)).get("m").getAsString()).getAsJsonObject();
            assertEquals("report.txt", meta.get("fileName").getAsString());
            assertEquals(content.length, meta.get("fileLength").getAsLong());
            // The metadata sent to the peer must not carry the sender's local path.
            assertFalse(meta.has("filePath"));
            // The download is looked up by receiver id and MD5, and it must return the same bytes
            // that were chosen.
            try (InputStream in = new URL(AppConfig.rainbowServerUrl + "BigFileDownloader?user_uid=400002&file_md5="
                    + meta.get("fileMd5").getAsString()).openStream()) {
                assertArrayEquals(content, in.readAllBytes());
            }
        }
    }

    @Test
    public void aReceivedFileIsDownloadedFromItsBubbleAndThenOpened() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400003") != null);
        try (ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            // 23 bytes per line times 3000 gives 69000 bytes.
            byte[] content = "Minutes of the meeting\n".repeat(3000).getBytes(StandardCharsets.UTF_8);
            String md5 = md5(content);
            // Stores the content under 400003 as one chunk (chunk 1 of 1), so the viewer's later
            // download by MD5 finds it already on the server.
            upload("BigFileUploader?user_uid=400003&file_md5=" + md5 + "&chunk=1&chunk_count=1", content);
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400003")).setup().get();
            JsonObject meta = new JsonObject();
            meta.addProperty("fileName", "minutes.txt");
            meta.addProperty("fileMd5", md5);
            meta.addProperty("fileLength", content.length);
            // The serialized metadata contains the MD5, which is how the bubble lookup recognises
            // this message's text.
            carol.send(3, "400001", carol.body(5, "400001", meta.toString()));
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            AppStart.await(() -> bubbleOf(list, m -> m.getMsgType() == 5 && m.getText().contains(md5)) != null);

            bubbleOf(list, m -> m.getMsgType() == 5 && m.getText().contains(md5)).performClick();
            Intent viewer = shadowOf(chat).getNextStartedActivity();
            assertEquals(BigFileViewerActivity.class.getName(), viewer.getComponent().getClassName());
            BigFileViewerActivity screen = Robolectric.buildActivity(BigFileViewerActivity.class, viewer).setup().get();
            Button button = screen.findViewById(R.id.big_file_viewer_activity_oprBtn);
            assertEquals("minutes.txt", ((TextView) screen.findViewById(R.id.big_file_viewer_activity_filenameView)).getText().toString());
            // The button starts with the download label and switches to the open label only after
            // the download completes.
            assertEquals("下载文件", button.getText().toString());

            button.performClick();
            AppStart.await(() -> "打开文件".equals(button.getText().toString()));
            // The file lands in the directory passed in the __fileDir__ extra, under its original
            // name.
            File downloaded = new File(viewer.getStringExtra("__fileDir__"), "minutes.txt");
            assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
            button.performClick();
            // Once downloaded, a second tap asks the system to view the file.
            Intent open = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
        }
    }

    /** The bubble of the first message in the list that matches, scrolled into view (null if none). */
    private static View bubbleOf(ListView list, Predicate<Message> match) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Message && match.test((Message) item)) {
                // Selecting the row, then measuring and laying out the list at its current size,
                // makes the row view exist now. Its child index is the adapter position minus the
                // first visible position.
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // Returns the row's bubble layout, the view that carries the tap, or null when the
                // row was not laid out.
                return row == null ? null : row.findViewById(R.id.mv_chatcontent_main_layout);
            }
        }
        return null;
    }

    private static void upload(String servlet, byte[] body) throws Exception {
        // Posts the raw bytes as the request body, and the upload counts as done only on HTTP 200.
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.rainbowServerUrl + servlet).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, c.getResponseCode());
    }

    private static String md5(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters. A
        // negative byte such as -1 is formatted as ff, and 10 is formatted as 0a.
        for (byte b : MessageDigest.getInstance("MD5").digest(content))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
