package net.x52im.mobileimsdk.android.conf;

/**
 * A stand-in for the IM client SDK's settings (the SDK cannot be had here): where the IM server
 * listens, and how often the client checks unacknowledged packets.
 */
public class ConfigEntity {
    public static String serverIP = "127.0.0.1";
    public static int serverPort = 9903;

    /** Seconds between two QoS checks of the packets still waiting for their ack. */
    public static int qosCheckSeconds = 5;

    public static void setSenseMode(SenseMode mode) {
        qosCheckSeconds = mode.seconds;
    }

    public enum SenseMode {
        MODE_5S(5);

        final int seconds;

        SenseMode(int seconds) {
            this.seconds = seconds;
        }
    }
}
