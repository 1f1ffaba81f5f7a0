package com.renvovan.rbchat.logic.chat_friend.vv;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.MainActivity;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        try (Caller bob = Caller.logIn("bob@example.com", "bob123")) {
            await(() -> {
                var bobHere = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002");
                return bobHere != null && bobHere.isOnline();
            });

            // Bob calls: the incoming-call screen opens; Alice rejects, Bob is told
            bob.send(17, "400001", "400002");
            VideoCallComeActivity ringing = Robolectric.buildActivity(VideoCallComeActivity.class, started(VideoCallComeActivity.class)).setup().get();
            assertEquals("Bob", ringing.<android.widget.TextView>findViewById(R.id.video_call_come_friendNickNameView).getText().toString());
            ringing.findViewById(R.id.video_call_come_rejectBtn).performClick();
            await(() -> bob.received(20) != null);
            assertEquals("400001", bob.received(20).getDataContent());
            await(() -> bob.received(3) != null); // the call record ("rejected") in the chat
            assertEquals(9, JsonParser.parseString(bob.received(3).getDataContent()).getAsJsonObject().get("ty").getAsInt());
            assertTrue(ringing.isFinishing());

            // Bob calls again: Alice accepts, the call screen opens
            bob.send(17, "400001", "400002");
            VideoCallComeActivity again = Robolectric.buildActivity(VideoCallComeActivity.class, started(VideoCallComeActivity.class)).setup().get();
            again.findViewById(R.id.video_call_come_acceptBtn).performClick();
            Intent call = started(VideoActivityNew.class);
            assertEquals(400002L, call.getLongExtra("toAccount", 0));
            assertTrue(again.isFinishing());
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

    /** The caller: a user on the IM server whose call packets carry a plain string (ImPeer sends JSON bodies). */
    private static final class Caller implements Closeable {
        private static final Gson GSON = new Gson();
        final String uid;
        private final Socket socket;
        private final Writer out;
        private final List<Protocal> received = new CopyOnWriteArrayList<>();

        static Caller logIn(String mail, String password) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.rainbowServerUrl + "rest/login").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            JsonObject params = new JsonObject();
            params.addProperty("loginName", mail);
            params.addProperty("loginPsw", password);
            try (OutputStream o = c.getOutputStream()) {
                o.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject answer = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject authed = JsonParser.parseString(answer.get("returnValue").getAsString()).getAsJsonObject().getAsJsonObject("authed_info");
            return new Caller(authed.get("user_uid").getAsString(), authed.get("token").getAsString());
        }

        private Caller(String uid, String token) throws IOException {
            this.uid = uid;
            socket = new Socket(ConfigEntity.serverIP, ConfigEntity.serverPort);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        Protocal p = GSON.fromJson(line, Protocal.class);
                        if (p.getType() == Protocal.TYPE_DATA)
                            received.add(p);
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            write(new Protocal(Protocal.TYPE_LOGIN, GSON.toJson(new PLoginInfo(uid, token)), uid, "0", false, null, 0));
        }

        void send(int typeu, String to, String content) throws IOException {
            write(new Protocal(Protocal.TYPE_DATA, content, uid, to, true, Protocal.genFingerPrint(), typeu));
        }

        Protocal received(int typeu) {
            return received.stream().filter(p -> p.getTypeu() == typeu).findFirst().orElse(null);
        }

        private void write(Protocal p) throws IOException {
            synchronized (out) {
                out.write(GSON.toJson(p) + "\n");
                out.flush();
            }
        }

        @Override
        public void close() throws IOException {
            try {
                write(new Protocal(Protocal.TYPE_LOGOUT, null, uid, "0", false, null, 0));
            } finally {
                socket.close();
            }
        }
    }
}
