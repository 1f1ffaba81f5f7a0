/*
 * Exposes @JavascriptInterface methods to a WebView page and answers by calling named global
 * JavaScript functions through callJs. Each entry point posts its work to a Handler, so native
 * calls, navigation and WebView access run on the thread that built the bridge rather than on the
 * JavaScript thread. Location comes from an AMap locator or LocationHelper, POI lists come from
 * AMap PoiSearch, and Wi-Fi data is gathered after a location permission request. The host context
 * must be an Activity, pageName picks which host receives UI calls, and destroy unregisters the
 * network callback that the first IndexFragment network request registers.
 */
package app.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.baidu.location.BDLocation;
import com.blankj.utilcode.util.NetworkUtils;
import com.lanbevex.compose.utils.LocationHelper;
import com.lanbevex.module_sign.activity.sign.main.face.FaceVerifySettingActivity;
import com.lanbevex.module_sign.activity.sign.out.OutSignTdtActivity;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.common.pages.WebFragActivity;
import com.renvovan.rbchat.logic.common.pages.WebViewActivity;
import com.renvovan.rbchat.logic.index.IndexFragment;

import app.location.AmapLocator;
import app.location.BaiduLocator;
import app.permission.PermissionHelper;
import app.ui.StatusBarUtil;
import tasks.UserSearchTask;
import common.AppContextHolder;
import common.AppLogger;
import toast.ToastUtils;
import app.util.WifiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class WebJsBridge2 {

    private static final String TAG = "z";

    private Context context = null;
    private  final WebView webView;
    private final String pageName;
    private final Fragment fragment;
    /**
     * Created without a Looper, so it binds to the constructing thread's Looper. Every posted task
     * runs there, not on the WebView's JavaScript thread.
     */
    private final Handler handler = new Handler();
    private boolean networkRegistered = false;
    private PoiSearch poiSearch;
    private PoiSearch.Query poiQuery;
    /**
     * Only getPoiList writes this, setting it to 1, and nothing resets it. Once the page asks for
     * POIs, every later AMap fix opens the tuning screen instead of sending setLocation.
     */
    private int locationMode = 0;//0请求经纬度；1请求POI
    private Double longitude = null;
    private Double latitude = null;
    private AMapLocation location = null;

    private final AmapLocator amapHelper;
    private final BaiduLocator baiduHelper;
    private final PoiSearch.OnPoiSearchListener poiSearchListener;

    // 网络变化监听器
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // 网络可用的回调
            AppLogger.d(TAG, "onAvailable网络连接成功");

            // Both availability and loss re-run the full permission-then-send path, so the page
            // receives fresh Wi-Fi MACs and name, or an empty list and "" once Wi-Fi is gone.
            getNetworkData(null);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // 网络丢失的回调
            AppLogger.d(TAG, "onLost网络断开");

            getNetworkData(null);
        }
    };

    public WebJsBridge2(WebView webView, Context context, String pageName, Fragment fragment) {
        this.webView = webView;
        this.context = context;
        this.pageName = pageName;
        this.fragment = fragment;
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here, before the bridge exists.
        this.amapHelper = new AmapLocator((Activity) context, false) {

            @Override
            protected void onLocationError(String message) {
                ToastUtils.showError(message);
            }

            @Override
            protected void onLocationReceived() {
                AMapLocation location = amapHelper.getLocation();

                longitude = location.getLongitude();
                latitude = location.getLatitude();
                // Kept in a field because pushPoiList later passes this exact fix to
                // IndexFragment.openTuningLocation.
                WebJsBridge2.this.location = location;
                Map<String, Double> locationMap = new HashMap<>();
                locationMap.put("longitude", location.getLongitude());
                locationMap.put("latitude", location.getLatitude());
                // Mode 0 sends {"longitude":…,"latitude":…} to the page's setLocation; mode 1, set
                // by getPoiList, skips the page and opens the tuning screen.
                if (locationMode == 0) {
                    callJs("setLocation", JSON.toJSONString(locationMap), null);
                } else {
                    // 请求POI：带着定位到的位置打开微调界面
                    pushPoiList();
                }
                AppLogger.log(TAG, "单独定位json：" + JSON.toJSONString(locationMap));
            }
        };
        this.baiduHelper = new BaiduLocator((Activity) context, false) {

            @Override
            protected void onLocationError(String message) {
                ToastUtils.showError(message);
            }

            @Override
            protected void onLocationReceived() {
                BDLocation location = baiduHelper.getLocation();

                longitude = location.getLongitude();
                latitude = location.getLatitude();
                Map<String, Double> locationMap = new HashMap<>();
                locationMap.put("longitude", location.getLongitude());
                locationMap.put("latitude", location.getLatitude());
                if (locationMode == 0) {
                    callJs("setLocation", JSON.toJSONString(locationMap), null);
                } else {
                    searchPoi("", location.getCity(), new LatLonPoint(location.getLatitude(), location.getLongitude()));
                }
                AppLogger.log(TAG, "(百度)单独定位json：" + JSON.toJSONString(locationMap));
            }
        };

        this.poiSearchListener = new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                // On failure the page gets no setPoiList call at all; only a toast with the
                // numeric code is shown.
                if (i == AMapException.CODE_AMAP_SUCCESS) {
                    ArrayList<Map<String, String>> list = new ArrayList<>();
                    if (poiResult != null && poiResult.getQuery() != null) {
                        // A result whose query is not the latest poiQuery still triggers
                        // setPoiList, but with an empty list "[]", so an older search never
                        // overwrites a newer one.
                        if (poiResult.getQuery().equals(poiQuery)) {//是否是同一条
                            for (PoiItem item : poiResult.getPois()) {
                                Map<String, String> map = new HashMap<>();
                                map.put("name", item.getTitle());
                                // Address is plain concatenation of province, city, district and
                                // snippet with no separators.
                                map.put("address", item.getProvinceName() + item.getCityName() + item.getAdName() + item.getSnippet());
                                list.add(map);
                            }
                        }
                    }
                    callJs("setPoiList", JSON.toJSONString(list), null);
                } else {
                    WidgetUtils.showToast(context, "周边信息获取失败！错误码：" + i, WidgetUtils.ToastType.ERROR);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        };
    }

    private void searchPoi(String keyword, String city, LatLonPoint latLonPoint) {
        poiQuery = new PoiSearch.Query(keyword, "170200|170100|170000", city);// 第一个参数表示搜索字符串，第二个参数表示POI搜索类型，第三个参数表示搜索的城市
        poiQuery.setPageSize(30);// 设置每页最多返回多少条poiitem
        poiQuery.setPageNum(0);// 设置查第一页
        try {
            // A constructor failure is rethrown unchecked, so it propagates out of the posted task
            // rather than being reported to the page.
            poiSearch = new PoiSearch(context, poiQuery);
        } catch (AMapException e) {
            throw new RuntimeException(e);
        }
        poiSearch.setOnPoiSearchListener(poiSearchListener);
        // Without a centre point the search is limited only by the keyword, type codes and city.
        if (latLonPoint != null) {
            poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 10000, true));//设置周边搜索的中心点以及半径
        }
        poiSearch.searchPOIAsyn();//异步搜索
    }

    // 天地图定位
    private void doTdtLocation(String locationStr) {
        Log.d(TAG, "doTdtLocation：" + locationStr);

        // The location string is passed through unchanged as the argument of the page's doLocation
        // function.
        callJs("doLocation", locationStr, null);
    }

    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public void getNetworkData(String jsParam) {
        // Runs on the JavaScript thread and returns at once; the actual work and the reply happen
        // later on the Handler's thread.
        handler.post(this::requestNetworkData);
    }

    private void requestNetworkData() {
        // Two callbacks are handed over: one collects and sends network data, the other only
        // toasts that location permission was not obtained.
        PermissionHelper.requestLocationPermission((Activity) context, this::sendNetworkData, WebJsBridge2::onPermissionDenied);
    }

    private static void onPermissionDenied(Observable observable, Object arg) {
        ToastUtils.show("未获得定位权限！");
    }

    private void sendNetworkData(Observable observable, Object arg) {
        List<String> dataList = null;
        String networkName = "";
        // When Wi-Fi is not connected, both values stay empty and the page receives
        // {"mac":[],"name":""}.
        if (NetworkUtils.isWifiConnected()) {
            dataList = WifiHelper.getInstance().getWifiMacList(context);
            networkName = WifiHelper.getInstance().getWifiName(context);
            if (!TextUtils.isEmpty(networkName)) {
                // Drops the first and last characters, so a name returned wrapped in double
                // quotes, such as "\"Lab\"", becomes "Lab".
                networkName = networkName.substring(1, networkName.length() - 1);
            }
        }
        if (dataList == null) {
            dataList = new ArrayList<>();
        }

        Map<String, Object> map = new HashMap<>();
        map.put("mac", dataList);
        map.put("name", networkName);

        String jsParam = JSON.toJSONString(map);
        callJs("sendNetworkData", jsParam, null);

        // The flag guards against registering the same callback twice, because every later
        // callback fire comes back through here. It is only set for IndexFragment, so other pages
        // never register a callback.
        if (!networkRegistered) {
            if ("IndexFragment".equals(pageName)) {
                registerNetworkCallback();
                networkRegistered = true;
            }
        }
    }

    @JavascriptInterface
    public void getStatusBarHeight(String jsParam) {
        handler.post(this::sendStatusBarHeight);
    }

    private void sendStatusBarHeight() {
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(context);
        Log.d(TAG, "getStatusBarHeight: " + statusBarHeight);

        // The height is sent as its decimal text, for example sendStatusBarHeight('72').
        callJs("sendStatusBarHeight", "" + statusBarHeight, null);
    }

    @JavascriptInterface
    public void getUserNid(int getUserNid) {
        handler.post(() -> openUserProfile(getUserNid));
    }

    private void openUserProfile(int getUserNid) {
        AppLogger.log(TAG, "getUserNid: " + getUserNid);

        // The numeric id from the page is converted to its decimal string form before the profile
        // lookup.
        UserSearchTask.openUserProfile((Activity) context, String.valueOf(getUserNid), null);
    }

    @JavascriptInterface
    public void getWebAction(String getWebAction) {
        handler.post(() -> goPage(getWebAction));
    }

    /**
     * Expects JSON like {"action":"goPage","page":"<fully qualified Activity class>"}; the page
     * field is loaded by reflection and started as an activity.
     */
    private void goPage(String getWebAction) {
        AppLogger.log(TAG, "getWebAction: " + getWebAction);

        String actionName = null;
        String pageName = null;
        try {
            JSONObject json = new JSONObject(getWebAction);
            // getString throws when a key is missing. A missing action leaves both values null,
            // and a missing page leaves pageName null, so nothing is opened in either case.
            actionName = json.getString("action");
            pageName = json.getString("page");
        } catch (JSONException e) {
            Log.w(TAG, "getWebAction: invalid action json: " + getWebAction, e);
        }

        //页面跳转（只许本应用服务器上的页面打开原生界面）
        if ("goPage".equals(actionName) && UrlConfig.isOwnServer(webView.getUrl())) {
            // Runs on the Handler's thread, where webView.getUrl() may be called; the current URL,
            // not the caller, decides whether native pages may open.
            if (!com.blankj.utilcode.util.StringUtils.isTrimEmpty(pageName)) {//页面
                try {
                    Class pageClass = Class.forName(pageName);
                    Intent intent = new Intent(context, pageClass);
                    context.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    // An unknown class name produces only an error toast; the page is not
                    // notified.
                    ToastUtils.showError("参数配置错误，page=" + pageName);
                }
            }
        }
    }

    @JavascriptInterface
    public void getfaceSet(String getfaceSet) {
        handler.post(this::openFaceSetting);
    }

    private void openFaceSetting() {
        //人脸识别开关设置
        Intent intent = new Intent(context, FaceVerifySettingActivity.class);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void getfaceView(String getfaceView) {
        handler.post(this::showFaceView);
    }

    private void showFaceView() {
        if ("IndexFragment".equals(pageName)) {
            // The cast is guarded only by pageName, so the Fragment passed to the constructor must
            // really be an IndexFragment whenever pageName is "IndexFragment".
            IndexFragment homeTabFragment = (IndexFragment) fragment;
            homeTabFragment.startFaceVerify();
        }
    }

    @JavascriptInterface
    public void getPoiList(String jsParam) {
        // 先定位，定位到后（onLocationReceived）打开微调界面
        locationMode = 1;
        handler.post(amapHelper::startLocation);
    }

    private void pushPoiList() {
        if ("IndexFragment".equals(pageName)) {
            IndexFragment homeTabFragment = (IndexFragment) fragment;
            // Uses the fix stored by the AMap callback; on any other page the located position is
            // discarded.
            homeTabFragment.openTuningLocation(location);
        }
    }

    @JavascriptInterface
    public void goBackPage(String jsParam) {
        handler.post(() -> goBack(jsParam));
    }

    private void goBack(String jsParam) {
        AppLogger.log(TAG, "goBackPage: " + jsParam);
        Activity activity = (Activity) context;
        // The JavaScript argument is only logged; navigation follows the Activity's normal back
        // handling.
        activity.onBackPressed();
    }

    @JavascriptInterface
    public void getAccessToken(String jsParam) {
        handler.post(this::seedAccessToken);
    }

    private void seedAccessToken() {
        Log.d(TAG, "收到web端请求：getAccessToken");
        // For a URL that fails isOwnServer the request is dropped silently and the page gets no
        // callback.
        if (!UrlConfig.isOwnServer(webView.getUrl())) return;

        // The token is inserted into a hand-built JSON text, which callJs then escapes for the
        // single-quoted JavaScript string.
        callJs("seedAccessToken", "{\"accessToken\": \"" + MyApplication.getInstance().getImManager().accessToken + "\"}", null);
    }

    @JavascriptInterface
    public void getLocation(String jsParam) {
        Log.d(TAG, "getLocation" + jsParam);
        handler.post(this::requestLocation);
    }

    private void requestLocation() {
        // The reply goes through the same setLocation function as the AMap path, but via
        // LocationHelper.
        LocationHelper.INSTANCE.startLocation(context, true, null, locationMap -> sendLocation(locationMap));
    }

    private void sendLocation(Map locationMap) {
        // A null map means no location was obtained, and the page is simply not called.
        if (locationMap != null) {
            callJs("setLocation", JSON.toJSONString(locationMap), null);
        }
    }

    @JavascriptInterface
    public void openMap(String jsParam) {
        handler.post(this::openMapView);
    }

    private void openMapView() {

        // A WebFragActivity host takes precedence; the IndexFragment branch applies only when the
        // context is not that activity.
        if (context instanceof WebFragActivity) {
            WebFragActivity activity = (WebFragActivity) context;
            activity.fragment.openLocationPicker();
        } else if ("IndexFragment".equals(pageName)) {
            IndexFragment homeTabFragment = (IndexFragment) fragment;
            homeTabFragment.openLocationPicker();
        }
    }

    @JavascriptInterface
    public void reqDoTdtLocation() {// 天地图定位
        handler.post(this::startTdtLocation);
    }

    private void startTdtLocation() {
        Log.d(TAG, "reqDoTdtLocation()");
        // On any other host activity the request is ignored without notifying the page.
        if (context instanceof OutSignTdtActivity) {
            OutSignTdtActivity activity = (OutSignTdtActivity) context;
            activity.uploadLocation();
        }
    }

    @JavascriptInterface
    public void sendGroupMembers(String jsParam) {
        handler.post(() -> showGroupMembers(jsParam));
    }

    private void showGroupMembers(String jsParam) {
        if ("WebViewActivity".equals(pageName)) {
            WebViewActivity activity = (WebViewActivity) context;
            // The raw JavaScript argument becomes the activity's result, with no parsing here.
            activity.finishWithResult(jsParam);
        }
    }

    // 注册网络消息监听器
    private void registerNetworkCallback() {
        // Uses the context from AppContextHolder rather than the bridge's Activity; destroy
        // fetches the service the same way, so both calls reach the same ConnectivityManager.
        final ConnectivityManager cm = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // registerDefaultNetworkCallback needs API 24 (N). Below that nothing is registered, yet
        // the caller still sets networkRegistered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cm != null) {
            cm.registerDefaultNetworkCallback(networkCallback);
        }
    }

    public void doTdtLocationAsync(String locationStr) {
        // Public entry for native code; posting keeps the callJs call on the Handler's thread even
        // when the caller runs elsewhere.
        handler.post(() -> doTdtLocation(locationStr));
    }

    public void callJs(final String function, final String jsParam, ValueCallback callback) {
        // Escape the parameter so it stays inside the single-quoted JS string literal
        String safeParam = String.valueOf(jsParam)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        // String.valueOf turns a null param into the text null. With function setLocation and
        // param {"a":"it's"}, the script becomes javascript:setLocation('{"a":"it\'s"}').
        String js = "javascript:" + function + "('" + safeParam + "')";
        webView.evaluateJavascript(js, callback);
    }

    /**
     * The owner must call this when the page goes away; otherwise the callback keeps calling into
     * this bridge and its WebView after they are gone.
     */
    public void destroy() {
        final ConnectivityManager cm = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Unregistering a callback that was never registered throws IllegalArgumentException,
            // so the flag must reflect a real registration.
            if (networkRegistered) {
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                    Log.w(TAG, "unRegisterNetworkCallback：网络监听器已注销");
                }
            }
        }
    }
}
