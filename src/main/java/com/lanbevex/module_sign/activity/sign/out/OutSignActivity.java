/*
 * Screen for recording an outside-work sign-in: it shows the user's position on a map, lets them
 * pick a sign-in type, a trip application, a remark and photos, then submits it. Position comes
 * from one of two paths chosen by LocationPoiMapper.getPoiCount(): an AmapLocator when it returns
 * 1, or a timer polling LocationHelper when it returns 3, and a location picked on another screen
 * can override either. Confirming validates the form, asks for camera permission and launches face
 * verification. Results return through onActivityResult, where an accepted verification hands the
 * photos to UploadPicsViewKt for upload; submitSign posts the collected fields.
 */
package com.lanbevex.module_sign.activity.sign.out;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.compose.network.OaApi;
import com.lanbevex.compose.network.ResultCallback;
import com.lanbevex.compose.utils.LocationHelper;
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity;
import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.renvovan.rbchat.logic.chat_root.sendlocation.TuningLocationActivity;
import com.renvovan.rbchat.logic.chat_root.sendlocation.TuningLocationTdtActivity;

import app.location.AmapLocator;
import app.location2.LocationMapUtils;
import app.location2.LocationPoiMapper;
import app.permission.PermissionHelper;
import app.request.RequestBuilder;

import listener.OnPickerSelectListener;
import picker.PickerView;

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
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

public class OutSignActivity extends ActivityRoot {

    private static final String TAG = "OutSignActivity";

    private MapView mapView;
    private AMap aMap;
    /**
     * Set from the AmapLocator fix or from a picked location; the timer path never sets it, so it
     * stays null there until the user picks a place.
     */
    private PoiItem selectedPoi;
    private Marker locationMarker;

    /**
     * Only created when getPoiCount() returns 1, so every use is behind the same check.
     */
    private AmapLocator locationTracker;

    private TextView selectLocationText;
    private TextView confirmText;

    private TextView addressText;

    private FrameLayout outTypeLayout;
    private TextView outTypeText;

    private PickerView outTypePicker;

    /**
     * Holds "1" to "4", the picker index plus one; null until the user chooses a type, which
     * blocks confirmation.
     */
    private String outType;
    /**
     * Zoom level reused for every camera move.
     */
    private float mapZoom = 17;
    private FrameLayout tripApplyLayout;
    private TextView tripApplyText;
    private PickerView tripApplyPicker;

    /**
     * Id of the chosen trip application; only required and only submitted when outType is "4".
     */
    private String tripApply;
    /**
     * Written by each timer poll, even when the poll returns null, and passed to the picker screen
     * on the timer path.
     */
    private Location lastLocation = null;

    private ComposeView uploadPicsView;

    /**
     * Created once per activity and cancelled both when a location is picked and in onDestroy, so
     * polling never outlives the screen.
     */
    private final Timer locationTimer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Location starts only after permission is granted, so the map stays empty until then.
        requestPermissions();
    }

    private void updateCurrentLocation() {
        // Called from the locator callback, so a fix is already available here.
        AMapLocation currentLocation = locationTracker.getLocation();

        // Converts the fix into a PoiItem, whose title becomes the shown and submitted address.
        selectedPoi = LocationMapUtils.fromAmapLocation(currentLocation);

        moveCamera(currentLocation.getLatitude(), currentLocation.getLongitude());
        updateMarker(currentLocation.getLatitude(), currentLocation.getLongitude());
        addressText.setText(selectedPoi.getTitle());
    }

    private void loadTripApplies() {
        OaApi.fetchTripApplyList(new ResultCallback<List<TripApply>>() {
            @Override
            public void onResponse(@Nullable List<TripApply> data, @Nullable Integer errorCode, @Nullable String errorMessage) {
                // A null list, for example on failure, becomes empty so the picker is still built
                // and the trip field stays clickable.
                showTripApplyPicker(data == null ? new ArrayList<>() : data);
            }
        });
    }

    private void requestPermissions() {
        PermissionHelper.requestLocationPermission(this,
                (observable, o) -> {
                    // Same getPoiCount() split as in initViews: value 3 polls on a timer,
                    // otherwise the AmapLocator created there is started with a loading indicator.
                    if (LocationPoiMapper.getPoiCount() == 3) {
                        startLocationTimer();
                    } else {
                        showLoading(true);
                        locationTracker.startLocation();
                    }
                },
                (observable, o) -> {
                    MessageFormat.format(getResString(R.string.rb_permission_setting_content),
                            AppInfo.getAppName(this), (List) o);
                }
        );
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        titleBarResId = R.id.out_sign_activity_titleBar;
        setContentView(R.layout.out_sign_activity);
        setTitle("外勤签到");

        mapView = findViewById(R.id.out_sign_activity_map);
        // The anonymous locator routes failures to a retry dialog and fixes to
        // updateCurrentLocation; both hide the loading indicator first.
        if (LocationPoiMapper.getPoiCount() == 1) {
            locationTracker = new AmapLocator(this, false) {
                @Override
                protected void onLocationError(String errMsg) {
                    OutSignActivity.this.showLoading(false);
                    new AlertDialogs.AlertDialogBuilder(OutSignActivity.this.self())
                            .setTitle("定位失败")
                            .setMessage(errMsg)
                            .setPositiveButton(R.string.general_retry, (dialog, which) -> {
                                OutSignActivity.this.showLoading(true);
                                // Retry restarts the same locator, so the dialog may reappear on
                                // each failure.
                                OutSignActivity.this.locationTracker.startLocation();
                            })
                            .setNegativeButton(R.string.general_cancel, null)
                            .show();
                }

                @Override
                protected void onLocationReceived() {
                    OutSignActivity.this.showLoading(false);
                    OutSignActivity.this.updateCurrentLocation();
                }
            };
        }
        // MapView needs onCreate before getMap, and the other lifecycle overrides below forward to
        // it for the same reason.
        mapView.onCreate(savedInstanceState);

        aMap = mapView.getMap();
        setupMap();

        outTypeLayout = findViewById(R.id.fl_out_type);
        tripApplyLayout = findViewById(R.id.fl_trip_apply);

        addressText = findViewById(R.id.tv_curPosName);
        selectLocationText = findViewById(R.id.tv_select_location);
        outTypeText = findViewById(R.id.tv_out_type);
        tripApplyText = findViewById(R.id.tv_trip_apply);
        confirmText = findViewById(R.id.tv_confirm);
        remarkEdit = findViewById(R.id.et_out_sign_remark);
        uploadPicsView = findViewById(R.id.cv_upload_pics);
        // Clears any earlier selection before the Compose content is attached, so each visit
        // starts with no photos.
        UploadPicsViewKt.clearSelectedPics();
        UploadPicsViewKt.setUploadPicsViewContent(uploadPicsView, self());
        showOutTypePicker();
    }

    @Override
    protected void initListeners() {
        selectLocationText.setOnClickListener(this::onSelectLocationClick);
        confirmText.setOnClickListener(this::onConfirmClick);
        outTypeLayout.setOnClickListener(this::onOutTypeClick);
        tripApplyLayout.setOnClickListener(this::onTripApplyClick);
    }

    @Override
    protected void initData() {
        // Trip applications load at startup so the picker exists before the user can need it.
        loadTripApplies();
    }

    private void setupMap() {
        //不任何手势
        aMap.getUiSettings().setAllGesturesEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(true); // 设置默认定位按钮是否显示，非必需设置。
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.setMyLocationEnabled(false);
        // Runs after all gestures are disabled, so tilt alone ends up enabled; the map otherwise
        // moves only through moveCamera.
        aMap.getUiSettings().setTiltGesturesEnabled(true);
    }

    /**
     * 当前位置显示在地图中心
     */
    private void startLocationTimer() {
        // Delay 0 and period 3000 give a poll at once and then every 3 seconds until the timer is
        // cancelled.
        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Location location = LocationHelper.instance.getLastLocation();
                // The timer's thread only polls; the field and the map are changed on the UI thread.
                runOnUiThread(() -> {
                    lastLocation = location;
                    if (location == null) return;
                    // toLatLng takes longitude first, the reverse of moveCamera and updateMarker.
                    LatLng locationLatlng = LocationHelper.instance.toLatLng(location.getLongitude(), location.getLatitude());
                    if (locationLatlng == null) return;
                    moveCamera(locationLatlng.latitude, locationLatlng.longitude);
                    updateMarker(locationLatlng.latitude, locationLatlng.longitude);
                });
            }
        }, 0, 3000);
    }

    /**
     * Takes a raw list; each item must be a TripApply, and names keeps the same order so a picker
     * index maps back to its application.
     */
    private void showTripApplyPicker(List tripApplies) {
        List names = new ArrayList();
        for (Object object : tripApplies) {
            TripApply tripApply = (TripApply) object;
            names.add(tripApply.getApplyReason());
        }
        tripApplyPicker = new RequestBuilder(self(), new OnPickerSelectListener() {
            @Override
            public void onSelect(int options1, int options2, int position, View v) {
                // With an empty list the picker has nothing to select, so the guard keeps
                // get(options1) from running.
                if (!names.isEmpty()) {
                    tripApplyText.setText((CharSequence) names.get(options1));
                    tripApply = ((TripApply) tripApplies.get(options1)).getId();
                }
            }
        }).setCharset("").setBufferSize(AppContextHolder.getColor(R.color.text_h1)).setPriority(AppContextHolder.getColor(R.color.text_h1)).setRetryCount(AppContextHolder.getColor(R.color.color_d1)).setReadTimeout(AppContextHolder.getColor(R.color.text_h3)).setUserAgent("选择").setPoolSize(AppContextHolder.getColor(R.color.text_h1)).setTimeout(20).build();
        tripApplyPicker.setPicker(names);
    }

    private void onSelectLocationClick(View view) {
        // On the timer path the last polled fix seeds the picker; either screen reports back under
        // request code 1013.
        if (LocationPoiMapper.getPoiCount() == 3) {
            self().startActivityForResult(
                    TuningLocationTdtActivity.createIntent(
                            self(),
                            lastLocation,
                            TAG),
                    1013);
        } else {
            self().startActivityForResult(TuningLocationActivity.createIntentFrom(self(), TAG), 1013);
        }

    }

    /**
     * Signature fits the permission callback; the verification result returns as request code
     * 8888.
     */
    private void startFaceVerify(Observable observable, Object o) {
        self().startActivityForResult(FaceDetectExpActivity.newIntent(self(), ""), 8888);
    }

    private void onConfirmClick(View view) {
        String remark = remarkEdit.getText().toString();
        // Checks run in order type, trip application for type "4", remark, photos; the first
        // failure shows a warning and stops.
        if (outType == null) {
            WidgetUtils.showToast(self(), "请选择签到类型！", WidgetUtils.ToastType.WARN);
            return;
        }
        if ("4".equals(outType) && tripApply == null) {
            WidgetUtils.showToast(self(), "请选择出差申请单！", WidgetUtils.ToastType.WARN);
            return;
        }
        if (StringUtils.isTrimEmpty(remark)) {
            WidgetUtils.showToast(self(), "请填写签到说明！", WidgetUtils.ToastType.WARN);
            return;
        }
        if (UploadPicsViewKt.isSelectedPicsEmpty()) {
            WidgetUtils.showToast(self(), "请拍摄打卡照片！", WidgetUtils.ToastType.WARN);
            return;
        }
        // No denial callback is given, so a refused permission just leaves the form as it was.
        PermissionHelper.requestCameraPermission(self(), this::startFaceVerify, null);
    }

    private void onOutTypeClick(View view) {
        outTypePicker.show();
    }

    private void onTripApplyClick(View view) {
        if (tripApplyPicker != null) {
            tripApplyPicker.show();
        }
    }

    private void moveCamera(double latitude, double longitude) {
        if (aMap == null) return;
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(latitude, longitude),
                mapZoom
        ));
    }

    // 添加/更新标记
    private void updateMarker(double latitude, double longitude) {
        // The first call creates the marker with the current-location icon, anchored slightly
        // below its center; later calls only move it.
        if (locationMarker == null) {
            locationMarker = aMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .anchor(0.5f, 0.6f)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                            getResources(),
                            R.drawable.chatting_location_current_flag_icon
                    )))
                    .draggable(true)
            );
        }
        locationMarker.setPosition(new LatLng(latitude, longitude));
    }

    /**
     * Sends the visible address text, type, trip application (type "4" only), local time as
     * yyyy-MM-dd HH:mm:ss, remark and the given attachment list.
     */
    public void submitSign(List attachmentList) {
        showLoading(true);
        String signAddr = addressText.getText().toString();
        String remark = remarkEdit.getText().toString();
        String signTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // 组装提交参数
        Map<String, Object> params = new HashMap<>();
        params.put("signAddress", signAddr);
        params.put("outsideItem", outType);
        params.put("tripapply", "4".equals(outType) ? tripApply : null);
        params.put("signTime", signTime);
        params.put("signDesc", remark);
        params.put("attachment", attachmentList);
        // 提交外勤签到
        OaApi.submitOutsideApply(params, new ResultCallback<Object>() {
            @Override
            public void onError(@NonNull Request request, @NonNull Exception e) {
                super.onError(request, e);
                showLoading(false);
            }

            @Override
            public void onResponse(@Nullable Object response, @Nullable Integer code, @Nullable String message) {
                // Only code 200 opens the result screen and closes this one; any other code shows
                // the server message and leaves the form filled in.
                if (code != null && code == 200) {
                    startActivity(SignResultActivity.newIntent(self()));
                    self().finish();
                } else {
                    ToastUtils.show(message);
                }
                showLoading(false);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result is ignored, whatever its request code.
        if (resultCode != RESULT_OK) return;
        if (data != null && 1013 == requestCode) {
            try {
                selectedPoi = data.getParcelableExtra("searchInfo");
                if (selectedPoi == null) return;
                // Cancels polling so the next tick does not move the map away from the picked
                // place.
                locationTimer.cancel();
                moveCamera(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude());
                updateMarker(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude());
                addressText.setText(selectedPoi.getTitle());
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        } else if (requestCode == 7777) {
            // On the timer path selectedPoi is null until a place is picked, so photos are refused
            // with this warning.
            if (selectedPoi == null) {
                WidgetUtils.showToast(self(), "请选择具体位置！", WidgetUtils.ToastType.WARN);
                return;
            }
            // Province, city, district and snippet are joined without separators; the title and
            // this address are passed with the captured photo.
            String address = selectedPoi.getProvinceName() + selectedPoi.getCityName() + selectedPoi.getAdName() + selectedPoi.getSnippet();
            UploadPicsViewKt.addCapturedPhoto(self(), new String[]{selectedPoi.getTitle(), address});
        } else if (requestCode == 8888 && data != null) {
            String result = data.getStringExtra("verify_result");
            // Only the result "accepted" starts the upload; any other value leaves the photos in
            // place.
            if ("accepted".equals(result)) {
                UploadPicsViewKt.uploadPicsToServer(self());
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Mirrors initViews: the locator exists only when getPoiCount() returns 1.
        if (LocationPoiMapper.getPoiCount() == 1) {
            locationTracker.stopLocation();
            locationTracker.destroy();
        }
        locationTimer.cancel();
    }

    private EditText remarkEdit;

    private void showOutTypePicker() {
        String[] resonArray = new String[]{"外出采购", "外出办公", "远程办公", "出差"};
        List options = Arrays.asList(resonArray);

        outTypePicker = new RequestBuilder(self(), new OnPickerSelectListener() {
            @Override
            public void onSelect(int options1, int options2, int position, View v) {
                outTypeText.setText((CharSequence) options.get(options1));
                // Index 3 ("出差") gives type "4", which shows the trip application row; any other
                // choice hides it again.
                outType = (options1 + 1) + "";
                if (options1 == 3) {
                    tripApplyLayout.setVisibility(View.VISIBLE);
                } else {
                    tripApplyLayout.setVisibility(View.GONE);
                }
            }
        }).setCharset("").setBufferSize(AppContextHolder.getColor(R.color.text_h1)).setPriority(AppContextHolder.getColor(R.color.text_h1)).setRetryCount(AppContextHolder.getColor(R.color.color_d1)).setReadTimeout(AppContextHolder.getColor(R.color.text_h3)).setUserAgent("选择").setPoolSize(AppContextHolder.getColor(R.color.text_h1)).setTimeout(20).build();
        outTypePicker.setPicker(options);
    }

}
