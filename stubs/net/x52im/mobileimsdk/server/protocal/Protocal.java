package net.x52im.mobileimsdk.server.protocal;

import java.util.UUID;

/**
 * A stand-in for the IM SDK's packet (the SDK cannot be had here). Client and server stand-ins
 * exchange it as one JSON object per line. Types: see the constants; only TYPE_DATA packets carry
 * app data (dataContent, typeu) and, with QoS set, get an ack of type TYPE_ACK with the same fp.
 */
public class Protocal {
    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_LOGIN_RESULT = 1;
    public static final int TYPE_DATA = 2;
    public static final int TYPE_ACK = 3;
    public static final int TYPE_KICKOUT = 4;
    public static final int TYPE_LOGOUT = 5;

    private int type;
    private String dataContent;
    private String from;
    private String to;
    private String fp;
    private boolean QoS;
    private int typeu;

    public Protocal(int type, String dataContent, String from, String to, boolean QoS, String fp, int typeu) {
        this.type = type;
        this.dataContent = dataContent;
        this.from = from;
        this.to = to;
        this.QoS = QoS;
        this.fp = fp;
        this.typeu = typeu;
    }

    public static String genFingerPrint() {
        return UUID.randomUUID().toString();
    }

    public int getType() {
        return type;
    }

    public String getDataContent() {
        return dataContent;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getFp() {
        return fp;
    }

    public boolean isQoS() {
        return QoS;
    }

    public int getTypeu() {
        return typeu;
    }
}
