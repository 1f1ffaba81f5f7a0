/*
 * Unlike the MobileIMSDK client it imitates, this core sends no keep-alive heartbeat and never
 * logs in again by itself after the connection drops.
 */
package net.x52im.mobileimsdk.android;

import com.google.gson.Gson;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the IM client SDK's connection core (the SDK cannot be had here): one TCP
 * connection to ConfigEntity.serverIP:serverPort carrying one JSON Protocal per line. It logs in,
 * sends packets, keeps each QoS packet until the server's ack with the same fingerprint arrives,
 * resends it twice at the QoS check interval and then reports it lost, and hands login results,
 * kick-outs, disconnects, received packets, acks and lost packets to its Events (on its own
 * threads).
 */
public class ImClient {
    /** Returned by connect, login and send when there is no connection or writing failed. */
    public static final int ERR_NETWORK = 1;
    private static final int RESENDS = 2;
    private static final Gson GSON = new Gson();

    public interface Events {
        void onLoginResult(int code);

        void onKickout(PKickoutInfo info);

        void onDisconnected(int code);

        void onData(Protocal p);

        void onAck(String fp);

        void onLost(ArrayList<Protocal> lost);
    }

    private static class Pending {
        final Protocal p;
        long sentAt = System.currentTimeMillis();
        int resends;

        Pending(Protocal p) {
            this.p = p;
        }
    }

    private final Events events;
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private volatile Socket socket;
    private Writer out;
    private ScheduledExecutorService qosTimer;
    private volatile boolean loggedIn;
    private volatile String userId;

    public ImClient(Events events) {
        this.events = events;
    }

    /** Opens the connection (closing an old one); 0 on success. */
    public synchronized int connect() {
        close();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(ConfigEntity.serverIP, ConfigEntity.serverPort), 10000);
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            socket = s;
            Thread reader = new Thread(() -> read(s), "im-reader");
            reader.setDaemon(true);
            reader.start();
            qosTimer = Executors.newSingleThreadScheduledExecutor();
            qosTimer.scheduleWithFixedDelay(this::checkQos, ConfigEntity.qosCheckSeconds,
                    ConfigEntity.qosCheckSeconds, TimeUnit.SECONDS);
            return 0;
        } catch (IOException e) {
            return ERR_NETWORK;
        }
    }

    /** Sends the login; the server's answer comes to Events.onLoginResult. */
    public int login(PLoginInfo info) {
        userId = info.getLoginUserId();
        return write(new Protocal(Protocal.TYPE_LOGIN, GSON.toJson(info), userId, "0", false, null, 0));
    }

    public int send(Protocal p) {
        if (socket == null)
            return ERR_NETWORK;
        if (p.isQoS()) {
            synchronized (pending) {
                pending.put(p.getFp(), new Pending(p));
            }
        }
        return write(p);
    }

    /** Tells the server that this user logs out, then closes the connection. */
    public int logout() {
        int code = write(new Protocal(Protocal.TYPE_LOGOUT, null, userId, "0", false, null, 0));
        close();
        return code;
    }

    public synchronized void close() {
        Socket s = socket;
        socket = null;
        loggedIn = false;
        if (qosTimer != null)
            qosTimer.shutdownNow();
        synchronized (pending) {
            pending.clear();
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    public boolean isLoggedIn() {
        return loggedIn && socket != null;
    }

    public String getUserId() {
        return userId;
    }

    private int write(Protocal p) {
        Writer w = out;
        if (socket == null || w == null)
            return ERR_NETWORK;
        try {
            synchronized (w) {
                w.write(GSON.toJson(p) + "\n");
                w.flush();
            }
            return 0;
        } catch (IOException e) {
            return ERR_NETWORK;
        }
    }

    private void read(Socket s) {
        int code = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                Protocal p = GSON.fromJson(line, Protocal.class);
                switch (p.getType()) {
                    case Protocal.TYPE_LOGIN_RESULT:
                        int result = Integer.parseInt(p.getDataContent());
                        loggedIn = result == 0;
                        events.onLoginResult(result);
                        break;
                    case Protocal.TYPE_KICKOUT:
                        loggedIn = false;
                        events.onKickout(GSON.fromJson(p.getDataContent(), PKickoutInfo.class));
                        break;
                    case Protocal.TYPE_ACK:
                        boolean waited;
                        synchronized (pending) {
                            waited = pending.remove(p.getFp()) != null;
                        }
                        if (waited)
                            events.onAck(p.getFp());
                        break;
                    // A received packet is only passed on here, even when it asks for QoS; the
                    // MobileIMSDK client answers such a packet with a receipt ack by itself and
                    // drops repeats it has already seen.
                    case Protocal.TYPE_DATA:
                        events.onData(p);
                        break;
                }
            }
        } catch (IOException e) {
            code = ERR_NETWORK;
        }
        // A connection closed by close() (or replaced by a new one) is not reported.
        synchronized (this) {
            if (socket != s)
                return;
            close();
        }
        events.onDisconnected(code);
    }

    private void checkQos() {
        ArrayList<Protocal> lost = new ArrayList<>();
        ArrayList<Protocal> resend = new ArrayList<>();
        long due = System.currentTimeMillis() - ConfigEntity.qosCheckSeconds * 1000L;
        synchronized (pending) {
            for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); ) {
                Pending pe = it.next();
                if (pe.sentAt > due)
                    continue;
                if (pe.resends < RESENDS) {
                    pe.resends++;
                    pe.sentAt = System.currentTimeMillis();
                    resend.add(pe.p);
                } else {
                    it.remove();
                    lost.add(pe.p);
                }
            }
        }
        for (Protocal p : resend)
            write(p);
        if (!lost.isEmpty())
            events.onLost(lost);
    }
}
