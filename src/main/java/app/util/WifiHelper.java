package app.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi facts for clocking in by network: the networks around and the one connected. Needs the
 * location permission.
 */
public class WifiHelper {

    private static final WifiHelper instance = new WifiHelper();

    public static WifiHelper getInstance() {
        return instance;
    }

    private WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The MAC addresses (BSSID) of the networks in the last scan. */
    public List<String> getWifiMacList(Context context) {
        List<String> macs = new ArrayList<>();
        WifiManager wifiManager = wifiManager(context);
        if (wifiManager != null) {
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    macs.add(result.BSSID);
                }
            }
        }
        return macs;
    }

    /** The connected network's name in double quotes, as the system gives it, or "". */
    public String getWifiName(Context context) {
        WifiManager wifiManager = wifiManager(context);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info == null || info.getSSID() == null ? "" : info.getSSID();
    }
}
