/*
 * Holds two tests of voice sending. The first writes a file with an AMR-style header into the
 * voice cache, under a name built by VoiceFileUtils, and sends it through AudioSender with 3200 as
 * the duration. It then checks that the peer gets a message whose file name decodes to 3 and whose
 * download matches the bytes. The second opens the recording panel with audio permission granted
 * and holds all AsyncTask work, so that the send tap lands before the recorder's start runs. After
 * releasing the work and letting time pass, the duration display must still read 00:00.
 */
package com.renvovan.rbchat.logic.chat_root.sendvoice;

import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.renvovan.rbchat.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import app.chat.voice.AudioSender;
import app.chat.voice.VoiceFileUtils;
import app.image.IntentFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's MediaRecorder records nothing and the recording panel keeps the file's path to itself, so the job
 * is followed from the recorded file on, where the panel's send hands it over (AudioSender).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SendVoiceDialogTest {

    @Test
    public void aRecordedVoiceIsUploadedAndSentToTheFriend() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get();
            // The name is built from "temp_" plus the current milliseconds, so each run writes a
            // new file in the voice cache.
            File recorded = new File(VoiceFileUtils.getVoiceCachePath(chat) + VoiceFileUtils.toVoiceFileName("temp_" + System.currentTimeMillis()));
            // ISO_8859_1 maps each character to one byte. The content is "#!AMR\n" (6 bytes) plus
            // 200 copies of "voice frames " (13 bytes each), which gives 6 + 2600 = 2606 bytes.
            byte[] voice = ("#!AMR\n" + "voice frames ".repeat(200)).getBytes(StandardCharsets.ISO_8859_1);
            Files.write(recorded.toPath(), voice);

            // The recorded length is passed as 3200, and it reappears at the assert below as the
            // duration encoded in the sent file name.
            new AudioSender(chat, AppConfig.NO_TYPE, "400002", recorded.getAbsolutePath(), 3200).send();

            Predicate<Protocal> voiceToBob = p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 2;
            AppStart.await(() -> bob.received(voiceToBob) != null);
            String fileName = ImPeer.bodyOf(bob.received(voiceToBob)).get("m").getAsString();
            // The duration is read back from the name the peer received, and 3200 passed in must
            // come out as 3.
            assertEquals(3, VoiceFileUtils.getDurationFromFileName(fileName));
            try (InputStream in = new URL(AppConfig.rainbowServerUrl + "BinaryDownloader?action=voice_d&file_name=" + fileName).openStream()) {
                // The downloaded bytes must equal all 2606 bytes written.
                assertArrayEquals(voice, in.readAllBytes());
            }
        }
    }

    @Test
    public void aSendTappedBeforeTheRecorderStartedLeavesNothingRecording() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<Runnable> held = new ArrayList<>(); // the recorder's background start waits here
        // Every task handed to the AsyncTask executor is only collected in held, not run, until
        // the test releases it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        chat.findViewById(R.id.chatting_list_view_voiceRecordBtn).performClick();
        // Idling the main looper lets the click's posted work run, so the recording dialog exists
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog recording = ShadowDialog.getLatestDialog();
        recording.findViewById(R.id.chatting_list_view_record_frame_llSend).performClick();
        // The tasks are run from a copy, because running them may queue new tasks into held while
        // it is being iterated.
        new ArrayList<>(held).forEach(Runnable::run);
        // The real sleep and the looper idle both pass time, so a timer driven by wall time or by
        // posted main-thread callbacks gets its chance to tick.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a recording left running would show 00:01 by now
        assertEquals("00:00", ((TextView) recording.findViewById(R.id.chatting_list_view_record_frame_viewDuration)).getText().toString());
    }
}
