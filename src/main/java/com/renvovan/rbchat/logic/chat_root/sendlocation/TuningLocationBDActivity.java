/*
 * Lets the user pick a place near the device, located with a Baidu locator, from a list of nearby
 * places found by a Baidu POI search. The location-permission request in onCreate starts the
 * locator, and each fix runs loadCurrentLocation, which pins that fix as selectedPoi and starts a
 * nearby search. The search result fills listWrapper with the pinned entry first and row 0
 * selected, and that selection enables the confirm button. Typed queries search again around the
 * last fix, while a place returned under request code 1013 searches around that place. Confirm
 * returns the selected list entry with RESULT_OK.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.blankj.utilcode.util.StringUtils;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.SearchInputView;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.sendlocation.impl.GetLocationPOIListUIWrapper;

import app.location.BaiduLocator;
import app.location2.LocationMapUtils;
import locationutil.OnItemClickListener;
import app.permission.PermissionHelper;
import appinfo.AppInfo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 使用百度SDK的当前地址位置微调Activity.
 */
public class TuningLocationBDActivity extends DataLoadableActivity
{
	private final static String logTag = TuningLocationBDActivity.class.getSimpleName();

	/** 确认按钮 */
	private Button confirmButton;
	/**
	 * Entry that goes first in the list on each result; it is set from the device fix, a
	 * reverse-geocode result or the place returned under request code 1013.
	 */
	private PoiItem selectedPoi;
	/** POI列表包裹器 */
	private GetLocationPOIListUIWrapper listWrapper;
	/** 小眼镜招牌键搜索输入组件 */
	private SearchInputView searchInput;

	/**
	 * Last fix read by loadCurrentLocation; while it is null, searchByKeyword does nothing.
	 */
	private BDLocation currentLocation;
	private Double longitude, latitude;

	/** 地位SDK */
	private BaiduLocator myLocListener = null;
	// 实现百度poi搜索
	private PoiSearch mPoiSearch = null;
	private OnGetPoiSearchResultListener mPoiListener;
	private GeocodeSearch.OnGeocodeSearchListener mRegeocodeSearchListener;

	private boolean isHandSearch;

	private float currentZoom = 14f;


	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object resultObject)
	{
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// Only results for request code 1013 are handled, and resultCode is not checked, so a
			// non-null data Intent is the only gate.
			if (data != null && requestCode == 1013)
			{
				selectedPoi = data.getParcelableExtra("searchInfo");
				if (selectedPoi != null)
				{
					isHandSearch = false;
					LatLng ll = new LatLng(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude());
					// Searches around the returned place rather than the device; the city argument
					// falls back to "" when the locator has no fix.
					searchNearby("", myLocListener.getLocation() != null ? myLocListener.getLocation().getCity() : "",ll);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception here is logged and the list keeps its current contents.
			Log.w(logTag, e);
		}
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Locating starts only from the grant callback of this permission request.
		requestLocationPermission();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops and resets the locator, then releases the last PoiSearch that searchNearby
		// created.
		myLocListener.stopLocation();
		myLocListener.onInit();
		if (mPoiSearch != null)
			mPoiSearch.destroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void readIntentExtras()
	{
		// Both values are -1 when the extras are absent, as with an Intent from createIntent.
		longitude = getIntent().getDoubleExtra("longitude", -1);
		latitude = getIntent().getDoubleExtra("latitude", -1);
	}

	@Override
	protected void bindListeners()
	{
		// This one listener is attached to every new PoiSearch in searchNearby, so it must exist
		// before the first search runs.
		mPoiListener = new PoiResultListener();
		mRegeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener()
		{
			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode)
			{

			}

			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode)
			{
				Log.w(logTag, ">>>>>>>>>>> onRegeocodeSearched 返回了，i=" + rCode);
				// On success the list is rebuilt: the address's POIs are added, the entry built
				// from the whole result goes in at index 0, and row 0 is selected.
				if (rCode == AMapException.CODE_AMAP_SUCCESS)
				{
					if (regeocodeResult != null)
					{
						listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);
						selectedPoi = LocationMapUtils.fromRegeocodeResult(regeocodeResult);
						List list = listWrapper.getDataList();
						if (list != null)
							list.clear();
						list.addAll(regeocodeResult.getRegeocodeAddress().getPois());
						if (selectedPoi != null)
							list.add(0, selectedPoi);
						listWrapper.notifyDataSetChanged();
						listWrapper.getAdapter().setSelectedIndex(0);
					}
					else
					{
						listWrapper.showHint("返回的结果为空");
					}
				}
				else
				{
					listWrapper.showHint(LocationMapUtils.getSearchErrorMessage(rCode));
				}
			}
		};
		listWrapper.getAdapter().setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(int position)
			{
				try
				{
					TuningLocationBDActivity.this.isHandSearch = false;
					PoiItem poiItem = (PoiItem) listWrapper.getDataList().get(position);
				}
				catch (Exception e)
				{
					Log.w(logTag, e);
					Toast.makeText(TuningLocationBDActivity.this, "未知错误！", Toast.LENGTH_LONG).show();
				}
			}
		});
		confirmButton.setOnClickListener(clickListener);
		// Each submitted query runs searchByKeyword around the last fix.
		searchInput.setOnQueryTextListener((query)->{
			searchByKeyword(query);
		});
	}


	/**
	 * Switches the drawable and text colour together with the enabled flag, so the button's look
	 * always matches its state.
	 */
	private void disableConfirmButton()
	{
		confirmButton.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
		confirmButton.setTextColor(getResources().getColor(R.color.white_50transparent));
		confirmButton.setEnabled(false);
	}

	private void setConfirmButtonEnabled(boolean enabled)
	{
		if (enabled)
		{
			confirmButton.setBackgroundResource(R.drawable.common_btn_red_2018);
			confirmButton.setTextColor(getResources().getColor(R.color.white));
			confirmButton.setEnabled(true);
		}
		else
			disableConfirmButton();
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{

		this.titleBarResId = R.id.tuning_location_activity_titleBar;
		setContentView(R.layout.tuning_location_bd_activity);
		setTitle("位置微调");

		confirmButton = getTitleBar().getRightGeneralButton();
		confirmButton.setVisibility(View.VISIBLE);
		WidgetUtils.setMargins(confirmButton, 0, 0, WidgetUtils.dip2px(this, 15f), 0);
		WidgetUtils.setHeight(confirmButton, WidgetUtils.dip2px(this, 32f));
		confirmButton.setText("确认");
		// Confirm stays disabled until the adapter reports a selected row.
		setConfirmButtonEnabled(false);
		searchInput = findViewById(R.id.search_input_view);

		// Selection changes drive the confirm button: index 0 or above enables it, and -1 disables
		// it.
		listWrapper = new GetLocationPOIListUIWrapper(this)
		{
			@Override
			protected void onSelectionChanged()
			{
				int selectedIndex = adapter.getSelectedIndex();
				TuningLocationBDActivity.this.setConfirmButtonEnabled(selectedIndex >= 0);
			}
		};

		// Locator errors are shown as the list's hint, and each received fix runs
		// loadCurrentLocation.
		myLocListener = new BaiduLocator(this,true)
		{
			@Override
			protected void onLocationError(String errMsg)
			{
				listWrapper.showHint(errMsg);
			}

			@Override
			protected void onLocationReceived()
			{
				loadCurrentLocation();
			}
		};

	}

	/**
	 * Dispatches by view id; bindListeners attaches this listener to the confirm button.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{

			List list = listWrapper.getDataList();
			switch (v.getId())
			{
				case R.id.widget_title_left_generalBtn:
				{
					Intent intent = new Intent(TuningLocationBDActivity.this, SearchLocationActivity.class);

					startActivityForResult(intent, 1013);
				}
				break;
				case R.id.widget_title_right_generalBtn:
				{
					int selectedIndex = listWrapper.getAdapter().getSelectedIndex();
					// A negative index means no row is selected, so the user gets a warning toast
					// and the screen stays open.
					if (selectedIndex >= 0)
					{
						Intent data = new Intent();
						// The row is cast to Parcelable and returned under "searchInfo", the same
						// key onActivityResult reads back.
						data.putExtra("searchInfo", (Parcelable) list.get(selectedIndex));
						TuningLocationBDActivity.this.self().setResult(Activity.RESULT_OK, data);
						TuningLocationBDActivity.this.finish();
					}
					else
					{
						WidgetUtils.showToast(TuningLocationBDActivity.this.self(), "未选择地址！", WidgetUtils.ToastType.WARN);
					}
				}
				break;
				default:
				{
					break;
				}
			}
		}
	};

	/**
	 * Adds no extras, so readIntentExtras leaves both coordinates at -1.
	 */
	public static Intent createIntent(Context context)
	{
		return new Intent(context, TuningLocationBDActivity.class);
	}

	// 定位
	private void loadCurrentLocation()
	{
		BDLocation location = myLocListener.getLocation();
		// The fix is stored even when it is null, so a null fix also blocks later keyword
		// searches.
		currentLocation = location;
		if (null == location)
		{
			return;
		}
		isHandSearch = false;
		// The device fix becomes the pinned first entry before the nearby search replaces the
		// list.
		selectedPoi = LocationMapUtils.fromBaiduLocation(location);
		searchNearby("",location.getCity(), new LatLng(location.getLatitude(), location.getLongitude()));
	}

	private void requestLocationPermission()
	{
		// The first observer runs on grant; the second receives the denied permission list and
		// shows a settings hint in the list area.
		PermissionHelper.requestLocationPermission(this, new Observer()
		{
			@Override
			public void update(Observable o, Object res)
			{
				myLocListener.startLocation();
			}
		}, new Observer()
		{
			@Override
			public void update(Observable o, Object res)
			{
				List<String> mPermissionList = (List<String>) res;
				String content = MessageFormat.format(getResString(R.string.rb_permission_setting_content), AppInfo.getAppName(TuningLocationBDActivity.this), mPermissionList);;
				listWrapper.showHint(content);
			}
		});
	}

	// 根据关键字搜索附近poi
	private void searchByKeyword(String keyword)
	{
		// Without a fix there is no centre to search around, so the query is dropped.
		if (currentLocation == null)
		{
			return;
		}
		// When StringUtils.isTrimEmpty(keyword) holds, the search passes an empty keyword and searchNearby applies
		// its default.
		if (StringUtils.isTrimEmpty(keyword))
			searchNearby("", currentLocation.getCity(), new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
		else
			searchNearby(keyword,currentLocation.getCity(), new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
	}

	private void searchNearby(String keyword, String city,LatLng ll)
	{
		// Default keyword, applied whenever StringUtils.isTrimEmpty(keyword) holds.
		if (StringUtils.isTrimEmpty(keyword))
			keyword = "公司企业";
		// The previous search is destroyed before a new one is created, so a result can only
		// arrive for the newest request.
		if (mPoiSearch != null)
			mPoiSearch.destroy();
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(mPoiListener);
		// Searches a 1000 m radius around ll and asks for page 0 with up to 30 places.
		PoiNearbySearchOption searchOptionNearby = new PoiNearbySearchOption().location(ll).radius(1000).keyword(keyword).pageCapacity(30).pageNum(0);
		mPoiSearch.searchNearby(searchOptionNearby);
		// The list shows progress until onGetPoiResult replaces it.
		listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.progress);
	}

	private class PoiResultListener implements OnGetPoiSearchResultListener
	{
		@Override
		public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult)
		{
			poiDetailSearchResult.getPoiDetailInfoList();
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult poiDetailResult)
		{
			LatLng l = poiDetailResult.getLocation();//纬经度

		}

		@Override
		public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult)
		{

		}

		@Override
		public void onGetPoiResult(PoiResult result)
		{
			// A null list ends the result handling with the no-data view.
			List<PoiInfo> list = result.getAllPoi();
			if (list == null)
			{
				listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.noData);
				return;
			}
			else if (list.isEmpty())
				listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.noData);
			listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);

			List iPoiEntityList = listWrapper.getDataList();
			if (iPoiEntityList == null)
				return;
			// Rows are rebuilt as selectedPoi followed by the converted results; for example, 30
			// results give 31 rows with the pinned entry at index 0.
			iPoiEntityList.clear();
			if (selectedPoi != null)
				iPoiEntityList.add(0, selectedPoi);
			List suggessInfos = new ArrayList();
			for (PoiInfo poiInfo : list)
			{
				suggessInfos.add(LocationMapUtils.fromPoiInfo(poiInfo));
			}
			iPoiEntityList.addAll(suggessInfos);
			if (listWrapper.getAdapter() != null)
			{
				listWrapper.notifyDataSetChanged();
				// Selecting row 0 after the refresh marks the pinned entry, or the first result
				// when nothing is pinned.
				listWrapper.getAdapter().setSelectedIndex(0);
			}


		}
	}
}
