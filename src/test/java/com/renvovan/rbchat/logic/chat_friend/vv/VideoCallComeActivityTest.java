package com.renvovan.rbchat.logic.chat_friend.vv;

import android.content.Intent;
import com.google.gson.JsonParser;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VideoCallComeActivityTest {

    @Test
    public void anIncomingVideoCallRingsAndIsRejectedOrAccepted() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        MyApplication.appHearthCheckFlag = 1; // the app started at its splash screen (not a crash scene)
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.logIn("alice@example.com", "alice123")).setup().get();
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            await(() -> {
                var bobHere = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002");
                return bobHere != null && bobHere.isOnline();
            });

            // Bob calls: the incoming-call screen opens; Alice rejects, Bob is told
            bob.send(17, "400001", "400002");
            VideoCallComeActivity ringing = Robolectric.buildActivity(VideoCallComeActivity.class, started(VideoCallComeActivity.class)).setup().get();
            assertEquals("Bob", ringing.<android.widget.TextView>findViewById(R.id.video_call_come_friendNickNameView).getText().toString());
            ringing.findViewById(R.id.video_call_come_rejectBtn).performClick();
            await(() -> bob.received(p -> p.getTypeu() == 20) != null);
            assertEquals("400001", bob.received(p -> p.getTypeu() == 20).getDataContent());
            await(() -> bob.received(p -> p.getTypeu() == 3) != null); // the call record ("rejected") in the chat
            assertEquals(9, JsonParser.parseString(bob.received(p -> p.getTypeu() == 3).getDataContent()).getAsJsonObject().get("ty").getAsInt());
            assertTrue(ringing.isFinishing());

            // Bob calls and cancels before Alice answers: the ringing screen says so and closes
            bob.send(17, "400001", "400002");
            var cancelled = Robolectric.buildActivity(VideoCallComeActivity.class, started(VideoCallComeActivity.class)).setup();
            bob.send(18, "400001", "400002");
            await(() -> cancelled.get().isFinishing());
            assertEquals("对方已取消通话", cancelled.get().<android.widget.TextView>findViewById(R.id.video_call_come_hintView).getText().toString());
            cancelled.pause().stop().destroy();

            // Bob calls again: Alice accepts, the call screen opens
            bob.send(17, "400001", "400002");
            VideoCallComeActivity again = Robolectric.buildActivity(VideoCallComeActivity.class, started(VideoCallComeActivity.class)).setup().get();
            again.findViewById(R.id.video_call_come_acceptBtn).performClick();
            Intent call = started(VideoActivityNew.class);
            assertEquals(400002L, call.getLongExtra("toAccount", 0));
            await(again::isFinishing); // the accept task ends the screen after the call screen is started

            // the call screen names Bob; Alice hangs up, Bob is told and the screen says so
            VideoActivityNew inCall = Robolectric.buildActivity(VideoActivityNew.class, call).setup().get();
            assertEquals("与 Bob 视频通话", inCall.getTitle().toString());
            inCall.findViewById(R.id.video_room_exitChattingBtn).performClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> bob.received(p -> p.getTypeu() == 14) != null);
            assertEquals("\u2714 已结束与 Bob 的通话", ShadowToast.getTextOfLatestToast());

            // a call screen for an account that is no friend says so and closes (onCreate goes no further)
            var stranger = Robolectric.buildActivity(VideoActivityNew.class, new Intent(call).putExtra("toAccount", 499999L)).create();
            assertTrue(stranger.get().isFinishing());
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("无效的好友信息！"));
            stranger.destroy();
        }
    }

    /** The next activity started of the class (other starts, e.g. permission requests, passed over). */
    private static Intent started(Class<?> activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }
}
