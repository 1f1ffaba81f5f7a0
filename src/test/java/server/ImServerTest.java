package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Two clients of the SDK stand-in against the IM server stand-in: login, friend chat with QoS, kick-out. */
public class ImServerTest {
    private ServerSocket server;

    static class Recorder implements ImClient.Events {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        public void onLoginResult(int code) { events.add("login:" + code); }
        public void onKickout(PKickoutInfo info) { events.add(info); }
        public void onDisconnected(int code) { events.add("disconnected"); }
        public void onData(Protocal p) { events.add(p); }
        public void onAck(String fp) { events.add("ack:" + fp); }
        public void onLost(ArrayList<Protocal> lost) { events.add(lost); }

        Object next() throws InterruptedException {
            Object e = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event", e);
            return e;
        }
    }

    @Before
    public void start() throws Exception {
        server = new ImServer(Store.load(Paths.get("stubs/server/seed.json"))).start(0);
        ConfigEntity.serverIP = "127.0.0.1";
        ConfigEntity.serverPort = server.getLocalPort();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private static ImClient login(Recorder r, String uid, String token) throws Exception {
        ImClient c = new ImClient(r);
        assertEquals(0, c.connect());
        assertEquals(0, c.login(new PLoginInfo(uid, token)));
        return c;
    }

    @Test
    public void chatAckAndKickout() throws Exception {
        Recorder alice = new Recorder(), bob = new Recorder();
        ImClient aliceClient = login(alice, "400001", "token-alice");
        assertEquals("login:0", alice.next());
        login(bob, "400002", "token-bob");
        assertEquals("login:0", bob.next());
        Protocal online = (Protocal) alice.next();
        assertEquals(1, online.getTypeu());
        assertEquals("400002", online.getDataContent());

        String fp = Protocal.genFingerPrint();
        String body = "{\"ty\":0,\"f\":\"400001\",\"t\":\"400002\",\"m\":\"hello\"}";
        assertEquals(0, aliceClient.send(new Protocal(Protocal.TYPE_DATA, body, "400001", "400002", true, fp, 3)));
        assertEquals("ack:" + fp, alice.next());
        Protocal got = (Protocal) bob.next();
        assertEquals(3, got.getTypeu());
        assertEquals("400001", got.getFrom());
        assertEquals(fp, got.getFp());
        assertEquals(body, got.getDataContent());

        Recorder bob2 = new Recorder();
        login(bob2, "400002", "token-bob");
        assertEquals("login:0", bob2.next());
        assertEquals(1, ((PKickoutInfo) bob.next()).getCode());
        assertEquals("disconnected", bob.next());

        Recorder eve = new Recorder();
        login(eve, "400003", "not-her-token");
        assertEquals("login:1025", eve.next());
    }
}
