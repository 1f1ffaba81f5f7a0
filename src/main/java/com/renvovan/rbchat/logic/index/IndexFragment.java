/*
 * Hosts a web portal page and answers its native requests: picking a sign-in location, tuning an
 * attendance location and face verification. Each native screen is started through an
 * ActivityResultLauncher registered while the fragment is being constructed, since androidx only
 * accepts registerForActivityResult before the fragment is created. Each result handler reads the
 * returned Intent and passes the outcome back to the page with webViewHelper.jsBridge.callJs,
 * naming a JS function. Missing or cancelled results are logged, and the location picker also
 * shows a toast.
 */
package com.renvovan.rbchat.logic.index;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.sendlocation.GetLocationActivity;
import com.renvovan.rbchat.logic.chat_root.sendlocation.TuningLocationActivity;
import com.renvovan.rbchat.logic.common.pages.WebViewFragment;

import common.AppLogger;
import common.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import app.permission.PermissionHelper;

import appkit.StorageUtils;
import app.image.CoordinateConverter;

public class IndexFragment extends WebViewFragment {
	/**
	 * Used as the log tag and returned by provideTag.
	 */
	private static final String TAG = IndexFragment.class.getSimpleName();
	private String url3;

	/**
	 * 签到/考勤位置选择结果处理
	 */
	private void onLocationSelected(ActivityResult result) {
		// meta stays null when the picker was cancelled or returned no Intent, which sends control
		// to the else branch.
		LocationMeta meta = null;
		if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
			meta = (LocationMeta) result.getData().getSerializableExtra("selected_location");
		}
		if(meta != null) {
			// The converted pair is indexed [0] latitude, [1] longitude and written back into meta
			// before logging. The log line and the JSON sent to the page therefore both carry the
			// converted values.
			double[] gcj = CoordinateConverter.gcjToWgs(meta.getLatitude(), meta.getLongitude());
			meta.setLatitude(gcj[0]);
			meta.setLongitude(gcj[1]);
			AppLogger.debug(TAG, "选择位置信息：-> " + meta.getLocationTitle() + " ,"
					+ meta.getLocationContent() + " ,经度：" + meta.getLongitude() + "，纬度：" + meta.getLatitude() + ", 图片："
					+ meta.getPrewviewImgFileName());
			// The whole LocationMeta is serialized by fastjson and passed as the argument of the
			// page's seedLocation function. The third argument is null.
			webViewHelper.jsBridge.callJs("seedLocation", JSON.toJSONString(meta), null);
		} else {
			AppLogger.error(TAG, "【考勤定位】未获取定位信息");
			// Only this handler shows a toast on a missing location; onAttendanceLocationResult
			// only logs.
			ToastHelper.show("【考勤定位】未获取定位信息");
		}
	}

	private void onFaceDetectRequested(Observable o, Object payload) {
        // The empty string is passed as newIntent's second argument. The activity's result comes
        // back to onFaceVerifyResult through faceVerifyLauncher.
        faceVerifyLauncher.launch(FaceDetectExpActivity.newIntent(getActivity(),""));
	}

    /**
     * Field initializers run during construction, so this registration happens before the fragment
     * is created, as androidx requires.
     */
    private final ActivityResultLauncher faceVerifyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onFaceVerifyResult(result));

    /**
     * 人脸识别结果
     *
     * @param result
     */
    private void onFaceVerifyResult(ActivityResult result) {
        // retStr starts as "" and getStringExtra may return null. "accepted".equals handles both,
        // so only an explicit "accepted" notifies the page. Failure or cancel is only logged.
        String retStr = "";
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            retStr = result.getData().getStringExtra("verify_result");
        }
        if ("accepted".equals(retStr)) {
            //1 人脸识别成功
            webViewHelper.jsBridge.callJs("seedfaceState", "{\"accepted\": \"1\"}", null);
        }
        AppLogger.debug(TAG, "retStr: " + retStr);
    }

    public void openLocationPicker() {
        Intent intent = GetLocationActivity.createIntent(getActivity(), "from_sign_setting");
        // pickLocationLauncher is assigned in both constructors, and its result is routed to
        // onLocationSelected.
        pickLocationLauncher.launch(intent);
    }

    public void startFaceVerify() {
        // Face detection is started only from the callback handed to requestCameraPermission. The
        // third argument is null.
        PermissionHelper.requestCameraPermission(getActivity(), (o, arg) -> {
            onFaceDetectRequested(o, arg);
        }, null);
    }

    private final ActivityResultLauncher tuningLocationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onAttendanceLocationResult(result));

    public void openTuningLocation(AMapLocation aMapLocation) {
        Intent intent = TuningLocationActivity.createIntent(getActivity(), aMapLocation);
        tuningLocationLauncher.launch(intent);
    }

    /**
     * Unlike onLocationSelected, no coordinate conversion is applied here. The page's setPoiList
     * receives a JSON array with exactly one object holding name, address, longitude and latitude.
     */
    private void onAttendanceLocationResult(ActivityResult result) {
        LocationMeta aMapLocation = null;
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            aMapLocation = (LocationMeta) result.getData().getSerializableExtra("selected_location");
        }
        if (aMapLocation != null) {
            AppLogger.debug(TAG, "【考勤定位】位置信息：-> " + aMapLocation.getLocationTitle() + " ,"
                    + aMapLocation.getLocationContent() + " ,经度：" + aMapLocation.getLongitude() + "，纬度：" + aMapLocation.getLatitude() + ", 图片："
                    + aMapLocation.getPrewviewImgFileName());
            List<Map<String, Object>> poiList = new ArrayList<>();
            Map<String, Object> poi = new HashMap<>();
            poi.put("name", aMapLocation.getLocationTitle());
            poi.put("address", aMapLocation.getLocationContent());
            poi.put("longitude", aMapLocation.getLongitude());
            poi.put("latitude", aMapLocation.getLatitude());
            poiList.add(poi);
            webViewHelper.jsBridge.callJs("setPoiList", JSON.toJSONString(poiList), null);
        } else {
            AppLogger.error(TAG, "【考勤定位】未获取定位信息");
        }
    }



    /**
     * Final and assigned in each constructor instead of at declaration. Both constructors register
     * the same handler.
     */
    private final ActivityResultLauncher pickLocationLauncher;

    public IndexFragment(){
        super();
        pickLocationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onLocationSelected(result));
    }

    /**
     * Stores url3 so provideUrl can load it instead of the portal page.
     */
    public IndexFragment(String url3){
        super();
        this.url3 = url3;
        pickLocationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onLocationSelected(result));
    }

    @Override
    protected String provideUrl() {
        // A url3 passed to the constructor is loaded unless StringUtils.isEmpty rejects it. Otherwise the portal
        // page URL with StorageUtils.cacheBustParam() appended is used. The no-argument
        // constructor leaves url3 null.
        if(!StringUtils.isEmpty(url3)){
            return url3;
        }
        return AppConfig.portalPageUrl + StorageUtils.cacheBustParam();
    }

    @Override
    protected String provideTag(){
        return TAG;
    }
}
