package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the server stand-in (the app's IM server cannot be had here): the IM server. It speaks
 * the client SDK stand-in's wire format (one JSON Protocal per line), checks each login against
 * the store's users and tokens, kicks out the older session when a user logs in twice (naming the
 * newer login), tells
 * online friends when a user comes online or goes offline (typeu 1/2), acks QoS packets, and
 * relays data packets: to the user a packet names (friend chat 3, read receipts 101, calls ...),
 * temp chat 42 to the body's target as 43, group chat 44 to the group's members as 45 (the world
 * channel "-1" to every online user), and friend
 * requests 5/8/9 as 7/10/12. Packets for offline users are kept in the store, as are chat messages.
 */
public class ImServer {
    /** Login result when the user id and token do not match the store. */
    static final int LOGIN_TOKEN_INVALID = 1025;
    private static final Gson GSON = new Gson();

    private final Store store;
    private final Map<String, Session> online = new ConcurrentHashMap<>();

    public ImServer(Store store) {
        this.store = store;
    }

    /** Listens on the port in a thread of its own; returns the socket (port 0 picks a free one). */
    public ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> new Session(s).run(), "im-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "im-accept");
        acceptor.start();
        return server;
    }

    private class Session {
        final Socket socket;
        final Writer out;
        final Set<String> seenFps = new HashSet<>();
        String uid;

        Session(Socket socket) {
            this.socket = socket;
            Writer w = null;
            try {
                w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
            this.out = w;
        }

        void send(Protocal p) {
            try {
                synchronized (out) {
                    out.write(GSON.toJson(p) + "\n");
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        /** Ends the connection after what was sent (the client then closes its side). */
        void finish() {
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
                close();
            }
        }

        void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    Protocal p = GSON.fromJson(line, Protocal.class);
                    if (p.getType() == Protocal.TYPE_LOGIN)
                        login(GSON.fromJson(p.getDataContent(), PLoginInfo.class));
                    else if (uid == null)
                        break;
                    else if (p.getType() == Protocal.TYPE_LOGOUT)
                        break;
                    else if (p.getType() == Protocal.TYPE_DATA)
                        received(p);
                }
            } catch (IOException ignored) {
            }
            close();
            // A session replaced by a newer login of the same user leaves quietly.
            if (uid != null && online.remove(uid, this))
                tellFriends(uid, 2);
        }

        void login(PLoginInfo info) {
            if (!store.checkToken(info.getLoginUserId(), info.getLoginToken())) {
                send(new Protocal(Protocal.TYPE_LOGIN_RESULT, String.valueOf(LOGIN_TOKEN_INVALID), "0", info.getLoginUserId(), false, null, 0));
                finish();
                return;
            }
            uid = info.getLoginUserId();
            Session older = online.put(uid, this);
            if (older != null && older != this) {
                // The reason names the newer login (its time, IP and device, as the app sent them at its HTTP login).
                JsonObject newer = store.latestLogin(uid);
                older.send(new Protocal(Protocal.TYPE_KICKOUT, GSON.toJson(new PKickoutInfo(1, newer == null ? null : newer.toString())), "0", uid, false, null, 0));
                older.finish();
            }
            send(new Protocal(Protocal.TYPE_LOGIN_RESULT, "0", "0", uid, false, null, 0));
            if (older == null)
                tellFriends(uid, 1);
        }

        void received(Protocal p) {
            if (p.isQoS()) {
                send(new Protocal(Protocal.TYPE_ACK, null, "0", uid, false, p.getFp(), 0));
                // A packet resent because its ack came late is acked again, not relayed again.
                if (!seenFps.add(p.getFp()))
                    return;
            }
            int typeu = p.getTypeu();
            String content = p.getDataContent();
            if (typeu == 42) {
                String to = body(content).get("t").getAsString();
                keepMessage(p, to);
                relay(to, content, p.getFp(), 43);
            } else if (typeu == 44) {
                String gid = body(content).get("t").getAsString();
                keepMessage(p, gid);
                // The world channel ("-1") reaches every online user.
                for (String member : "-1".equals(gid) ? new ArrayList<>(online.keySet()) : store.members(gid))
                    if (!member.equals(uid))
                        relay(member, content, p.getFp(), 45);
            } else if (typeu == 5) {
                JsonObject req = body(content);
                JsonObject requester = store.rosterEntry(req.get("localUserUid").getAsString());
                requester.addProperty("ex10", String.valueOf(System.currentTimeMillis()));
                requester.addProperty("ex1", req.has("desc") ? req.get("desc").getAsString() : null);
                store.keepFriendRequest(req.get("friendUserUid").getAsString(), requester);
                relayFromServer(req.get("friendUserUid").getAsString(), requester, 7);
            } else if (typeu == 8 || typeu == 9) {
                JsonObject answer = body(content);
                String requester = answer.get("srcUserUid").getAsString();
                store.dropFriendRequest(uid, requester);
                if (typeu == 8) {
                    store.addFriends(uid, requester);
                    relayFromServer(requester, store.rosterEntry(uid), 10);
                    relayFromServer(uid, store.rosterEntry(requester), 10);
                } else {
                    relayFromServer(requester, store.rosterEntry(uid), 12);
                }
            } else {
                if (typeu == 3)
                    keepMessage(p, p.getTo());
                relay(p.getTo(), content, p.getFp(), typeu);
            }
        }

        /** Sends a packet from this session's user to another user, or keeps it while that user is offline. */
        void relay(String to, String content, String fp, int typeu) {
            Session target = online.get(to);
            if (target != null) {
                target.send(new Protocal(Protocal.TYPE_DATA, content, uid, to, false, fp, typeu));
            } else {
                JsonObject record = record(uid, to, content, fp, typeu);
                store.keepOffline(to, record);
            }
        }

        void relayFromServer(String to, JsonObject content, int typeu) {
            Session target = online.get(to);
            String fp = Protocal.genFingerPrint();
            if (target != null)
                target.send(new Protocal(Protocal.TYPE_DATA, GSON.toJson(content), "0", to, false, fp, typeu));
            else
                store.keepOffline(to, record("0", to, GSON.toJson(content), fp, typeu));
        }

        void keepMessage(Protocal p, String to) {
            store.keepMessage(record(uid, to, p.getDataContent(), p.getFp(), p.getTypeu()));
        }
    }

    /** Sends a packet from the server ("0") to a user who is online (one offline learns the state when it next loads it). */
    public void push(String to, String content, int typeu) {
        Session target = online.get(to);
        if (target != null)
            target.send(new Protocal(Protocal.TYPE_DATA, content, "0", to, false, Protocal.genFingerPrint(), typeu));
    }

    /**
     * A system line of a group (body type 90 from the server, "0"): kept in the group's history as a group
     * message; returns the body to push to those who are told of it (typeu 47-50).
     */
    public String keepGroupLine(String gid, String line) {
        JsonObject body = new JsonObject();
        body.addProperty("ty", 90);
        body.addProperty("f", "0");
        body.addProperty("t", gid);
        body.addProperty("m", line);
        store.keepMessage(record("0", gid, body.toString(), Protocal.genFingerPrint(), 44));
        return body.toString();
    }

    public boolean isOnline(String uid) {
        return online.containsKey(uid);
    }

    private void tellFriends(String who, int typeu) {
        for (String friend : store.friendsOf(who)) {
            Session s = online.get(friend);
            if (s != null)
                s.send(new Protocal(Protocal.TYPE_DATA, who, "0", friend, false, Protocal.genFingerPrint(), typeu));
        }
    }

    private static JsonObject body(String content) {
        return JsonParser.parseString(content).getAsJsonObject();
    }

    /** A kept packet: who sent it to whom (user or group id), its content, fingerprint, typeu and time. */
    private static JsonObject record(String from, String to, String content, String fp, int typeu) {
        JsonObject r = new JsonObject();
        r.addProperty("from", from);
        r.addProperty("to", to);
        r.addProperty("dataContent", content);
        r.addProperty("fp", fp);
        r.addProperty("typeu", typeu);
        r.addProperty("time", System.currentTimeMillis());
        return r;
    }
}
