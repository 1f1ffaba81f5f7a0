package com.renvovan.rbchat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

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
import java.util.function.Predicate;

/**
 * For tests: another user of the chat (e.g. Bob) as a plain client of the server stand-in: it logs in on the
 * chat HTTP server for a token, then speaks the IM stand-in's protocol (one JSON Protocal per line) and keeps
 * every data packet that reaches it. Use after the app is created (the server settings are read from it).
 */
public class ImPeer implements Closeable {
    private static final Gson GSON = new Gson();

    public final String uid;
    private final Socket socket;
    private final Writer out;
    private final List<Protocal> received = new CopyOnWriteArrayList<>();
    private final List<String> acked = new CopyOnWriteArrayList<>();
    private volatile int loginResult = -1;

    private ImPeer(String uid, String token) throws IOException {
        this.uid = uid;
        socket = new Socket(ConfigEntity.serverIP, ConfigEntity.serverPort);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::read, "peer-" + uid);
        reader.setDaemon(true);
        reader.start();
        write(new Protocal(Protocal.TYPE_LOGIN, GSON.toJson(new PLoginInfo(uid, token)), uid, "0", false, null, 0));
    }

    /** Logs the user in over HTTP (a new token) and then on the IM server; returns once the IM server said yes. */
    public static ImPeer logIn(String mail, String password) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("osType", "0"); // as the app's login has it (the app reads it off the kick-out of its older session)
        return logIn(mail, password, params);
    }

    /** Logs in with more of the fields the app's login sends (clientIp, loginTime, deviceID, ...). */
    public static ImPeer logIn(String mail, String password, JsonObject params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.rainbowServerUrl + "rest/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        params = params.deepCopy();
        params.addProperty("loginName", mail);
        params.addProperty("loginPsw", password);
        try (OutputStream o = c.getOutputStream()) {
            o.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject answer = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject authed = JsonParser.parseString(answer.get("returnValue").getAsString()).getAsJsonObject().getAsJsonObject("authed_info");
        ImPeer peer = new ImPeer(authed.get("user_uid").getAsString(), authed.get("token").getAsString());
        for (int i = 0; i < 200 && peer.loginResult < 0; i++)
            Thread.sleep(25);
        if (peer.loginResult != 0)
            throw new IllegalStateException("IM login of " + mail + ": " + peer.loginResult);
        return peer;
    }

    /** Sends a data packet (with QoS, as the app does) of the typeu to a user with the body; returns its fingerprint. */
    public String send(int typeu, String to, JsonObject body) throws IOException {
        return send(typeu, to, body.toString());
    }

    /** Sends a data packet whose content is the text given (a body the app's own classes made, or a plain uid). */
    public String send(int typeu, String to, String content) throws IOException {
        return send(typeu, to, content, Protocal.genFingerPrint());
    }

    /** Sends with the fingerprint given (a group message's body names its own as parentFp, as the app's do). */
    public String send(int typeu, String to, String content, String fp) throws IOException {
        write(new Protocal(Protocal.TYPE_DATA, content, uid, to, true, fp, typeu));
        return fp;
    }

    /** Whether the server acknowledged the packet of the fingerprint (it has taken it). */
    public boolean acked(String fp) {
        return acked.contains(fp);
    }

    /** A chat body as the app builds it: message type, from, to and content. */
    public JsonObject body(int msgType, String to, String content) {
        JsonObject b = new JsonObject();
        b.addProperty("ty", msgType);
        b.addProperty("f", uid);
        b.addProperty("t", to);
        b.addProperty("m", content);
        return b;
    }

    /** The first data packet received that matches, or null. */
    public Protocal received(Predicate<Protocal> match) {
        return received.stream().filter(match).findFirst().orElse(null);
    }

    /** How many data packets received match. */
    public long count(Predicate<Protocal> match) {
        return received.stream().filter(match).count();
    }

    /** The body (dataContent) of a packet as JSON. */
    public static JsonObject bodyOf(Protocal p) {
        return JsonParser.parseString(p.getDataContent()).getAsJsonObject();
    }

    private void write(Protocal p) throws IOException {
        synchronized (out) {
            out.write(GSON.toJson(p) + "\n");
            out.flush();
        }
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                Protocal p = GSON.fromJson(line, Protocal.class);
                if (p.getType() == Protocal.TYPE_LOGIN_RESULT)
                    loginResult = Integer.parseInt(p.getDataContent());
                else if (p.getType() == Protocal.TYPE_DATA)
                    received.add(p);
                else if (p.getType() == Protocal.TYPE_ACK)
                    acked.add(p.getFp());
            }
        } catch (IOException ignored) {
        }
    }

    /** Logs out and closes the connection. */
    @Override
    public void close() throws IOException {
        try {
            write(new Protocal(Protocal.TYPE_LOGOUT, null, uid, "0", false, null, 0));
        } finally {
            socket.close();
        }
    }
}
