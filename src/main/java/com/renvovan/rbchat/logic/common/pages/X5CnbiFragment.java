/*
 * Hosts a web page in the WebView set up by X5Fragment and connects it to native screens for face
 * verification, location picking and location tuning. startFaceDetect, openLocationPicker and
 * openLocationTuning start those screens through three ActivityResultLaunchers. Each launcher's
 * callback reads the returned Intent and passes the outcome back to the page as a JSON string
 * through jsBridge.bridge.callHandler. finishWithResult ends the host activity with a result for
 * its caller, and the page address comes from the constructor argument.
 */
package com.renvovan.rbchat.logic.common.pages;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.sendlocation.GetLocationActivity;
import com.renvovan.rbchat.logic.chat_root.sendlocation.TuningLocationActivity;

import common.AppLogger;
import toast.ToastUtils;
import app.image.CoordinateConverter;
import app.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * 大众签到web 界面的Fragment.
 */

public class X5CnbiFragment extends X5Fragment {
    private static final String TAG = X5CnbiFragment.class.getSimpleName();

    /**
     * getUrl returns this field, so with the no-argument constructor it stays null and the base
     * class passes null to loadUrl.
     */
    private String url2;

    /**
     * The launchers are field initializers because registerForActivityResult must be called before
     * the fragment is created; registering later, for example inside a click handler, throws
     * IllegalStateException.
     */
    private final ActivityResultLauncher faceVerifyLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onFaceVerifyResult
    );

    private final ActivityResultLauncher tuningLocationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onTuningLocationResult
    );

    private final ActivityResultLauncher locationPickLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onLocationPickResult
    );

    /**
     * retStr stays empty when the screen was cancelled or returned no Intent. Only the exact value
     * "accepted" notifies the page, always with the fixed payload {"accepted": "1"}; every other
     * outcome is only logged. Because the constant comes first in equals, a missing extra (null)
     * simply fails the test.
     */
    private void onFaceVerifyResult(ActivityResult result) {
        String retStr = "";
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent intent = result.getData();
            retStr = intent.getStringExtra("verify_result");
        }
        if ("accepted".equals(retStr)) {
            jsBridge.bridge.callHandler("seedfaceState", "{\"accepted\": \"1\"}", null);
        }
        AppLogger.debug(TAG, "retStr: " + retStr);
    }

    /**
     * Sends the tuned place as a one-element JSON array such as
     * [{"name":…,"address":…,"longitude":…,"latitude":…}], with the coordinates as received,
     * unlike onLocationPickResult. A cancelled result or a missing extra only logs a warning.
     */
    private void onTuningLocationResult(ActivityResult result) {
        LocationMeta locationMeta = null;
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent intent = result.getData();
            locationMeta = (LocationMeta) intent.getSerializableExtra("selected_location");
        }
        if (locationMeta != null) {
            AppLogger.debug(TAG, "【考勤定位】位置信息：-> " + locationMeta.getLocationTitle() + " ," + locationMeta.getLocationContent()
                    + " ,经度：" + locationMeta.getLongitude() + "，纬度：" + locationMeta.getLatitude() + ", " +
                    "图片：" + locationMeta.getPrewviewImgFileName());

            List<Map<String, Object>> fromWebPois = new ArrayList<>();
            Map<String, Object> pos1 = new HashMap<>();
            pos1.put("name", locationMeta.getLocationTitle());
            pos1.put("address", locationMeta.getLocationContent());
            pos1.put("longitude", locationMeta.getLongitude());
            pos1.put("latitude", locationMeta.getLatitude());
            fromWebPois.add(pos1);

            jsBridge.bridge.callHandler("setPoiList", JSON.toJSONString(fromWebPois), null);
        } else {
            AppLogger.warn(TAG, "【考勤定位】未获取定位信息");
        }
    }

    private void onLocationPickResult(ActivityResult result) {
        LocationMeta locationMeta = null;
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent intent = result.getData();
            locationMeta = (LocationMeta) intent.getSerializableExtra("selected_location");
        }
        if (locationMeta != null) {
            // The result is read as index 0 = latitude and index 1 = longitude. These values
            // overwrite the object's own coordinates, so the log line and the JSON below both
            // carry the converted pair.
            double[] ds = CoordinateConverter.gcjToWgs(locationMeta.getLatitude(), locationMeta.getLongitude());
            locationMeta.setLatitude(ds[0]);
            locationMeta.setLongitude(ds[1]);

            AppLogger.debug(TAG, "选择位置信息：-> " + locationMeta.getLocationTitle() + " ," + locationMeta.getLocationContent()
                    + " ,经度：" + locationMeta.getLongitude() + "，纬度：" + locationMeta.getLatitude() + ", " +
                    "图片：" + locationMeta.getPrewviewImgFileName());
            jsBridge.bridge.callHandler("seedLocation", JSON.toJSONString(locationMeta), null);
        } else {
            // Unlike the tuning callback, a missing pick also shows a toast.
            AppLogger.warn(TAG, "【考勤定位】未获取定位信息");
            ToastUtils.show("【考勤定位】未获取定位信息");
        }
    }

    /**
     * Reached from startFaceDetect through the camera permission callback; the verification
     * screen's answer comes back in onFaceVerifyResult.
     */
    private void onFaceDetectEvent(Observable obj, Object o) {

        Intent intent = FaceDetectExpActivity.newIntent(getActivity(), "");
        faceVerifyLauncher.launch(intent);
    }

    public X5CnbiFragment() {
    }

    public X5CnbiFragment(String url) {
        this.url2 = url;
    }

    @Override
    protected String getUrl() {
        return url2;
    }

    @Override
    protected String getTagName() {
        return TAG;
    }

    public void openLocationPicker() {

        // The chosen place comes back in onLocationPickResult.
        Intent intent = GetLocationActivity.createIntent(getActivity(), "from_sign_setting");

        locationPickLauncher.launch(intent);
    }

    public void openLocationTuning(AMapLocation aMapLocation) {
        // The adjusted place comes back in onTuningLocationResult.
        Intent intent2 = TuningLocationActivity.createIntent(getActivity(), aMapLocation);
        tuningLocationLauncher.launch(intent2);
    }

    public void finishWithResult(String groupMemberJson) {
        // The host gets RESULT_OK with the JSON extra only when StringUtils.isEmpty returns false for the
        // string, otherwise RESULT_CANCELED. The host activity is finished in both cases.
        if (!StringUtils.isEmpty(groupMemberJson)) {
            Intent intent = new Intent();
            intent.putExtra("groupMemberJson", groupMemberJson);
            getHostActivity().setResult(Activity.RESULT_OK, intent);
        } else {
            getHostActivity().setResult(Activity.RESULT_CANCELED);
        }
        getHostActivity().finish();
    }

    public void startFaceDetect() {
        // 先请求权限，获得后再开始人脸检测
        PermissionHelper.requestCameraPermission(getActivity(), (o, arg) -> onFaceDetectEvent(o, arg), null);
    }

}
