/*
 * Drives the image-send flow end to end under Robolectric. The app account logs in, opens a chat
 * with contact 400002, writes a small JPEG to the cache and hands it to the chat as if a picker
 * had returned it. The preview activity that the chat then starts is built from that intent, and
 * its send button is clicked. A second account, logged in through ImPeer, must receive the
 * matching message. The file name in that message is used to download the upload, whose bytes must
 * equal the written file.
 */
package com.renvovan.rbchat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Predicate;

import app.image.IntentFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreviewAndSendActivityTest {

    @Test
    public void anImagePickedFromTheAlbumIsUploadedAndSentToTheFriend() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // The chat is opened only after the contact is in the roster cache, so the chat has its
        // partner before any result is delivered.
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get();
            File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.jpg");
            try (OutputStream out = new FileOutputStream(picked)) {
                // An 8×8 bitmap is compressed as JPEG at quality 90. The file's bytes, read back
                // on the next step, are the reference, because the server must return exactly what
                // was uploaded.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            byte[] image = Files.readAllBytes(picked.toPath());

            // The chat's result handler is called directly with the file's URI, as a picker would
            // return it. The intent the chat starts in response is then taken from the shadow.
            chat.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            Intent preview = shadowOf(chat).getNextStartedActivity();
            PreviewAndSendActivity sender = Robolectric.buildActivity(PreviewAndSendActivity.class, preview).setup().get();
            // The send button is found by position, as the second child of the content root's
            // layout. Reordering the preview layout breaks this lookup.
            LinearLayout root = (LinearLayout) ((android.view.ViewGroup) sender.findViewById(android.R.id.content)).getChildAt(0);
            ((Button) root.getChildAt(1)).performClick();

            // Only messages whose typeu and body ty match these values count, so other traffic the
            // peer receives is skipped.
            Predicate<Protocal> imageToBob = p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 1;
            AppStart.await(() -> bob.received(imageToBob) != null);
            // The body's m field is read as the server-side file name of the uploaded image.
            String fileName = ImPeer.bodyOf(bob.received(imageToBob)).get("m").getAsString();
            try (InputStream in = new URL(com.renvovan.rbchat.AppConfig.rainbowServerUrl
                    + "BinaryDownloader?action=image_d&file_name=" + fileName).openStream()) {
                // Byte-for-byte equality means the upload stored the file unchanged.
                assertArrayEquals(image, in.readAllBytes());
            }
        }
    }
}
