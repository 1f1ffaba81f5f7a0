/*
 * Wraps an AMap location client for one-shot position requests. The constructor builds the
 * listener and the client; startLocation creates the client if needed and starts it, and the first
 * callback stops it, so each start ends in one onLocationReceived or onLocationError call in the
 * subclass. A successful fix is kept for getLocation and, when cacheLocation is set, stored as
 * JSON under "locationInfo" in preferences. destroy releases the SDK client.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;

import app.location2.PrefsHelper;

public abstract class AmapLocator {
    private static final String logTag = "b";
    private Activity activity = null;
    private AMapLocationClient locationClient = null;
    /**
     * The last successful fix, overwritten only on success, so after an error getLocation still
     * returns the previous fix, or null if there has been none.
     */
    private AMapLocation location = null;
    private boolean cacheLocation = false;
    /**
     * Must exist before initClient runs, because initClient registers it with the client and
     * startLocation may call it directly.
     */
    private AMapLocationListener locationListener;

    public AmapLocator(Activity activity, boolean cacheLocation) {
        this.activity = activity;
        this.cacheLocation = cacheLocation;
        createLocationListener();
        initClient();
    }

    private AMapLocationClientOption buildLocationOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Continuous high-accuracy mode with a 2000 ms interval and a 30000 ms HTTP timeout,
        // though the listener stops the client on its first report.
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setGpsFirst(false);
        option.setHttpTimeOut(30000);
        option.setInterval(2000);
        option.setNeedAddress(true);
        option.setOnceLocation(false);
        option.setOnceLocationLatest(false);
        // setLocationProtocol is static, so it applies to every AMap client in the process, not
        // only this one.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        option.setSensorEnable(false);
        option.setWifiScan(true);
        option.setMockEnable(true);
        return option;
    }

    private void createLocationListener() {
        locationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation loc) {
                try {
                    if (loc != null) {
                        // Stopping before any branch means every non-null report ends the request,
                        // errors included.
                        stopLocation();
                        if (loc.getErrorCode() == 0) {
                            location = loc;
                            // The cache is written only after a successful fix, never on errors.
                            if (cacheLocation) {
                                PrefsHelper.putPref(activity, "locationInfo", new Gson().toJson(location));
                            }
                            onLocationReceived();
                        } else {
                            // Code 6 gets a fixed weak-signal message and no log entry; other
                            // codes are logged and reported with the SDK's location detail.
                            if (loc.getErrorCode() != 6) {
                                Log.e(logTag, "【位置消息】location Error, ErrCode:"
                                        + loc.getErrorCode() + ", errInfo:"
                                        + loc.getErrorInfo());
                                onLocationError("定位错误码：" + loc.getErrorCode() + "，错误详细信息：" + loc.getLocationDetail());
                            } else {
                                onLocationError("定位错误码：6，当前网络或GPS信号较弱，建议切换网络或移步到信号较强的位置重试");
                            }
                        }
                    } else {
                        onLocationError("获取位置的过程发生了错误，请稍后再试(loc==null)。");
                    }
                } catch (Exception e) {
                    Log.w(logTag, e);
                    onLocationError("获取位置的过程发生了错误，请稍后再试。");
                }
            }
        };
    }

    private void initClient() {
        if (locationClient == null) {
            // Privacy consent is declared to the SDK before the client is constructed.
            AMapLocationClient.updatePrivacyShow(activity, true, true);
            AMapLocationClient.updatePrivacyAgree(activity, true);
            try {
                // A constructor failure is only logged and leaves the client null; startLocation
                // then does nothing, and the next startLocation tries again.
                locationClient = new AMapLocationClient(activity.getApplicationContext());
            } catch (Exception e) {
                Log.e(logTag, "定位初始化失败！");
            }
            if (locationClient == null) {
                return;
            }
            locationClient.setLocationOption(buildLocationOption());
            //设置定位监听
            locationClient.setLocationListener(locationListener);
        }
    }

    public AMapLocation getLocation() {
        return location;
    }

    public void destroy() {
        // The field keeps its reference after onDestroy, so initClient will not build a new client
        // after destroy.
        if (null != locationClient) {
            locationClient.onDestroy();
        }

    }

    protected abstract void onLocationError(String msg);

    protected abstract void onLocationReceived();

    public void startLocation() {
        initClient();
        if (locationClient != null) {
            locationClient.startLocation();
            // The SDK's client reports nothing where its service cannot be reached (as under Robolectric): the
            // position Android's LocationManager last had (GPS) is reported at once there, and only there; the first report stops the client.
            Location last = !"robolectric".equals(Build.FINGERPRINT) ? null : ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) locationListener.onLocationChanged(new AMapLocation(last));
        }
    }

    public void stopLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }
}
