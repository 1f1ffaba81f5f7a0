// Stand-in for the Baidu map SDK's PoiSearch (com.baidu.mapapi.search.poi): a nearby search that
// asks the map service at the app's OA server (AppConfig.oaServerUrl + "/tdt", the place search
// api.TdtApi calls) off the main thread; the places found, or null when the search failed, come to the
// listener on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.renvovan.rbchat.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option.location == null) {
            return false;
        }
        String base = AppConfig.oaServerUrl + "/tdt";
        new Thread(() -> {
            List<PoiInfo> found = search(base, option);
            handler.post(() -> {
                if (listener != null) {
                    listener.onGetPoiResult(new PoiResult(found));
                }
            });
        }).start();
        // A failed request still reaches the listener, as a PoiResult whose getAllPoi is null and
        // with no error code, whereas the Baidu SDK's PoiResult reports failures in its error
        // field.
        return true;
    }

    private static List<PoiInfo> search(String base, PoiNearbySearchOption option) {
        try {
            JSONObject postStr = new JSONObject();
            postStr.put("queryType", 3);
            postStr.put("keyWord", option.keyword == null ? "" : option.keyword);
            postStr.put("pointLonlat", option.location.longitude + "," + option.location.latitude);
            postStr.put("queryRadius", option.radius);
            postStr.put("start", option.pageNum * option.pageCapacity);
            postStr.put("count", option.pageCapacity);
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/v2/search?type=query&postStr="
                    + URLEncoder.encode(postStr.toString(), "UTF-8")).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONArray pois = new JSONObject(body.toString("UTF-8")).optJSONArray("pois");
            List<PoiInfo> found = new ArrayList<>();
            for (int i = 0; pois != null && i < pois.length(); i++) {
                JSONObject p = pois.getJSONObject(i);
                String[] lonlat = p.getString("lonlat").split(",");
                PoiInfo info = new PoiInfo();
                info.uid = p.optString("hotPointID");
                info.name = p.optString("name");
                info.address = p.optString("address");
                info.location = new LatLng(Double.parseDouble(lonlat[1].trim()), Double.parseDouble(lonlat[0].trim()));
                info.province = p.optString("province");
                info.city = p.optString("city");
                // The service's codes carry a country prefix before the six-digit area code.
                String code = p.optString("cityCode");
                // In this stub adCode is cut from the service's cityCode: its last six digits, or
                // 0 when the code is shorter than six characters.
                info.adCode = code.length() >= 6 ? Integer.parseInt(code.substring(code.length() - 6)) : 0;
                found.add(info);
            }
            return found;
        } catch (Exception e) {
            return null;
        }
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
