/*
 * Drives an out-of-office sign-in screen: it loads a bundled map page into a WebView, fetches a
 * sign-type list and three kinds of related application lists into pickers, and tracks the device
 * location, reverse-geocoding it into a PoiItem whose title becomes the shown address. The user
 * can replace that place through a location-tuning screen (request 1013), which also clears photos
 * taken for the old place. On submit, the form is checked, camera permission is requested and face
 * verification is launched (request 8888); an accepted result starts the picture upload through
 * UploadPicsViewKt. doSign takes the uploaded picture paths, posts the sign record and opens the
 * result screen when the server answers with code 200. State is shared through fields: outType and
 * the three application ids feed getSelectedApplyId, while selectedPoi, usePoiLocation and
 * geocoding decide whether location updates may overwrite the address.
 */
package com.lanbevex.module_sign.activity.sign.out;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;

import appinfo.AppInfo;

import com.renvovan.rbchat.MyApplication;
import com.amap.api.services.core.PoiItem;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.compose.network.OaApi;
import com.lanbevex.compose.network.ResultCallback;
import com.lanbevex.compose.network.ResultCallbackNew;
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity;
import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.google.gson.internal.LinkedTreeMap;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.logic.chat_root.sendlocation.TuningLocationTdtActivity;
import com.renvovan.rbchat.MyApplication;

import common.AppContextHolder;
import toast.ToastUtils;

import app.location2.LocationPoiMapper;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;

import com.lanbevex.compose.utils.LocationHelper;
import api.TdtApi;

import lombok.SneakyThrows;

import okhttp3.Request;

import app.permission.PermissionHelper;

import picker.PickerView;

import pickerbuilder.PickerBuilder;

import listener.OnPickerSelectListener;

import app.chat.ui.WebViewHelper;

public class OutSignTdtActivity extends ActivityRoot{

    protected ProgressBar progressBar;
    protected WebView webView;
    private FrameLayout outTypeContainer;
    private FrameLayout tripApplyContainer;
    private FrameLayout onsiteApplyContainer;
    private FrameLayout outListContainer;
    private TextView addressView;
    private TextView selectLocationView;
    private TextView outTypeView;
    private TextView tripApplyView;
    private TextView onsiteApplyView;
    private TextView outListView;
    private TextView confirmView;
    private EditText remarkEdit;
    /**
     * Code of the chosen sign type. It stays null until a non-empty type list arrives or the user
     * picks an entry, and submitSign stops while it is null. The codes "4", "5" and "2" each
     * require their own application id.
     */
    private String outType;
    /**
     * Ids of the chosen related applications. Each stays null until its picker is used, and only
     * the one matching outType is sent, through getSelectedApplyId.
     */
    private String tripApplyId;
    private String onsiteApplyId;
    private String outListId;
    private PickerView outTypePicker;
    private PickerView tripApplyPicker;
    private PickerView onsiteApplyPicker;
    private PickerView outListPicker;
    private WebViewHelper mapHelper;
    private ComposeView uploadPicsView;

    /**
     * Place used for the sign. It is set either from reverse geocoding of the device location or
     * from the tuning screen, and the 7777 result branch refuses to continue while it is null.
     */
    private PoiItem selectedPoi;
    private boolean firstResume = true;
    private Location currentLocation = null;
    /**
     * Becomes true on the first uploadLocation call; from then on every location update is also
     * pushed to the map page.
     */
    private boolean locationSent = false; // 标记是否已开始发送定位
    /**
     * Once true, location updates no longer trigger geocoding and delayed resumes stop restarting
     * location. It also switches the address format built in the 7777 branch.
     */
    private boolean usePoiLocation = false; // 标记是否使用了调整的定位
    /**
     * Set true when a reverse-geocode request starts and left true after its response, so a single
     * answer fixes the address until stopLocation or a retry resets it. An error resets it so that
     * a later fix can try again.
     */
    private boolean geocoding = false; // 标记正在进行或已完成逆地理编码
    /**
     * Throttles reverse geocoding to at most one request per 2000 ms.
     */
    private long lastGeocodeTime = 0;  // 上次发起转换的时间
    private static final String TAG = "OutSignTdtActivity";
    /**
     * Set only by an accepted face verification; while true, later resumes stop restarting
     * location.
     */
    private boolean faceVerified = false;

    public static Intent newIntent(Context context) {
        return new Intent(context, OutSignTdtActivity.class);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        titleBarResId = R.id.out_sign_activity_titleBar;
        setContentView(R.layout.out_sign_tdt_activity);
        setTitle("外勤签到");
        webView = findViewById(R.id.out_sign_webview);
        progressBar = findViewById(R.id.out_sign_activity_progressbar);
        // Its jsBridge is used later to move the map to a "longitude,latitude" string.
        mapHelper = new WebViewHelper(this, webView, TAG, null, progressBar);
        //初始化视图
        outTypeContainer = findViewById(R.id.fl_out_type);
        tripApplyContainer = findViewById(R.id.fl_trip_apply);
        addressView = findViewById(R.id.tv_curPosName);
        selectLocationView = findViewById(R.id.tv_select_location);
        outTypeView = findViewById(R.id.tv_out_type);
        tripApplyView = findViewById(R.id.tv_trip_apply);
        confirmView = findViewById(R.id.tv_confirm);
        remarkEdit = findViewById(R.id.et_out_sign_remark);
        onsiteApplyContainer = findViewById(R.id.fl_onsite_apply);
        onsiteApplyView = findViewById(R.id.tv_onsite_apply);
        outListContainer = findViewById(R.id.fl_out_list);
        outListView = findViewById(R.id.tv_out_list);

        uploadPicsView = findViewById(R.id.cv_upload_pics);

        // Clears earlier picture selections before binding the Compose upload view, so each
        // opening starts without photos; submitSign and the tuning result both read this
        // selection.
        UploadPicsViewKt.clearSelectedPics();
        UploadPicsViewKt.setUploadPicsViewContent(uploadPicsView,self());
    }

    /**
     * 初始化事件
     */
    @Override
    protected void initListeners() {
        // The dismiss* handlers show their picker. They do nothing while that picker is still null
        // because its list has not loaded yet.
        selectLocationView.setOnClickListener(this::openTuningLocation);
        confirmView.setOnClickListener(this::submitSign);
        outTypeContainer.setOnClickListener(this::dismissOutTypePicker);
        tripApplyContainer.setOnClickListener(this::dismissTripApplyPicker);
        onsiteApplyContainer.setOnClickListener(this::dismissOnsiteApplyPicker);
        outListContainer.setOnClickListener(this::dismissOutListPicker);

    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {

        // 加载天地图
        webView.loadUrl("file:///android_asset/tianditu_map.html");

        // The four requests run independently, and each callback builds its picker when it
        // returns, in any order.
        loadOutTypes();
        loadOutLists();
        loadTripApplies();
        loadOnsiteApplies();
    }

    /**
     * 加载外勤类型
     */
    private void loadOutTypes() {
        OaApi.fetchClockingSelector(new ResultCallback<OutTypeObj>() {
            @Override
            public void onResponse(@Nullable OutTypeObj data, @Nullable Integer code, @Nullable String msg) {

                // A null response or list still builds an empty picker, which leaves outType unset
                // so that submit warns.
                if(data != null && data.getList()!=null){
                    // 过滤外勤类型
                    List<OutTypeObj.ListItem> list = filterOutTypes(data.getList());
                    showOutTypePicker(list);
                }else{
                    showOutTypePicker(new ArrayList<>());
                }
            }
        });
    }

    /**
     * 加载出差申请
     */
    private void loadTripApplies() {
        OaApi.fetchTripApplyList(new ResultCallback<List<TripApply>>() {
            @Override
            public void onResponse(@Nullable List<TripApply> data, @Nullable Integer code, @Nullable String msg) {
                // A null list is treated as empty, so the picker exists but selecting in it
                // changes nothing.
                showTripApplyPicker(data != null ? data : new ArrayList<>());
            }
        });
    }

    /**
     * 加载驻点申请
     */
    private void loadOnsiteApplies() {
        OaApi.fetchOnsiteApplyList(new ResultCallback<List<OnsiteApply>>() {
            @Override
            public void onResponse(@Nullable List<OnsiteApply> data, @Nullable Integer code, @Nullable String msg) {
                showOnsitePicker(data != null ? data : new ArrayList<>());
            }
        });
    }
    /**
     * 加载外出申请
     */
    private void loadOutLists() {
        OaApi.fetchOutList(new ResultCallback<List<OutListBean>>() {
            @Override
            public void onResponse(@Nullable List<OutListBean> data, @Nullable Integer code, @Nullable String msg) {
                showOutListPicker(data != null ? data : new ArrayList<>());
            }
        });
    }

    /**
     * 过滤外勤签到类型
     *  所有用户 不显示：类型 1
     *  J100 成员 不显示：类型 6
     */
    private List<OutTypeObj.ListItem> filterOutTypes(List<OutTypeObj.ListItem> outTypeObjs) {
        // Returns a new list and leaves the input untouched. For example, codes ["1","6","3"]
        // become ["6","3"] for most users and ["3"] for a J100 member.
        List<OutTypeObj.ListItem> list = new ArrayList<>();
        Boolean isJ100Member = false;
        RosterElementEntity rosterElementEntity = MyApplication.getInstance().getImManager().getLocalUserInfo();
        if (rosterElementEntity != null){
            // The cast expects the user map to hold a LinkedTreeMap under "userInfo". Without a
            // local user or userInfo, the membership flag stays false.
            LinkedTreeMap<String,Object> userInfo = (LinkedTreeMap<String,Object>)rosterElementEntity.getCurrentUser().get("userInfo");
            if (Objects.nonNull(userInfo)){
                List<String> organizeIdList = (List<String>) userInfo.get("organizeIdList");
                if (organizeIdList != null && organizeIdList.size() >0){
                    // Only the exact strings "J100" and "j100" count; an empty or missing
                    // organizeIdList leaves the flag false.
                    isJ100Member = organizeIdList.contains("J100") || organizeIdList.contains("j100");
                }
            }
        }
        for (OutTypeObj.ListItem item : outTypeObjs) {
            // 过滤类型 1
            if ("1".equals(item.getEnCode())){
                continue;
            }
            // J100 成员过滤类型 6
            if (isJ100Member && "6".equals(item.getEnCode())){
                continue;
            }
            list.add(item);
        }
        return list;
    }

    /**
     * 初始化签到类型Picker
     */
    private void showOutTypePicker(List<OutTypeObj.ListItem> list) {
        // The first entry is preselected, so a type exists without any tap. With an empty list,
        // outType keeps its previous value.
        if (!list.isEmpty()) {
            outTypeView.setText(list.get(0).getFullName());
            outType = list.get(0).getEnCode();
            updateContainerVisibility();
        }
        List<String> labels = new ArrayList<>();
        for (OutTypeObj.ListItem item : list) {
            labels.add(item.getFullName());
        }
        // The listener captures labels and list, which share the same order, so options1 indexes
        // both.
        outTypePicker = new PickerBuilder(self(), new OnPickerSelectListener() {
            @Override
            public void onSelect(int options1, int options2, int options3, View v) {
                // An empty picker may still report a selection, and indexing an empty list would
                // throw.
                if (labels.isEmpty()) return;
                outTypeView.setText(labels.get(options1));
                // 根据外勤签到类型决定是否出差单/驻点申请
                outType = list.get(options1).getEnCode();
                updateContainerVisibility();
            }
        }).setTitleText("").setSubmitColor(AppContextHolder.getColor(R.color.text_h1)).setCancelColor(AppContextHolder.getColor(R.color.text_h1)).setTitleBgColor(AppContextHolder.getColor(R.color.color_d1)).setTitleColor(AppContextHolder.getColor(R.color.text_h3)).setSubmitText("选择").setTextColorCenter(AppContextHolder.getColor(R.color.text_h1)).setContentTextSize(20).build();
        outTypePicker.setPicker(labels);
    }

    /**
     * 根据签到类型决定显示关联申请框
     */
    private void updateContainerVisibility() {
        // 出差单、驻点申请、外出申请
        tripApplyContainer.setVisibility("4".equals(outType) ? View.VISIBLE : View.GONE);
        onsiteApplyContainer.setVisibility("5".equals(outType) ? View.VISIBLE : View.GONE);
        outListContainer.setVisibility("2".equals(outType) ? View.VISIBLE : View.GONE);
    }

    /**
     * 初始化外出申请
     */
    private void showOutListPicker(List<OutListBean> list) {
        // Rebuilt each time the list loads; labels come from applyReason, and picking an entry
        // stores its id for type "2".
        List<String> labels = new ArrayList<>();
        for (OutListBean item : list) {
            labels.add(item.getApplyReason());
        }
        outListPicker = new PickerBuilder(self(), new OnPickerSelectListener() {
            @Override
            public void onSelect(int options1, int options2, int options3, View v) {
                if (!labels.isEmpty()) {
                    outListView.setText(labels.get(options1));
                    outListId = list.get(options1).getId();
                }
            }
        }).setTitleText("").setSubmitColor(AppContextHolder.getColor(R.color.text_h1)).setCancelColor(AppContextHolder.getColor(R.color.text_h1)).setTitleBgColor(AppContextHolder.getColor(R.color.color_d1)).setTitleColor(AppContextHolder.getColor(R.color.text_h3)).setSubmitText("选择").setTextColorCenter(AppContextHolder.getColor(R.color.text_h1)).setContentTextSize(20).build();
        outListPicker.setPicker(labels);
    }

    /**
     * 初始化出差申请Picker
     */
    private void showTripApplyPicker(List<TripApply> list) {
        // Same pattern as the out-list picker; the stored id is used when outType is "4".
        List<String> labels = new ArrayList<>();
        for (TripApply item : list) {
            labels.add(item.getApplyReason());
        }
        tripApplyPicker = new PickerBuilder(self(), new OnPickerSelectListener() {
            @Override
            public void onSelect(int options1, int options2, int options3, View v) {
                if (!labels.isEmpty()) {
                    tripApplyView.setText(labels.get(options1));
                    tripApplyId = list.get(options1).getId();
                }
            }
        }).setTitleText("").setSubmitColor(AppContextHolder.getColor(R.color.text_h1)).setCancelColor(AppContextHolder.getColor(R.color.text_h1)).setTitleBgColor(AppContextHolder.getColor(R.color.color_d1)).setTitleColor(AppContextHolder.getColor(R.color.text_h3)).setSubmitText("选择").setTextColorCenter(AppContextHolder.getColor(R.color.text_h1)).setContentTextSize(20).build();
        tripApplyPicker.setPicker(labels);
    }

    /**
     * 初始化驻点申请Picker
     */
    private void showOnsitePicker(List<OnsiteApply> list) {
        // Labels come from projectName rather than applyReason; the stored id is used when outType
        // is "5".
        List<String> labels = new ArrayList<>();
        for (OnsiteApply item : list) {
            labels.add(item.getProjectName());
        }
        onsiteApplyPicker = new PickerBuilder(self(), new OnPickerSelectListener() {
            @Override
            public void onSelect(int options1, int options2, int options3, View v) {
                if (!labels.isEmpty()) {
                    onsiteApplyView.setText(labels.get(options1));
                    onsiteApplyId = list.get(options1).getId();
                }
            }
        }).setTitleText("").setSubmitColor(AppContextHolder.getColor(R.color.text_h1)).setCancelColor(AppContextHolder.getColor(R.color.text_h1)).setTitleBgColor(AppContextHolder.getColor(R.color.color_d1)).setTitleColor(AppContextHolder.getColor(R.color.text_h3)).setSubmitText("选择").setTextColorCenter(AppContextHolder.getColor(R.color.text_h1)).setContentTextSize(20).build();
        onsiteApplyPicker.setPicker(labels);
    }

    /**
     * 打开调整位置界面
     */
    private void openTuningLocation(View view) {
        // currentLocation may still be null if no fix has arrived. The chosen place comes back in
        // onActivityResult under request code 1013.
        self().startActivityForResult(TuningLocationTdtActivity.createIntent(self(), currentLocation, "OutSignActivity"), 1013);
    }

    /**
     * 提交签到
     */
    private void submitSign(View view) {
        // The checks run in a fixed order and stop at the first failure. For example, type "4"
        // with no trip picked warns about the trip form even if the remark is also empty.
        String signDesc = remarkEdit.getText().toString();
        if (outType == null) {
            WidgetUtils.showToast(self(), "请选择签到类型！", WidgetUtils.ToastType.WARN);
            return;
        }
        if ("4".equals(outType) && tripApplyId == null) {
            WidgetUtils.showToast(self(), "请选择出差申请单！", WidgetUtils.ToastType.WARN);
            return;
        }
        if ("5".equals(outType) && onsiteApplyId == null) {
            WidgetUtils.showToast(self(), "请选择驻点申请单！", WidgetUtils.ToastType.WARN);
            return;
        }
        if ("2".equals(outType) && outListId == null) {
            WidgetUtils.showToast(self(), "请选择外出申请单！", WidgetUtils.ToastType.WARN);
            return;
        }
        if (StringUtils.isTrimEmpty(signDesc)) {
            WidgetUtils.showToast(self(), "请填写签到说明！", WidgetUtils.ToastType.WARN);
            return;
        }
        if(UploadPicsViewKt.isSelectedPicsEmpty()){
            WidgetUtils.showToast(self(), "请拍摄打卡照片！", WidgetUtils.ToastType.WARN);
            return;
        }

        // Face detection runs only after camera permission is granted; no denial handler is
        // passed.
        PermissionHelper.requestCameraPermission(self(), this::openFaceDetect,null);
    }

    private void openFaceDetect(Observable observable, Object data) {
        // The result arrives as request 8888 with a "verify_result" extra.
        self().startActivityForResult(FaceDetectExpActivity.newIntent(self(),""),8888);
    }

    /**
     * 选择签到类型
     */
    private void dismissOutTypePicker(View view) {
        if (outTypePicker != null) outTypePicker.show();
    }

    /**
     * 选择出差申请
     */
    private void dismissTripApplyPicker(View view) {
        if (tripApplyPicker != null) tripApplyPicker.show();
    }

    /**
     * 选择驻点申请
     */
    private void dismissOnsiteApplyPicker(View view) {
        if (onsiteApplyPicker != null) onsiteApplyPicker.show();
    }

    /**
     * 选择外出申请
     */
    private void dismissOutListPicker(View view) {
        if (outListPicker != null) outListPicker.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, including a cancel, leaves all state unchanged.
        if (resultCode != RESULT_OK) return;
        // 处理调整定位后的坐标
        if (data != null && 1013 == requestCode) {
            try {
                // Setting usePoiLocation before anything else keeps later location updates and
                // delayed resumes from replacing the tuned place. The coordinates are joined
                // longitude first, for example 116.4 and 39.9 become "116.4,39.9".
                selectedPoi = data.getParcelableExtra("searchInfo");
                if(selectedPoi!=null){
                    usePoiLocation = true;
                    String location = selectedPoi.getLatLonPoint().getLongitude()+","+selectedPoi.getLatLonPoint().getLatitude();
                    mapHelper.jsBridge.doTdtLocationAsync(location);
                    addressView.setText(selectedPoi.getTitle());
                    // 提示用户定位改变后，需要重新拍摄签到照片
                    if(!UploadPicsViewKt.isSelectedPicsEmpty()){
                        UploadPicsViewKt.clearSelectedPics();
                        WidgetUtils.showToast(self(), "位置调整后请重新拍摄签到照片", WidgetUtils.ToastType.WARN);
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, so fields set before the exception keep their new
                // values.
                Log.w(TAG,e);
            }

        } else if(7777==requestCode) {

            if(selectedPoi==null){
                WidgetUtils.showToast(self(), "请选择具体位置！", WidgetUtils.ToastType.WARN);
                return;
            }

            final String title =selectedPoi.getTitle();

            String addr;
            // A tuned place uses province, city and snippet, while a geocoded place uses adName. A
            // blank result falls back to the LatLonPoint text.
            if(usePoiLocation){
                addr = selectedPoi.getProvinceName() + selectedPoi.getCityName() + selectedPoi.getSnippet();
            }else{
                addr = selectedPoi.getAdName();
            }

            if (StringUtils.isTrimEmpty(addr)) {
                addr = selectedPoi.getLatLonPoint().toString();
            }

            final String address = addr;
            // 跳转到拍摄界面
            UploadPicsViewKt.addCapturedPhoto(self(), new String[] {title, address});
        }else if(8888==requestCode){
            if(data!=null){
                String result = data.getStringExtra("verify_result");
                // Any result other than "accepted", or missing data, does nothing, and the user
                // can submit again.
                if("accepted".equals(result)){
                    faceVerified = true;
                    UploadPicsViewKt.uploadSignPics(self());
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume requests location permission. onActivityResult runs before onResume, so
        // by the time onDelayedResume runs 300 ms later, a tuned place or face verification has
        // already set its flag.
        if (firstResume) {
            observeLocationPermission();
            firstResume = false;
        } else {
            AppContextHolder.postDelayed(this::onDelayedResume, 300L);
        }
    }

    private void observeLocationPermission() {
        PermissionHelper.requestLocationPermission(this, this::onPermissionGranted, this::showPermissionDeniedTip);
    }

    private void onPermissionGranted(Observable observable, Object data) {
        startLocation();
    }

    private void showPermissionDeniedTip(Observable observable, Object data) {
        List<String> deniedList = (List<String>) data;
        // The tip is built from a string resource using the app name and the denied permission
        // list.
        String tip = MessageFormat.format(getStringRes(R.string.rb_permission_setting_content), AppInfo.getAppName(this), deniedList);
    }

    private void onDelayedResume() {
        // stopLocation clears geocoding, so the restart geocodes the next fix again and refreshes
        // the address.
        if (!usePoiLocation && !faceVerified) {
            stopLocation();
            observeLocationPermission();
        }
    }

    private void startLocation() {
        // With location services off, the method shows a toast and schedules no failure check.
        if (!LocationHelper.isEnabled()) {
            WidgetUtils.showToast(self(), "网络或定位服务未开启！", WidgetUtils.ToastType.WARN);
            return;
        }
        LocationHelper.start(new LocationHelper.LocationListener() {
            @Override
            public void onLastKnownLocation(Location location) {
            }

            @Override
            public void onLocationChanged(Location location) {
                ToastUtils.showDebug("lng:"+location.getLongitude()+", lat:"+location.getLatitude()+", provider:"+location.getProvider());
                currentLocation = location;
                // Geocoding starts only when none is in progress or done and no tuned place
                // exists; the 2 s throttle applies on top.
                if(!geocoding && !usePoiLocation) {
                    geocodeCurrentLocation();
                }
                // The map follows the device only after uploadLocation has run once.
                if(!locationSent)return;

                uploadLocation();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        });
        // Each start schedules one 5-second check; the dialog appears only if no fix has arrived
        // by then.
        AppContextHolder.postDelayed(this::showLocateFailedDialog, 5000L);
    }

    private void showLocateFailedDialog() {
        // The check may come after the user has left the screen.
        if(currentLocation != null || isFinishing() || isDestroyed()) return;
        // Retry restarts location, and cancel only closes the dialog.
        new AlertDialogs.AlertDialogBuilder(self()).setTitle("定位失败").setMessage("当前网络或GPS信号较弱，请移步到信号较好的位置重试").setPositiveButton(R.string.general_retry, this::onRetryLocation).setNegativeButton(R.string.general_cancel, null).show();
    }

    private void onRetryLocation(DialogInterface dialogInterface, int i) {
        // Both flags are reset, so the retry geocodes again and drops any tuned place's hold on
        // the address.
        LocationHelper.stop();
        geocoding=false;
        usePoiLocation=false;

        startLocation();
    }

    private void geocodeCurrentLocation() {
        long now = System.currentTimeMillis();
        // For example, a request at t=1000 blocks t=2500 (diff 1500) but allows t=3100. The
        // timestamp is updated before the null check, so a call without a location also restarts
        // the window.
        if(now - lastGeocodeTime < 2000){
            return;
        }
        lastGeocodeTime = now;
        if(currentLocation == null) return;
        showLoading(true);
        geocoding = true;

        // Coordinates are sent as doubles under "lon" and "lat".
        Map param = new HashMap();
        param.put("lon", currentLocation.getLongitude());
        param.put("lat", currentLocation.getLatitude());

        TdtApi.INSTANCE.reverseGeocode(param,new ResultCallbackNew<GeocodeResult>() {
            @Override
            public void onError(@NonNull Request request, @NonNull Exception e) {
                showLoading(false);
                super.onError(request, e);
                // The flag is reset after the loading indicator is hidden, so the next location
                // update may retry, subject to the throttle.
                geocoding = false;
            }

            @Override
            public void onResponse(@Nullable GeocodeResult data) {
               showLoading(false);
               // geocoding stays true even for null data, which ends automatic geocoding until
               // stopLocation or a retry.
               geocoding = true;
               if(data==null)return;

                // selectedPoi is overwritten by the mapper result even when that result is null;
                // the label changes only for a non-null place.
                selectedPoi = LocationPoiMapper.fromGeocodeResult(data.getResult());
                if(selectedPoi!=null) {
                    addressView.setText(selectedPoi.getTitle());
                }
            }
        });
    }

    private void stopLocation() {
        LocationHelper.stop();
        // Clearing the flag lets the next started location geocode again.
        geocoding = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocation();
    }

    public void gotoSignResult() {
        startActivity(SignResultActivity.newIntent(self()));
        // Finishing the form means back from the result screen does not return to it.
        self().finish();
    }

    public void uploadLocation() {
        // Set before the null check, so later fixes are pushed to the map even if none exists yet.
        locationSent = true;

        if(currentLocation == null) return;

        String location = currentLocation.getLongitude()+","+currentLocation.getLatitude();

        mapHelper.jsBridge.doTdtLocationAsync(location);
    }

    /**
     * Builds the same keys as doSign but with an empty attachment. signAddress is the label text,
     * so it holds whatever geocoding or tuning wrote last.
     */
    public Map buildSignParams() {
        String signAddress = addressView.getText().toString();
        String signDesc = remarkEdit.getText().toString();
        // The time uses the device's default locale and time zone.
        String signTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        Map params = new HashMap();

        params.put("signAddress", signAddress);
        params.put("outsideItem", outType);
        // Holds the id for the current type, which is null if none was picked, or "" for types
        // without an application.
        params.put("tripapply", getSelectedApplyId());//获取关联申请id
        params.put("signTime", signTime);
        params.put("signDesc", signDesc);
        params.put("attachment", "");

        return params;
    }

    @SneakyThrows
    public void doSign(List picsPath){

        showLoading(true);

        // Pauses 500 ms on the calling thread before reading the form; @SneakyThrows lets
        // InterruptedException pass without a throws clause.
        Thread.sleep(500);
        String signAddress = addressView.getText().toString();
        String signDesc = remarkEdit.getText().toString();
        String signTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        Map params = new HashMap();

        params.put("signAddress", signAddress);
        params.put("outsideItem", outType);
        params.put("tripapply", getSelectedApplyId());//获取关联申请id
        params.put("signTime", signTime);
        params.put("signDesc", signDesc);
        // The attachment carries the picture paths passed in, rather than the empty string used by
        // buildSignParams.
        params.put("attachment", picsPath);

        //配置log
        LogUtils.Config builder = LogUtils.getConfig();
        // Changes the shared LogUtils config on every call: files go under the app data path in
        // sign_logs with prefix sign_api, kept for five days, and are also echoed to the console.
        builder.setDir(PathUtils.getAppDataPathExternalFirst() + File.separator + "sign_logs" + File.separator)
                .setFilePrefix("sign_api")
                .setSaveDays(5)
                .setLog2FileSwitch(true)
                .setConsoleSwitch(true);

        // 写入log
        LogUtils.file("getToSign", String.format(" %s-\u53d1\u8d77\u8bf7\u6c42\uff1a" + "params\uff1a%s\n", System.currentTimeMillis(), GsonUtils.toJson(params)));

        OaApi.submitOutsideApply(params, new ResultCallback<Object>() {
            @Override
            public void onError(@NonNull Request request, @NonNull Exception e) {
                super.onError(request, e);
                // Only the loading indicator is cleared here; any message comes from the base
                // callback.
                showLoading(false);
            }

            @Override
            public void onResponse(@Nullable Object data, @Nullable Integer code, @Nullable String msg) {

                // 写入log
                LogUtils.file("getToSign", String.format(" %s-\u8bf7\u6c42\u7ed3\u679c\uff1a" + "data\uff1a%s\n", System.currentTimeMillis(), GsonUtils.toJson(data)));

                // Only code 200 counts as success. A null code or any other code shows the server
                // message and keeps the form open.
                if(code!=null && 200== code){
                    //成功并跳转结果页
                    gotoSignResult();
                }else {
                    ToastUtils.show(msg);
                }

                // The loading indicator is hidden in both branches, after the result screen has
                // been started.
                showLoading(false);
            }
        });
    }

    /**
     * 获取选择关联申请id
     */
    private String getSelectedApplyId() {
        // For example, outType "5" with both a trip id and onsite id "x" set returns "x"; any code
        // other than "4", "5" or "2" returns "".
        if ("4".equals(outType)) {
            return tripApplyId;
        }
        if ("5".equals(outType)) {
            return onsiteApplyId;
        }
        if ("2".equals(outType)) {
            return outListId;
        }
        return "";
    }
}
