/*
 * Checks that a chosen place reaches the friend as a location message. The LocationMeta is built
 * by hand, and a 40×30 bitmap is saved as its preview through LocationMapUtils. The upload task is
 * started, and then the place is passed to the chat's result handler. The peer must receive a
 * message whose m field is a JSON object with the same title, coordinates and preview name. The
 * preview downloaded from the server must match the saved file, and the chat list must show the
 * title. The upload runs on its own, so its check is polled rather than read once.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Predicate;

import app.image.IntentFactory;
import app.location2.LocationMapUtils;

import static org.junit.Assert.*;

/**
 * The place is picked on AMap's map and its POI list, and the preview is the map's screenshot: neither can be had
 * here (AMap's servers and GL rendering). The job is followed from the screenshot on, as the send button's callback
 * does: the preview saved and uploaded, the chosen place handed back to the chat (request 1014).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GetLocationActivityTest {

    @Test
    public void aPickedPlaceIsSentToTheFriendWithItsMapPreview() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get();
            LocationMeta place = new LocationMeta();
            place.setLocationTitle("Central Library");
            place.setLocationContent("1 Library Road");
            place.setLatitude(31.2304);
            place.setLongitude(121.4737);
            String previewName = LocationMapUtils.randomImageName();
            // One randomly drawn name is used for the saved file, the meta, the sent message and
            // the download URL. All four refer to the same image only because the name is shared.
            place.setPrewviewImgFileName(previewName);

            // The returned array is read as element 0 for success and element 1 for the saved
            // File. The assert on element 0 stops the test before element 1 is cast.
            Object[] saved = LocationMapUtils.saveMapPreview(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 1, place.getLocationTitle(), previewName);
            assertEquals(Boolean.TRUE, saved[0]);
            File preview = (File) saved[1];
            // The task is given the absolute path and the bare file name and is not waited on
            // here. That is why the download check further down retries.
            new LocationMapUtils.PreviewUploadTask(MyApplication.getInstance()).execute(preview.getAbsolutePath(), preview.getName());
            // The place travels in the "selected_location" extra, the same hand-back the chat gets
            // from the picker.
            chat.onActivityResult(1014, Activity.RESULT_OK, new Intent().putExtra("selected_location", place));

            Predicate<Protocal> locationToBob = p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 8;
            AppStart.await(() -> bob.received(locationToBob) != null);
            // The body's m field is itself a JSON string, so it is parsed a second time to reach
            // the place's fields.
            JsonObject sent = JsonParser.parseString(ImPeer.bodyOf(bob.received(locationToBob)).get("m").getAsString()).getAsJsonObject();
            assertEquals("Central Library", sent.get("locationTitle").getAsString());
            // A 1e-9 tolerance absorbs any floating-point difference after the coordinates pass
            // through JSON text.
            assertEquals(31.2304, sent.get("latitude").getAsDouble(), 1e-9);
            assertEquals(121.4737, sent.get("longitude").getAsDouble(), 1e-9);
            assertEquals(previewName, sent.get("prewviewImgFileName").getAsString());
            byte[] image = Files.readAllBytes(preview.toPath());
            // The message can arrive before the upload finishes. Any failure of the request or
            // read counts as not yet, and the wait tries again until the bytes match.
            AppStart.await(() -> {
                try (InputStream in = new URL(AppConfig.rainbowServerUrl + "BinaryDownloader?action=location_d&file_name=" + previewName).openStream()) {
                    return java.util.Arrays.equals(image, in.readAllBytes());
                } catch (Exception notYet) {
                    return false;
                }
            });
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            // The title must also appear in a shown row of the chat's own list, not only at the
            // peer.
            AppStart.await(() -> shows(list, "Central Library"));
        }
    }

    /**
     * Searches depth-first for a TextView whose text contains the given string, as a substring. A
     * matching TextView yields isShown(), so a hidden match gives false and the search moves on to
     * its siblings. Any other view without children yields false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
