/*
 * Runs an outdoor sign-in screen that locates the user with the Baidu locator once location
 * permission is granted, marks the spot on a Baidu map and shows its place name. The user picks an
 * outing type and, for the trip type, a trip application loaded from the server, then writes a
 * remark and adds photos. Submitting checks these fields in order, asks for camera permission and
 * opens face verification; an accepted result starts the photo upload through UploadPicsViewKt.
 * The public submitSignRecord then posts the form with the attachments. The form state lives in
 * outTypeCode, tripApplyId and selectedPoi, and both map paths and both pickers read and write
 * those fields.
 */
package com.lanbevex.module_sign.activity.sign.out;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;

import listener.OnPickerSelectListener;
import picker.PickerView;

import com.amap.api.services.core.PoiItem;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.compose.network.OaApi;
import com.lanbevex.compose.network.ResultCallback;
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity;
import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.renvovan.rbchat.logic.chat_root.sendlocation.TuningLocationBDActivity;

import app.location.BaiduLocator;
import app.location2.LocationMapUtils;
import app.permission.PermissionHelper;
import pickerbuilder.PickerBuilder;

import common.AppContextHolder;
import toast.ToastUtils;
import appinfo.AppInfo;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

import okhttp3.Request;

public class OutSignBdActivity extends ActivityRoot {

    private static final String TAG = "OutSignBdActivity";
    private MapView mapView;
    private BaiduLocator locationHelper;
    private BaiduMap baiduMap;
    private Overlay locationMarker;
    private float zoomLevel = 17;
    private FrameLayout outTypeLayout, tripApplyLayout;
    private PickerView outTypePicker, tripApplyPicker;
    private TextView positionText, selectLocationText, outTypeText, tripApplyText, confirmText;
    private EditText remarkEdit;
    private ComposeView uploadPicsView;
    /**
     * Holds the outing type as the picker index plus one, so it is "1" to "4". It stays null until
     * the user picks a type, and submitSignRecordClick refuses to go on while it is null.
     */
    private String outTypeCode;
    /**
     * Holds the id of the picked trip application. Choosing another outing type later does not
     * clear it, but submitSignRecord sends it only when outTypeCode is "4".
     */
    private String tripApplyId;
    /**
     * Set from the latest Baidu fix in refreshLocation or from the place picker's result. The
     * photo branch of onActivityResult reads it for the title and snippet text.
     */
    private PoiItem selectedPoi;

    /**
     * Pulls the locator's latest fix and moves the map and marker there. It returns early when
     * there is no fix yet or when onDestroy has already nulled mapView, so a late callback cannot
     * reach a destroyed map.
     */
    private void refreshLocation() {
        BDLocation mCurrentLocation = locationHelper.getLocation();
        if (mCurrentLocation == null || mapView == null) {
            return;
        }
        // 通用百度到高德
        selectedPoi = LocationMapUtils.fromBaiduLocation(mCurrentLocation);
        moveMapTo(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        placeMarker(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        // The title shown here is also the sign address later: submitSignRecord reads this
        // TextView, not selectedPoi.
        positionText.setText(selectedPoi.getTitle());
    }


    /**
     * A null response becomes an empty list, so a trip picker is still built and opening it shows
     * no options. Until this callback arrives, tripApplyPicker is null and showTripApplyPicker
     * does nothing.
     */
    private void loadTripApplies() {
        OaApi.fetchTripApplyList(new ResultCallback<List<TripApply>>() {
            @Override
            public void onResponse(@Nullable List<TripApply> response, @Nullable Integer code, @Nullable String message) {
                buildTripApplyPicker(response == null ? new ArrayList<>() : response);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions();
    }

    private void requestPermissions() {
        // The grant callback needs locationHelper, which initViews creates, so initViews must have
        // run before permission is granted. The loading indicator shown here is hidden in
        // onLocationReceived or onLocationError.
        PermissionHelper.requestLocationPermission(this, (o, arg) ->{
            showLoading(true);
            locationHelper.startLocation();
        }, (o, arg) -> {
            List<String> permissionsDeniedForever = (List<String>) arg;
            MessageFormat.format(getResString(R.string.rb_permission_setting_content),
                    AppInfo.getAppName(OutSignBdActivity.this), permissionsDeniedForever);
        });
    }

    @Override
    protected void initViews(Bundle state) {
        titleBarResId = R.id.out_sign_activity_titleBar;
        setContentView(R.layout.out_sign_bd_activity);
        setTitle("外勤签到");

        mapView = (MapView) findViewById(R.id.out_sign_activity_map);

        // Every locator result first hides the loading indicator. A fix refreshes the map. An
        // error opens a dialog whose retry button shows loading again and restarts locating, so
        // the user can retry until a fix arrives or they cancel.
        locationHelper = new BaiduLocator(OutSignBdActivity.this, false) {
            @Override
            protected void onLocationReceived() {
                showLoading(false);
                refreshLocation();
            }

            @Override
            protected void onLocationError(String errorMessage) {
                showLoading(false);
                new AlertDialogBuilder(OutSignBdActivity.this.getThisActivity())
                        .setTitle("定位失败")
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.general_retry, (dialog, which) -> {
                            showLoading(true);
                            locationHelper.startLocation();
                        })
                        .setNegativeButton(R.string.general_cancel, null)
                        .show();
            }
        };
        // The map view gets its lifecycle calls from this activity: this create call, then
        // onResume, onPause, onSaveInstanceState and onDestroy below.
        mapView.onCreate(getThisActivity(), state);
        baiduMap = this.mapView.getMap();
        enableMyLocation();

        outTypeLayout = findViewById(R.id.fl_out_type);
        tripApplyLayout = findViewById(R.id.fl_trip_apply);
        positionText = findViewById(R.id.tv_curPosName);
        selectLocationText = findViewById(R.id.tv_select_location);
        outTypeText = findViewById(R.id.tv_out_type);
        tripApplyText = findViewById(R.id.tv_trip_apply);
        confirmText = findViewById(R.id.tv_confirm);
        remarkEdit = findViewById(R.id.et_out_sign_remark);

        uploadPicsView = findViewById(R.id.cv_upload_pics);
        // The shared photo selection is reset before the view is set up, so the emptiness check in
        // submitSignRecordClick sees only photos picked on this screen.
        UploadPicsViewKt.clearSelectedPics();
        UploadPicsViewKt.setUploadPicsViewContent(uploadPicsView, getThisActivity());
        buildOutTypePicker();
    }

    @Override
    protected void loadData() {
        loadTripApplies();
    }

    @Override
    protected void initListeners() {
        selectLocationText.setOnClickListener(this::openLocationPicker);
        confirmText.setOnClickListener(this::submitSignRecordClick);
        outTypeLayout.setOnClickListener(this::showOutTypePicker);
        tripApplyLayout.setOnClickListener(this::showTripApplyPicker);
    }

    private void buildOutTypePicker() {

        // The list order decides the code sent to the server: the code is the index plus one. For
        // example, "出差" at index 3 gives outTypeCode "4", the value that later requires and sends
        // a trip application.
        List<String> outTypes = Arrays.asList("外出采购", "外出办公", "远程办公", "出差");

        outTypePicker = new PickerBuilder(getThisActivity(), new OnPickerSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                outTypeText.setText(outTypes.get(options1));
                outTypeCode = "" + (options1 + 1);
                // Only the trip type shows the trip application row. Hiding the row for other
                // types leaves any earlier tripApplyId in place.
                if (options1 == 3) {
                    // 出差
                    tripApplyLayout.setVisibility(View.VISIBLE);
                } else {
                    tripApplyLayout.setVisibility(View.GONE);
                }
            }
        }).setTitleText("")
                .setSubmitColor(AppContextHolder.getColor(R.color.text_h1))
                .setCancelColor(AppContextHolder.getColor(R.color.text_h1))
                .setTitleBgColor(AppContextHolder.getColor(R.color.color_d1))
                .setTextColorOut(AppContextHolder.getColor(R.color.text_h3))
                .setSubmitText("选择")
                .setTextColorCenter(AppContextHolder.getColor(R.color.text_h1))
                .setContentTextSize(20)
                .build();

        outTypePicker.setPicker(outTypes);

    }

    private void buildTripApplyPicker(List<TripApply> trips) {

        // The labels are built in the same order as trips, so the picker's options1 index picks
        // both the shown reason and the matching TripApply id.
        List<String> applyReasons = new ArrayList<>();
        for (TripApply trip : trips) {
            applyReasons.add(trip.getApplyReason());
        }

        tripApplyPicker = new PickerBuilder(getThisActivity(), new OnPickerSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Guards the empty case from loadTripApplies: with no trips, confirming the picker
                // leaves the text and tripApplyId unchanged.
                if (!applyReasons.isEmpty()) {
                    tripApplyText.setText(applyReasons.get(options1));
                    tripApplyId = trips.get(options1).getId();
                }
            }
        }).setTitleText("")
                .setSubmitColor(AppContextHolder.getColor(R.color.text_h1))
                .setCancelColor(AppContextHolder.getColor(R.color.text_h1))
                .setTitleBgColor(AppContextHolder.getColor(R.color.color_d1))
                .setTextColorOut(AppContextHolder.getColor(R.color.text_h3))
                .setSubmitText("选择")
                .setTextColorCenter(AppContextHolder.getColor(R.color.text_h1))
                .setContentTextSize(20)
                .build();

        tripApplyPicker.setPicker(applyReasons);
    }


    private void openLocationPicker(View it) {
        // Request code 1013 is the one onActivityResult checks to read the chosen PoiItem from the
        // "searchInfo" extra.
        getThisActivity().startActivityForResult(TuningLocationBDActivity.createIntent(getThisActivity()), 1013);
    }



    /**
     * The parameters match an Observer callback, so this can be passed as the camera-permission
     * grant handler. The face check result comes back under request code 8888.
     */
    private void openFaceVerify(Observable observable, Object arg){
        getThisActivity().startActivityForResult(FaceDetectExpActivity.newIntent(getThisActivity(), ""), 8888);
    }



    /**
     * Checks run in a fixed order: outing type, then trip application (only for type "4"), then a
     * remark that is not blank after trimming, then at least one photo. The first failure shows a
     * warning toast and stops. Face verification starts only after all four pass and camera
     * permission is granted; a denial has no handler.
     */
    private void submitSignRecordClick(View v) {
        String remark = remarkEdit.getText().toString();

        if (outTypeCode == null) {
            WidgetUtils.showToast(getThisActivity(), "请选择签到类型！", WidgetUtils.ToastType.WARN);
            return;
        }

        if ("4".equals(outTypeCode) && tripApplyId == null) {
            WidgetUtils.showToast(getThisActivity(), "请选择出差申请单！", WidgetUtils.ToastType.WARN);
            return;
        }

        if (StringUtils.isTrimEmpty(remark)) {
            WidgetUtils.showToast(getThisActivity(), "请填写签到说明！", WidgetUtils.ToastType.WARN);
            return;
        }

        if (UploadPicsViewKt.isSelectedPicsEmpty()) {
            WidgetUtils.showToast(getThisActivity(), "请拍摄打卡照片！", WidgetUtils.ToastType.WARN);
            return;
        }

        // 提交人脸认证
        PermissionHelper.requestCameraPermission(getThisActivity(), this::openFaceVerify,null);

    }

    private void showOutTypePicker(View v) {
        outTypePicker.show();
    }

    /**
     * The trip picker exists only after loadTripApplies has answered.
     */
    private void showTripApplyPicker(View v) {
        if (tripApplyPicker != null) {
            tripApplyPicker.show();
        }
    }


    /**
     * Makes two animated updates: the first centers the map on the point and the second sets the
     * zoom level to 18.
     */
    private void moveMapTo(double latitude, double longitude) {
        if (baiduMap == null) {
            return;
        }
        LatLng targetLocation = new LatLng(latitude, longitude);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(targetLocation);
        baiduMap.animateMapStatus(mapStatusUpdate);
        // Adjust zoom level
        MapStatusUpdate zoomUpdate = MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().zoom(18).build());

        baiduMap.animateMapStatus(zoomUpdate);
    }

    /**
     * Removes the previous marker first, so the map shows at most one location marker at a time.
     */
    private void placeMarker(double latitude, double longitude) {
        if (locationMarker != null) {
            locationMarker.remove();
        }
        LatLng point = new LatLng(latitude, longitude);
        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromResource(R.drawable.chatting_location_current_flag_icon);
        MarkerOptions options = new MarkerOptions().position(point).icon(icon);
        locationMarker = baiduMap.addOverlay(options);
    }

    private void enableMyLocation() {
        baiduMap.setMyLocationEnabled(true);
        baiduMap.getUiSettings().setZoomGesturesEnabled(true);
    }

    /**
     * The sign time comes from the device clock in the default locale and time zone, in the
     * "yyyy-MM-dd HH:mm:ss" pattern. The address is the text currently shown in positionText.
     */
    public void submitSignRecord(List<?> attachments) {
        showLoading(true);

        String effectiveSignAddress = positionText.getText().toString();
        String remark = remarkEdit.getText().toString();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String signTime = sdf.format(new Date());

        Map<String, Object> param = new HashMap<>();
        param.put("signAddress", effectiveSignAddress);
        param.put("outsideItem", outTypeCode);
        // This is null unless a trip application was picked for "出差"; HashMap accepts null values.
        param.put("tripapply", "4".equals(outTypeCode) ? tripApplyId : null);
        param.put("signTime", signTime);
        param.put("signDesc", remark);
        param.put("attachment", attachments);

        OaApi.submitOutsideApply(param, new ResultCallback<Object>() {
            @Override
            public void onError(@NonNull Request request, @NonNull Exception e) {
                // A network failure only hides the loading indicator; the screen stays open so the
                // user can resubmit.
                super.onError(request, e);
                showLoading(false);
            }

            @Override
            public void onResponse(@Nullable Object response, @Nullable Integer code, @Nullable String message) {
                // Only code 200 counts as success: it opens the result screen and closes this one.
                // Any other code, including null, shows the server message as a toast. Loading is
                // hidden in both cases.
                if (code != null && code == 200) {
                    startActivity(SignResultActivity.newIntent(getThisActivity()));
                    getThisActivity().finish();
                } else {
                    ToastUtils.show(message);
                }
                showLoading(false);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent it) {
        super.onActivityResult(requestCode, resultCode, it);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (it != null && 1013 == requestCode) {
            try {
                // The field is overwritten even when the extra is missing. In that case
                // selectedPoi becomes null, the map stays where it was, and the photo branch below
                // will warn until a place is set again. Any exception while reading is only
                // logged.
                selectedPoi = (PoiItem) it.getParcelableExtra("searchInfo");
                if (selectedPoi != null) {
                    moveMapTo(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude());
                    placeMarker(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude());
                    positionText.setText(selectedPoi.getTitle());
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        } else if (requestCode == 8888) {
            if (it != null) {
                String verifyResult = it.getStringExtra("verify_result");
                // Only the exact "accepted" result starts the photo upload. Any other value, or a
                // missing extra, leaves the form as it is without a message.
                if ("accepted".equals(verifyResult)) {
                    UploadPicsViewKt.uploadPicsToServer(getThisActivity());
                }
            }
        } else if (requestCode == 7777) {
            // A captured photo is tagged with the selected place, so without one the photo is not
            // added.
            if (selectedPoi == null) {
                WidgetUtils.showToast(getThisActivity(), "请选择具体位置！", WidgetUtils.ToastType.WARN);
                return;
            }

            // The second text falls back to the title when the POI has no snippet; if the snippet
            // is present, both texts differ.
            String poiSnippet = selectedPoi.getSnippet() != null ? selectedPoi.getSnippet() : selectedPoi.getTitle();
            UploadPicsViewKt.addCapturedPhoto(getThisActivity(), new String[]{
                    selectedPoi.getTitle(),
                    poiSnippet,

            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mapView.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates before the map is torn down. Nulling mapView afterwards makes
        // refreshLocation ignore any fix that arrives later.
        locationHelper.stopLocation();
        locationHelper.onInit();
        baiduMap.setMyLocationEnabled(false);

        mapView.onDestroy();
        mapView = null;
    }
}
