/*
 * Lets the user pick a place on an AMap map and returns it to the caller as a LocationMeta,
 * together with a saved and uploaded screenshot of the map. On create it asks for location
 * permission; a location fix then centres the camera, places a marker and starts a nearby POI
 * search whose results PoiResultListener puts into the list, with the chosen place first and
 * selected. Dragging the map searches again around the new centre, while programmatic camera moves
 * are kept from doing so by clearing mapMovedByUser first. Tapping send captures the map
 * asynchronously and sets the result and finishes only inside that callback.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.sendlocation.impl.GetLocationPOIListUIWrapper;

import app.location.AmapLocator;

import app.image.LocalBroadcastHelper;

import locationutil.OnItemClickListener;

import app.location2.LocationMapUtils;

import app.permission.PermissionHelper;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import appinfo.AppInfo;

/**
 * 用于获取（选择）位置信息并返回给调用者。
 */
public class GetLocationActivity extends DataLoadableActivity
{
	private static final String TAG = GetLocationActivity.class.getSimpleName();

	/**
	 * Owns the POI list and its adapter; searches and the geocode listener write into its data
	 * list and then select index 0.
	 */
	private GetLocationPOIListUIWrapper listWrapper;

	private Button leftButton;
	private Button rightButton;
	private ImageView locateButton;
	private MapView mapView;
	private AMap aMap;
	/**
	 * Locator whose callbacks either show an error hint in the list or move the map to the new
	 * fix.
	 */
	private AmapLocator locationHelper;

	/** 中心点图钉动画 */
	private ObjectAnimator pinAnimator;
	/** 是否用户移动过地图：为true则标识当前已显示为当前选中位置的中心点已经被移动过一次 */
	private boolean mapMovedByUser = false;

	/** 位置选择地图最初的默认缩放比例 */
	private float zoomLevel = 14;

	/** 用于中心图钉移动时记录屏幕中心的地理坐标 */
	private LatLonPoint centerPoint;
	/** 当前用户选中（或默认）的位置 */
	private PoiItem selectedPoi;

	private GeocodeSearch.OnGeocodeSearchListener geocodeListener;
	private PoiResultListener poiListener;
	private View.OnClickListener clickListener;

	private ImageView centerPin;

	private PoiSearch poiSearch;
	private Marker locationMarker;
	private PoiSearch.Query poiQuery;
	/**
	 * Zero-based page of the current search; a reset search sets it to 0 and each non-reset search
	 * advances it by one.
	 */
	private int pageNum = 0;
	/**
	 * Total pages reported by the last successful POI result; starts at 0, so before any result
	 * only page 0 passes the page check.
	 */
	private int pageCount;

	/**
	 * Caller tag read from the intent; only "from_sign_setting" makes the search screen receive
	 * centerPoint.
	 */
	private String fromWhere = null;

	/**
	 * 创建Intent对象的工具方法。
	 * 
	 * @param context 调用者的上下文
	 * @param formWhere 来自哪里的标识，可以为null
	 * @return
	 */
	public static Intent createIntent(Context context, String formWhere) {
		// The extra key must match the one readIntentExtras reads back.
		Intent intent = new Intent(context, GetLocationActivity.class);
		intent.putExtra("fromWhere", formWhere);
		return intent;
	}

	@Override
	protected void readIntentExtras() {
		// 获取intent传过来的参数
		Intent intent = getIntent();
		fromWhere = intent.getStringExtra("fromWhere");
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// 必须配置标题栏的id（这里，布局文件标题栏id需要与之匹配）
		this.titleBarResId = R.id.chatting_get_location_activity_titleBar;
		
		// titleBarResId is assigned before the layout is inflated, and the layout must contain a
		// title bar with that id.
		setContentView(R.layout.chatting_get_location_activity2);
		setTitle("选择位置");

		leftButton = this.getTitleBar().getLeftGeneralButton();
		rightButton = this.getTitleBar().getRightGeneralButton();
		rightButton.setVisibility(View.VISIBLE);
		WidgetUtils.setMargins(rightButton, 0,0, WidgetUtils.dip2px(this, 15),0);
		WidgetUtils.setHeight(rightButton, WidgetUtils.dip2px(this, 32));
		rightButton.setText("发送");
		// Send starts disabled and is enabled only when the list reports a selection.
		this.setSendButtonEnabled(false);
		// 显示标题栏左边按钮
		leftButton.setVisibility(View.VISIBLE);
		// 修改标题栏按钮图标
		leftButton.setBackgroundResource(R.drawable.common_title_btn_search);

		// 地图
		mapView = (MapView) findViewById(R.id.chatting_get_location_activity_map);
		// “返回我的当前位置”按钮
		locateButton = (ImageView) findViewById(R.id.chatting_get_location_activity_iv_back_myself_location);
		// 中心点图钉
		centerPin = (ImageView) this.findViewById(R.id.chatting_get_location_activity_iv_center_pin);
		// 列表的UI wrapper
		listWrapper = new GetLocationPOIListUIWrapper(this) {
			@Override
			protected void onSelectionChanged() {
				// 列表有选中项时发送按钮才可用
				int selectedIndex = adapter.getSelectedIndex();
				// An index of -1 means nothing is selected, so only a real selection enables
				// sending.
				GetLocationActivity.this.setSendButtonEnabled(selectedIndex >= 0);
			}
		};

		// 定位辅助类
		locationHelper = new AmapLocator(this, true) {
			@Override
			protected void onLocationError(String errorMsg) {
				listWrapper.showHint(errorMsg);
			}

			@Override
			protected void onLocationReceived() {
				// Each new fix recentres the map and resets the list, discarding any place the
				// user had dragged to.
				moveToCurrentLocation();
			}
		};

		// 显示地图
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		// 隐藏缩放按钮
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setMyLocationButtonEnabled(false); // 设置默认定位按钮是否显示
		aMap.getUiSettings().setScaleControlsEnabled(true); // 显示比例尺
		aMap.setMyLocationEnabled(false);// 设置为false表示禁用到我所在位置
		aMap.getUiSettings().setTiltGesturesEnabled(true); //设置地图是否可以倾斜

		// 中心图钉上下跳动的动画效果
		pinAnimator = ObjectAnimator.ofFloat(centerPin, "translationY", 0f, -80f, 0f);
		pinAnimator.setDuration(800);
	}
	
	/** 禁用发送按钮 */
	private void disableSendButton()
	{
		rightButton.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
		rightButton.setTextColor(getResources().getColor(R.color.white_50transparent));
		rightButton.setEnabled(false);
	}
	
	/** 设置发送按钮的状态 */
	private void setSendButtonEnabled(boolean enabled)
	{
		// Only true switches to the solid style and enables the button; false falls back to
		// disableSendButton.
		if(enabled)
		{
			rightButton.setBackgroundResource(R.drawable.common_btn_red_2018);
			rightButton.setTextColor(getResources().getColor(R.color.white));
			rightButton.setEnabled(true);
		}
		else
			disableSendButton();
	}
	
	/** 去往当前的定位位置 */
	private void moveToCurrentLocation()
	{
		// 清除此标识，以免接下来的镜头移动被当作用户主动移动地图而重新搜索
		this.mapMovedByUser = false;

		// 获得定位结果
		AMapLocation location = locationHelper.getLocation();
		// 更新选中的位置对象
		this.selectedPoi = LocationMapUtils.fromAmapLocation(location);
		// 搜索当前位置附近的地址（这些地址数据是用来主动显示到列表上给用户的）
		this.searchPoisInCity(true, "", location.getCity(), new LatLonPoint(location.getLatitude(), location.getLongitude()));
		// 移动到当前定位位置
		moveCamera(location.getLatitude(), location.getLongitude());
		// 在地图上显示出当前的定位图标
		updateLocationMarker(location.getLatitude(), location.getLongitude());
	}

	/**
	 * 请求定位权限。
	 * **/
	private void requestLocationPermission(){
		// The first observer runs once permission is granted and starts the locator; the second
		// receives the denied permission names as data.
		PermissionHelper.requestLocationPermission(this, new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// 已成功获得权限，启动定位
				locationHelper.startLocation();
			}
		}, new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// 权限未获得时显示提示
				List<String> pl = ((List<String>) data);
				// The message is filled with the app name and the list of denied permissions, then
				// shown in place of the list.
				String msg = MessageFormat.format(getResString(R.string.rb_permission_setting_content),
						AppInfo.getAppName(GetLocationActivity.this), pl);
				listWrapper.showHint(msg);
			}
		});
	}

	/**
	 * Intent requestCode: 搜索用户位置信息
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null)
		{
			switch (requestCode)
			{
				// 1013 is the request code the title bar's left button uses to open
				// SearchLocationActivity.
				case 1013:
					try
					{
						// 获得返回的位置信息
						selectedPoi = (PoiItem) data.getParcelableExtra("searchInfo");
						if(selectedPoi != null)
						{
							// 清除此标识，以免接下来的镜头移动被当作用户主动移动地图而重新搜索
							this.mapMovedByUser = false;

							// 直接以用户手工选中的位置为中心点，进行周边位置搜索
							AMapLocation current = locationHelper.getLocation();
							// Without a fix the city is an empty string; the search is still
							// bounded around the picked point.
							searchPoisInCity(true, "", current != null ? current.getCity() : "", selectedPoi.getLatLonPoint());
							// 移动到用户搜索的位置
							moveCamera(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude());
						}
					}
					catch (Exception e)
					{Log.w(TAG, e);}

					break;
				default:

					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish is also called after the default back handling.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 请求定位权限
		requestLocationPermission();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mapView.onDestroy();
		// Clearing poiSearch drops the reference to the last search object.
		poiSearch = null;

		// 关闭定位和销毁位置服务
		locationHelper.stopLocation();
		locationHelper.destroy();
	}

	/**
	 * 启动图钉（选择位置选中图标）的动画效果
	 */
	private void startPinAnimation(){
		// A pin that is still bouncing is not restarted, so quick successive searches do not stack
		// animations.
		if (pinAnimator != null && !pinAnimator.isRunning()) {
			pinAnimator.start();
		}
	}

	/**
	 * 移动到指定的经纬度。
	 *
	 * @param latitude
	 * @param longitude
	 */
	private void moveCamera(double latitude, double longitude){
		if(aMap != null){
			// Uses zoomLevel, which the camera listener updates, so later jumps keep the zoom the
			// user last chose instead of 14.
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
		}
	}

	/**
	 * 在指定的经纬度处更新当前位置图标view。
	 *
	 * @param latitude
	 * @param longitude
	 */
	private void updateLocationMarker(double latitude, double longitude){
		// The marker is created once, lazily, with its anchor slightly below the icon centre;
		// later calls only move it.
		if(this.locationMarker == null) {
			locationMarker = aMap.addMarker(new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.anchor(0.5f, 0.6f)
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chatting_location_current_flag_icon)))
					.draggable(true));
		}
		locationMarker.setPosition(new LatLng(latitude, longitude));
	}

	/**
	 * 根据关键字在当前城市搜索位置地点信息。
	 *
	 * @param isReset 是否是重置搜索的场景（从第一页数据从头开始的加载）
	 * @param query
	 * @param city
	 * @param poiLatLonPoint
	 */
	protected void searchPoisInCity(boolean isReset, final String query, final String city, final LatLonPoint poiLatLonPoint) {
		// Kept in the field so that onPoiSearched can drop results of any query other than the
		// latest one.
		poiQuery = new PoiSearch.Query(query, "", city);// 第一个参数表示搜索字符串，第二个参数表示POI搜索类型，第三个参数表示POI搜索区域（空字符串代表全国）
		poiQuery.setPageSize(30);

		// Example: after a result reports pageCount 2, non-reset calls fetch pages 1 and 2, and
		// the next one makes pageNum 3 and returns without searching.
		if (isReset) {
			pageNum = 0;
		} else {
			pageNum++;
		}

		if (pageNum > pageCount) {
			return;
		}

		poiQuery.setPageNum(pageNum);// 设置查询页码
		try
		{
			// A failure to create the search is rethrown unchecked, so it is not handled inside
			// this activity.
			poiSearch = new PoiSearch(this, poiQuery);
		}
		catch (AMapException e)
		{
			throw new RuntimeException(e);
		}

		// The shared listener holds one flag, so the latest call decides whether arriving results
		// replace or extend the list.
		poiListener.setReplaceResults(isReset);
		poiSearch.setOnPoiSearchListener(poiListener);
		if (poiLatLonPoint != null) {
			// Searches within 10000 of the given point, the city search radius; searchPois uses
			// 5000.
			poiSearch.setBound(new PoiSearch.SearchBound(poiLatLonPoint, 10000, true));//设置周边搜索的中心点以及区域
		}
		poiSearch.searchPOIAsyn();// 异步搜索

		// The list shows progress until the listener switches it back to data or to a hint.
		listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.progress);
	}

	/**
	 * 根据关键字在指定范围查找地点信息。
	 *
	 * @param isReset 是否是重置搜索的场景（从第一页数据从头开始的加载）
	 * @param query
	 * @param poiLatLonPoint
	 */
	protected void searchPois(boolean isReset
			, final String query
			, final LatLonPoint poiLatLonPoint) {
		// An empty area string means a nationwide query, narrowed only by the bound set below.
		poiQuery = new PoiSearch.Query(query, "", "");// 第一个参数表示搜索字符串，第二个参数表示POI搜索类型，第三个参数表示POI搜索区域（空字符串代表全国）
		poiQuery.setPageSize(30);// 设置每页最多返回多少条poiitem

		if (isReset) {
			pageNum = 0;
		} else {
			pageNum++;
		}

		if (pageNum > pageCount) {
			return;
		}

		poiQuery.setPageNum(pageNum);//设置查询页码

		try
		{
			poiSearch = new PoiSearch(this, poiQuery);
		}
		catch (AMapException e)
		{
			throw new RuntimeException(e);
		}

		poiListener.setReplaceResults(isReset);
		poiSearch.setOnPoiSearchListener(poiListener);
		if (poiLatLonPoint != null) {
			poiSearch.setBound(new PoiSearch.SearchBound(poiLatLonPoint, 5000, true));//设置周边搜索的中心点以及区域
		}
		poiSearch.searchPOIAsyn();// 异步搜索

		listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.progress);
	}

	/**
	 * Poi数据返回监听器。
	 */
	class PoiResultListener implements PoiSearch.OnPoiSearchListener {

		/** 指明返回的数据是否用于替换列表现有数据（重置搜索时为true）*/
		private boolean replaceResults;

		public void setReplaceResults(boolean replaceResults) {
			this.replaceResults = replaceResults;
		}

		@Override
		public void onPoiSearched(PoiResult result, int rCode) {
			if (rCode == AMapException.CODE_AMAP_SUCCESS) {
				if (result != null && result.getQuery() != null) {// 搜索poi的结果
					// pageCount is updated from every successful result, even one for an older
					// query that is then ignored.
					pageCount = result.getPageCount(); // 获取总页数

					// Results of a superseded query are discarded so they cannot mix into the
					// current list.
					if (result.getQuery().equals(poiQuery)) {// 是否是同一条
						listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);
						List<PoiItem> list = listWrapper.getDataList();

						// On reset the list is cleared and the chosen place, if any, goes first,
						// then the search results are appended.
						if (replaceResults && list != null) {
							list.clear();
							// 先将当前选中的位置加到数据中
							if (selectedPoi != null) {
								list.add(0, selectedPoi);
							}
						}

						list.addAll(result.getPois());

						if (listWrapper.getAdapter() != null) {
							listWrapper.notifyDataSetChanged();
							// 始终选中第一条，确保默认选中的位置总是列表的第一项
							listWrapper.getAdapter().setSelectedIndex(0);
						}
					}
				} else {
					listWrapper.showHint("没有返回正确的结果");
				}
			} else {
				// A non-success code is shown as a readable message from LocationMapUtils instead
				// of the list.
				listWrapper.showHint(LocationMapUtils.getSearchErrorMessage(rCode));
			}
		}

		@Override
		public void onPoiItemSearched(PoiItem result, int rCode) {
		}
	}

	/**
	 * 设置页面监听器
	 */
	@Override
	protected void bindListeners() {
		// 添加地图的拖动和缩放的事件监听器
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				// 只有用户主动移动过地图后，才以新的中心点重新搜索周边位置
				if(locationHelper.getLocation() != null && cameraPosition != null && mapMovedByUser) {
					// 显示未定位图标
					locateButton.setImageResource(R.drawable.chatting_location_gps_black);
					// 更新缩放比例
					zoomLevel = cameraPosition.zoom;
					LatLng target = cameraPosition.target;
					// 居中图钉所代表的位置坐标
					centerPoint = new LatLonPoint(target.latitude, target.longitude);
					// A reset search around the centre replaces the list, with the last chosen
					// place kept at the top.
					searchPois(true, "", centerPoint);

					startPinAnimation();
				}

				// 标志未置位时（如定位或选中位置后的镜头移动）不触发搜索，只置位标志
				if(!mapMovedByUser){
					mapMovedByUser = true;
					return;
				}
			}
		});

		// 当地图被点击时，更新标志位变量
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// A tap also arms the flag, so the next camera stop searches around the new
				// centre.
				mapMovedByUser = true;
			}
		});

		// 初始化搜索
		poiListener = new PoiResultListener();

		// 地址解析侦听器初始化
		geocodeListener = new GeocodeSearch.OnGeocodeSearchListener(){
			/**
			 * 根据坐标返回地址信息。
			 */
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				Log.w(TAG, ">>>>>>>>>>> onRegeocodeSearched 返回了，i="+rCode);

				if (rCode == AMapException.CODE_AMAP_SUCCESS) {// 搜索poi的结果
					if (result != null) {
						listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);

						// The reverse-geocoded address becomes the chosen place and is inserted
						// after the surrounding POIs, so it ends up first.
						selectedPoi = LocationMapUtils.fromRegeocodeResult(result);

						List<PoiItem> list = listWrapper.getDataList();
						if (list != null) {
							list.clear();
						}
						list.addAll(result.getRegeocodeAddress().getPois());

						// 先加入周边位置，再将选中的地址对象插入到数据列表的第一个
						if(selectedPoi != null)
							list.add(0, selectedPoi);

						listWrapper.notifyDataSetChanged();
						listWrapper.getAdapter().setSelectedIndex(0);
					} else {
						listWrapper.showHint("返回的结果为空");
					}
				} else {
					listWrapper.showHint(LocationMapUtils.getSearchErrorMessage(rCode));
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode) {
			}
		};

		// 位置列表项点击事件处理
		listWrapper.getAdapter().setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(int position) {
				try {
					// 清除此标识，以免接下来的镜头移动被当作用户主动移动地图而重新搜索
					mapMovedByUser = false;

					locateButton.setImageResource(R.drawable.chatting_location_gps_black);

					// Reading the item by position can throw if the list changed; any error is
					// logged and shown as a toast.
					PoiItem poiItem = listWrapper.getDataList().get(position);

					moveCamera(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
					Toast.makeText(GetLocationActivity.this, "未知错误！", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// 事件监听器
		clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				List<PoiItem> lis = listWrapper.getDataList();
				
				switch (view.getId()) {
				// 标题栏左边“切换到搜索界面”按钮点击事件处理
				case R.id.widget_title_left_generalBtn:
					// 居中图钉所代表的位置坐标（仅用于从签名设置界面跳转过来时作为搜索界面的
					// 搜索中心点，其它跳转过来的情况需要置null）
					LatLonPoint p = null;
					// Every other caller passes null, so the search screen gets no centre point.
					if("from_sign_setting".equals(fromWhere))
						p = centerPoint;
					// 跳转到位置搜索界面。
					Intent intent = SearchLocationActivity.createIntent(self(), p);
					ActivityCompat.startActivityForResult(self(), intent, 1013, null);
					break;
				// “返回我的当前位置”按钮
				case R.id.chatting_get_location_activity_iv_back_myself_location:
					locateButton.setImageResource(R.drawable.chatting_location_gps_red);

					// Without a fix it starts the locator and onLocationReceived moves the map
					// later; otherwise it recentres at once.
					if(locationHelper.getLocation() == null) {
						locationHelper.startLocation();
					}
					else {
						moveToCurrentLocation();
					}
					break;
				// 标题栏右边“发送”按钮点击事件处理
				case R.id.widget_title_right_generalBtn:
					// 将选中的位置返回给调用者
					final LocationMeta locationMeta = listWrapper.getAdapter().getSelectedLocation();

					// 【开始执行位置截图】

					Log.w(TAG, "【位置截图】AAAAAA");

					final String previewFileName = LocationMapUtils.randomImageName();
					// The file name is stored on the meta before the null check, so the returned
					// meta carries it even if no screenshot is taken.
					locationMeta.setPrewviewImgFileName(previewFileName);

					if(previewFileName != null) {
						// 截图前隐藏坐标定位图标
						locationMarker.setVisible(false);

						// 开始截图（结果异步回调）
						aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
							@Override
							public void onMapScreenShot(Bitmap bitmap) {

							}

							@Override
							public void onMapScreenShot(Bitmap bitmap, int status) {
								Log.w(TAG, "【位置截图】BBBBB");

								// 保存截图文件并获取文件路径
								Object[] results = LocationMapUtils.saveMapPreview(bitmap, status, locationMeta.getLocationTitle(), previewFileName);
								if(results != null) {
									boolean saveed = (boolean) results[0];
									File file = (File) results[1];

									if (saveed) {
										if (file != null) {
											// 广播出本预览图，以便实时显示
											LocalBroadcastHelper.sendLocationPreviewBroadcast(
													GetLocationActivity.this, file.getName());

											// 提交上传预览图
											new LocationMapUtils.PreviewUploadTask(MyApplication.getInstance())
													.execute(file.getAbsolutePath(), file.getName());
										} else
											Log.w(TAG, "【位置截图-onMapScreenShot】saveMapScreenShot()方法返回的File对象是空，预览图上传无法继续。");
									} else
										Log.w(TAG,
												"【位置截图-onMapScreenShot】截图保存文件失败，预览图上传无法继续。");
								}
								else{
									Log.w(TAG, "【位置截图-onMapScreenShot】saveMapScreenShot()方法的返回结果为空，预览图上传无法继续。");
								}

								// 将选中的位置返回给调用者
								Intent intent = new Intent();
								intent.putExtra("selected_location", locationMeta);
								GetLocationActivity.this.setResult(RESULT_OK, intent);

								Log.w(TAG, "【位置截图】DDDDDD-x");

								// The result and finish happen only in this callback; when the
								// file name is null neither happens and the screen stays open.
								GetLocationActivity.this.finish();

								Log.w(TAG, "【位置截图】EEEEEE-x");
							}
						});
					}
					else{
						Log.w(TAG, "【位置截图-onMapScreenShot】生成的fileName为空，位置预览图无法成功保存哦！");
					}

					Log.w(TAG, "【位置截图】CCCCC");

					break;
			    }
			}
		};
		// 注册监听器
		leftButton.setOnClickListener(clickListener);
		locateButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
	}

	/**
	 * This screen loads no server data: refreshToView does nothing and queryData returns null.
	 */
	@Override
	protected void refreshToView(Object rawData) {

	}

	@Override
	protected DataFromServer queryData(String... args) {
		return null;
	}
}
