/*
 * Wraps a Baidu LocationClient for one-shot position requests in the same shape as the AMap
 * helper. The constructor creates the listener and the client, startLocation starts the client,
 * and the first callback stops it and reports to the subclass through onLocationReceived or
 * onLocationError. Only GPS and network fixes count as success; any other result type clears the
 * stored location.
 */
package app.location;

import android.app.Activity;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import toast.ToastUtils;

/**
 * 定位辅助类。
 */

public abstract class BaiduLocator {

    private Activity activity = null;
    private static final String logTag = "c";
    private LocationClient locationClient = null;
    private BDLocation location = null;
    private boolean cacheLocation = false;
    private BDAbstractLocationListener locationListener;

    public BaiduLocator(Activity activity, boolean cacheLocation) {
        this.activity = activity;
        this.cacheLocation = cacheLocation;
        createLocationListener();
        initClient();
    }

    private LocationClientOption buildLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        option.setCoorType("bd09ll");//bd09ll=百度坐标；bd09=百度墨卡托坐标；安卓采用bd09ll；
        // Asks for a fix every 1000 ms, but the listener stops the client on its first report.
        option.setScanSpan(1000);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(true);
        option.SetIgnoreCacheException(false);//可选，设置是否收集Crash信息，默认收集
        // 5 * 60 * 1000 = 300000 ms, that is five minutes.
        option.setWifiCacheTimeOut(5 * 60 * 1000);
        option.setNeedNewVersionRgc(true);
        option.setIsNeedLocationPoiList(true);
        option.setIsNeedLocationDescribe(true);
        return option;
    }

    private void createLocationListener() {
        locationListener = new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation loc) {
                try {
                    if (loc != null) {
                        stopLocation();
                        // Any type other than GPS or network takes the error path and sets
                        // location to null, so getLocation returns null after a failed request.
                        if (loc.getLocType() == BDLocation.TypeGpsLocation || loc.getLocType() == BDLocation.TypeNetWorkLocation) {
                            location = loc;
                            onLocationReceived();
                        } else {
                            location = null;
                            Log.e(logTag, "【位置消息】location Error, ErrCode:"
                                    + loc.getLocType() + ", errInfo:"
                                    + loc.getLocTypeDescription());
                            onLocationError("定位出错, ErrCode:"
                                    + loc.getLocType() + ", errInfo:"
                                    + loc.getLocTypeDescription());
                        }
                    } else {
                        onLocationError("获取位置的过程发生了错误，请稍后再试(loc==null)。");
                    }
                } catch (Exception e) {
                    // Exceptions, including ones from the subclass's onLocationReceived, become a
                    // generic error callback.
                    Log.w(logTag, e);
                    onLocationError("获取位置的过程发生了错误，请稍后再试。");
                }
            }
        };
    }

    private void initClient() {
        if (locationClient == null) {
            try {
                // Privacy agreement is set before the client is constructed; any exception leaves
                // the client null, is shown as a toast of its message, and the next startLocation
                // retries.
                LocationClient.setAgreePrivacy(true);
                locationClient = new LocationClient(activity.getApplicationContext());
                locationClient.setLocOption(buildLocationOption());
                locationClient.registerLocationListener(locationListener);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(e.getMessage());
            }
        }
    }

    public BDLocation getLocation() {
        return location;
    }

    protected abstract void onLocationError(String msg);

    protected abstract void onLocationReceived();

    public void onInit() {

    }

    public void startLocation() {
        initClient();
        if (locationClient != null) {
            locationClient.start();
        }
    }

    public void stopLocation() {
        if (locationClient != null) {
            locationClient.stop();
        }
    }
}
