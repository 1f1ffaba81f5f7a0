/*
 * Checks that tapping an image in the chat opens the slide viewer on that image, and that its
 * arrows move to the neighbouring images. Three JPEGs of widths 10, 20 and 30 are uploaded
 * straight to the server under fresh names, and a peer sends each one to the app account as a
 * message. After the third bubble appears, the middle one is tapped and the started viewer is
 * built. The width of the shown bitmap tells which image is displayed: 20 at first, 10 after one
 * left, then 30 after two rights. The images are therefore expected in send order.
 */
package com.renvovan.rbchat.logic.common.pages.imageViewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Predicate;

import app.image.IntentFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ImageViewSlideActivityTest {

    @Test
    public void aTappedChatImageOpensInTheViewerThatSwipesToItsNeighbours() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400003") != null);
        try (ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400003")).setup().get();
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            String[] names = new String[3];
            for (int i = 0; i < 3; i++) {
                // The nanoTime in each name keeps the names distinct within a run and across runs
                // against the same server.
                names[i] = "slide" + System.nanoTime() + ".jpg";
                // The widths follow 10 × (i + 1), giving 10, 20 and 30 for the three images. Each
                // upload is stored under the id 400003 and the image's name before the message
                // naming it is sent.
                upload("MsgImageUploader?user_uid=400003&file_name=" + names[i], jpeg(10 * (i + 1)));
                String fp = carol.send(3, "400001", carol.body(1, "400001", names[i]));
                // Each message's acknowledgement is awaited before the next send, so the three go
                // out one after another.
                AppStart.await(() -> carol.acked(fp));
            }
            // The wait ends only when the third image's bubble has a row laid out in the list.
            AppStart.await(() -> bubbleOf(list, m -> m.getMsgType() == 1 && names[2].equals(m.getText())) != null);

            // names[1] is the 20-pixel image, so the viewer should open on width 20.
            bubbleOf(list, m -> m.getMsgType() == 1 && names[1].equals(m.getText())).performClick();
            Intent viewerIntent = shadowOf(chat).getNextStartedActivity();
            assertEquals(ImageViewSlideActivity.class.getName(), viewerIntent.getComponent().getClassName());
            ImageViewSlideActivity viewer = Robolectric.buildActivity(ImageViewSlideActivity.class, viewerIntent).setup().get();
            // The image loads after the viewer opens, so its width is polled until it reaches 20.
            AppStart.await(() -> shownWidth(viewer) == 20);

            viewer.findViewById(R.id.iv_slide_left).performClick();
            // One step left from the 20-pixel image reaches the 10-pixel one.
            AppStart.await(() -> shownWidth(viewer) == 10);
            viewer.findViewById(R.id.iv_slide_right).performClick();
            viewer.findViewById(R.id.iv_slide_right).performClick();
            // Two steps right from 10 pass 20 and end on 30.
            AppStart.await(() -> shownWidth(viewer) == 30);
        }
    }

    /** The width of the image the viewer shows, or -1. */
    private static int shownWidth(ImageViewSlideActivity viewer) {
        // Reads the first child of the image container. It returns -1 when there is no child, when
        // the child is not an ImageView, or when its drawable is not a BitmapDrawable, for example
        // while the image is still loading.
        FrameLayout container = viewer.findViewById(R.id.ll_common_image_view_viewImage);
        if (container.getChildCount() == 0 || !(container.getChildAt(0) instanceof ImageView))
            return -1;
        Object d = ((ImageView) container.getChildAt(0)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /** The bubble of the first message in the list that matches, scrolled into view (null if none). */
    private static View bubbleOf(ListView list, Predicate<Message> match) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Message && match.test((Message) item)) {
                // Selecting the position scrolls to it. Measuring and laying out at the list's
                // current bounds then makes the ListView create the row, whose child index is the
                // position minus the first visible position.
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // Returns the bubble view inside the row, or null if no row was created yet, so a
                // caller's wait can simply poll again.
                return row == null ? null : row.findViewById(R.id.mv_chatcontent_main_layout);
            }
        }
        return null;
    }

    private static byte[] jpeg(int size) {
        // Builds a blank size×size bitmap and returns its JPEG encoding at quality 90, for example
        // jpeg(20) gives a 20×20 image.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void upload(String servlet, byte[] body) throws Exception {
        // The servlet path, including its query string, is added to the server base URL. The raw
        // bytes are POSTed as the request body, and only an HTTP 200 reply lets the test go on.
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.rainbowServerUrl + servlet).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, c.getResponseCode());
    }
}
