/*
 * Lets the user fine-tune a location to send by choosing from nearby AMap POIs, with the first row
 * standing for the current position. Once location permission is granted, it either uses a
 * location passed in the intent or starts the locator. Either path sets selectedPoi and calls
 * startPoiSearch for a bounded, paged search. A single PoiResultHandler fills the list wrapper; on
 * a fresh first page it puts selectedPoi at the top and selects it, and the confirm button follows
 * the list selection. The search button opens SearchLocationActivity with request 1013, and the
 * POI it returns becomes the new centre.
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

import com.amap.api.location.AMapLocation;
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
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.sendlocation.impl.GetLocationPOIListAdapter;
import com.renvovan.rbchat.logic.chat_root.sendlocation.impl.GetLocationPOIListUIWrapper;

import app.location.AmapLocator;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.location2.LocationMapUtils;
import locationutil.OnItemClickListener;

import app.permission.PermissionHelper;

import appinfo.AppInfo;

/**
 * 发送位置功能的"位置微调"界面：可对用户当前的位置进行微调。
 * <p>
 * 本界面使用高德地图SDK提供的POI（Point of Interest ，即“兴趣点”）搜索实现，
 * 列表中未找到合适的位置时，用户可自行搜索。
 *
 * @see AmapLocator
 */
public class TuningLocationActivity extends DataLoadableActivity {

	private static final String TAG = "TuningLocationActivity";
	
	//=locationHelper-beg
	/** 高德地图sdk的定位工具类 */
	private AmapLocator locationHelper; 
	/** 由调用方传入的位置信息 */
	private AMapLocation location;
	
	/**
	 * Opens the keyword search screen.
	 */
	private Button leftButton;
	/**
	 * Confirms the selected row and returns it to the caller.
	 */
	private Button rightButton;
	
	private static final float defaultZoomSize = 14.f;
	private float zoomLevel = defaultZoomSize;
	
	// 来自于 “OutSignActivity” 界面
	private static final String UIRelatedConstants_FROM_OUTSIGN_ACTIVITY = "OutSignActivity";
	/**
	 * Caller tag set by createIntentFrom; when it equals the OutSignActivity constant, confirming
	 * returns the raw POI instead of a LocationMeta.
	 */
	private String fromSource = null;
	
	/**
	 * One listener serves both title buttons and branches on the view id.
	 */
	private View.OnClickListener clickListener = null;
	//=locationHelper-end
	
	/** 当前作为"当前位置"放在列表首位的POI */
	private PoiItem selectedPoi;
	
	/** 微调列表的封装类 */
	private GetLocationPOIListUIWrapper listWrapper;
	
	//=poi-beg
	/** 高德地图sdk POI 搜索条件 */
	private PoiSearch.Query query;
	/** 高德地图sdk POI 搜索对象 */
	private PoiSearch poiSearch;
	/** 高德地图sdk POI 搜索结果处理器 */
	private PoiResultHandler poiSearchListener;
	/** （高德地图sdk）经纬度转换成地址信息的结果监听器 */
	private GeocodeSearch.OnGeocodeSearchListener geocodeListener;
	//=poi-end
	
	private int pageNum;
	/**
	 * Page total from the latest matching reply. It starts at 0, so only page 0 can be requested
	 * until a reply has arrived.
	 */
	private int pageCount;
	
	private boolean userPicked = false;
	
	
	//=构造方法-beg
	public static Intent createIntent(Context context, AMapLocation location)
	{
		Intent intent = new Intent(context, TuningLocationActivity.class);
		// Read in initDataFromIntent; when present, the screen searches around this location
		// instead of starting the locator.
		intent.putExtra("amapLocation", location);
		return intent;
	}
	
	/**
	 * 从 “OutSignActivity” 界面传入
	 */
	public static Intent createIntentFrom(Context context, String from)
	{
		// No location extra is added, so the screen locates the user itself.
		Intent intent = new Intent(context, TuningLocationActivity.class);
		intent.putExtra("from", from);
		return intent;
	}
	//=构造方法-end
	

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Nothing is fetched here; POI results arrive through PoiResultHandler.
		return null;
	}

	@Override
	protected void refreshToView(Object rc)
	{	
	}

	/**
	 * 使用高德SDK开始POI信息搜索.
	 * <p>
	 * 此方法是 {@link PoiSearch#searchPOIAsyn()}的封装，支持UI列表的分页数据绑定。
	 *  
	 * @param isClearCurrentData 传入true时，本次查询得到的结果将首先清空全局List数据再用于后续UI的绑定展示（查询全新关键字等用法时）
	 *                           ，否则不首先清空List（比如滑到ListView底部时请求下一页的新数据时，传false）
	 * @param keywords 要查询的关键字
	 * @param city 当前城市
	 * @param geoPoint 当前位置经纬度
	 * 
	 * @see SearchLocationActivity#searchPoi(String, String, LatLonPoint)
	 * @see PoiSearch#searchPOIAsyn()
	 */
  	protected void startPoiSearch(boolean isClearCurrentData, String keywords, String city, LatLonPoint geoPoint) 
  	{
  		// A new query object is built on every call, including page requests, and the handler
  		// accepts only replies matching this latest object. A fixed category string is passed as
  		// the type, and the page size is 30.
  		query = new PoiSearch.Query(keywords, "公司企业", city);
  		query.setPageSize(30);
  		// A fresh search restarts at page 0, and a follow-up asks for the next page. For example,
  		// after a reply with pageCount 2, follow-up calls request pages 1 and 2; the next call
  		// makes pageNum 3 and returns without searching.
  		if(isClearCurrentData) {
  			pageNum = 0;
  		} else {
  			pageNum++;
  		}
  		
  		// 已翻页超出总页数时干掉本次调用
  		if(pageNum > pageCount)
  			return;
  		
  		query.setPageNum(pageNum);
  		
  		try {
  			poiSearch = new PoiSearch(this, query);
  		}catch (AMapException e) {
  			throw new RuntimeException(e);
  		}

  		// The shared handler reads this flag when the reply arrives, so it must be set before the
  		// search starts.
  		poiSearchListener.setClearFirst(isClearCurrentData);
  		
	  	poiSearch.setOnPoiSearchListener(poiSearchListener);
  		if(geoPoint != null)
  			poiSearch.setBound(new PoiSearch.SearchBound(geoPoint, 1000, true));//设置搜索区域为其实点附近1000米范围内
	  		
  		//调用POI搜索类的异步搜索方法
  		poiSearch.searchPOIAsyn();
  		
  		listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.progress);
  	}
  	
  	
  	/** 搜索界面（由{@link #leftButton}打开）返回结果时 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A search screen closed without a result may return no intent, and then nothing changes.
		if(data == null)
			return;

		try 
		{
			// 1013 is the request code used when leftButton opens SearchLocationActivity.
			if (1013 == requestCode)// 如果这个值匹配上，则直接处理
			{
				selectedPoi = (PoiItem) data.getParcelableExtra("searchInfo");
				if (selectedPoi != null)
				{
					userPicked = false;
					// The picked POI becomes the top row and the centre of a fresh empty-keyword
					// search. The city comes from the locator, or is empty when it has no fix.
					startPoiSearch(true, "", locationHelper.getLocation() != null ? locationHelper.getLocation().getCity() : "", selectedPoi.getLatLonPoint());
				}
			}
		}
		catch (Exception e) {
			// Any failure here, including the unchecked exception startPoiSearch can throw, is
			// only logged.
			Log.w(TAG, e);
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
		
		// Locating and the first search start only from the permission callbacks, not directly
		// here.
		requestPermissions();
	}

	/**
	 * Stops locating before destroying the locator; locationHelper is created in initViews and is
	 * used here without a null check.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		//=locationHelper-begin
		locationHelper.stopLocation();
		//=locationHelper.end
		
		poiSearch = null;
		// 销毁定位工具对象
		locationHelper.destroy();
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
	protected void initDataFromIntent()
	{
		// A null location, as with createIntentFrom, makes the permission callback start the
		// locator instead.
		this.location = (AMapLocation)this.getIntent().getParcelableExtra("amapLocation");
		this.fromSource = this.getIntent().getStringExtra("from");	
	}
	
	@Override
	protected void initListeners()
	{
		//=listener of poi-beg
		poiSearchListener = new PoiResultHandler();

		//定义经纬度转换成地址信息的结果监听器
		geocodeListener = new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode) {
			}

			// On success the list is replaced with the reverse-geocoded POIs, the address-derived
			// POI is inserted as row 0 and selected, and error codes become a hint through
			// LocationMapUtils.
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				Log.w(TAG, ">>>>>>>>>>> onRegeocodeSearched 返回了，i=" + rCode);
				// 当成功收到数据时
				if (rCode == 1000) {
					if (result != null) {
						listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);
						selectedPoi = LocationMapUtils.fromRegeocodeResult(result);

						List pois = listWrapper.getDataList();
						if (pois != null) {
							pois.clear();
						}
						pois.addAll(result.getRegeocodeAddress().getPois());

						// 把"当前位置"添加到POI列表最顶部
						if(selectedPoi != null)
							pois.add(0, selectedPoi);

						listWrapper.notifyDataSetChanged();
						// 默认选中首个"当前位置"
						listWrapper.getAdapter().setSelectedIndex(0);
					} else
						listWrapper.showHint("返回的结果为空");
				}
				else
					listWrapper.showHint(LocationMapUtils.getSearchErrorMessage(rCode));
			}
		};
		//=listener of poi-end
		
	    listWrapper.getAdapter().setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(int position)
			{
				// An out-of-range position or a bad cast ends in the catch, which logs it and
				// shows a generic toast.
				try {
					userPicked = false;
					PoiItem item = (PoiItem) listWrapper.getDataList().get(position);
				} catch (Exception e) {
					Log.w(TAG, e);
					Toast.makeText(TuningLocationActivity.this, "未知错误！", Toast.LENGTH_LONG).show();
				}
			}
		});	
	    
	    //=button-clicks-listener-begin
	    this.clickListener = new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// Read once per click; the confirm branch indexes it with the adapter's selected
				// position.
				final List pois = listWrapper.getDataList();
				
				switch(v.getId()){						
					// Its result comes back through onActivityResult with code 1013.
					case R.id.widget_title_left_generalBtn:{
						Intent intent = new Intent(TuningLocationActivity.this, SearchLocationActivity.class);
						startActivityForResult(intent, 1013);
					}
					break;		
					
					case R.id.widget_title_right_generalBtn:{
						final GetLocationPOIListAdapter adapter = listWrapper.getAdapter();
						final int currentIndex = adapter.getSelectedIndex();
						// A negative index means no row is selected, so the user gets a warning
						// instead of a result.
						if(currentIndex >= 0) {
							// The result depends on the caller: OutSignActivity gets the selected
							// PoiItem under "searchInfo", and any other caller gets the adapter's
							// LocationMeta under "selected_location".
							final LocationMeta selectedLoaction = adapter.getSelectedLocation();

							//=new-beg
							Intent intent = new Intent();
							// from "OutSignActivity"
							if(UIRelatedConstants_FROM_OUTSIGN_ACTIVITY.equals(fromSource))
								intent.putExtra("searchInfo", (Parcelable) pois.get(currentIndex));
							// from other
							else {
								intent.putExtra("selected_location", (LocationMeta) selectedLoaction);
							}
							TuningLocationActivity.this.setResult(Activity.RESULT_OK, intent);
							finish();
							//=new-end-
						} else {
							WidgetUtils.showToast(TuningLocationActivity.this , "未选择地址！"
									, WidgetUtils.ToastType.WARN);
						}
					}
					break;
				}
			}
		};		
	    leftButton.setOnClickListener(clickListener);
	    rightButton.setOnClickListener(clickListener);
		//=button-clicks-listener-end
	}
	
	
	/**
	 * Greys the confirm button out and disables it, so clicks do nothing.
	 */
	private void disableConfirm() {
		rightButton.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
		rightButton.setTextColor(getResources().getColor(R.color.white_50transparent));
		rightButton.setEnabled(false);
	}
	
	/**
	 * Used both at start-up and on each selection change, so the button's look and enabled state
	 * always change together.
	 */
	private void setConfirmEnabled(boolean enabled) {
		if (enabled) {
			rightButton.setBackgroundResource(R.drawable.common_btn_red_2018);
			rightButton.setTextColor(getResources().getColor(R.color.white));
			rightButton.setEnabled(true);
		} else {
			disableConfirm();
		}
	}
	
	/**
	 * 根据AMapSDK定位得到的当前位置信息进行周边POI搜索。
	 * <p>
	 * 定位成功后被调用。
	 */
	private void locateCurrent() {
		// currentLocation is used without a null check, so this relies on the locator holding a
		// fix whenever onLocationReceived calls it.
		final AMapLocation currentLocation = locationHelper.getLocation();

		// 以当前位置作为"当前POI"
		userPicked = false;
		selectedPoi = LocationMapUtils.fromAmapLocation(currentLocation);
		// 以当前位置进行周边的POI搜索
		startPoiSearch(true, "", currentLocation.getCity(), new LatLonPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
	}

	/**
	 * 动态权限申请。
	 */
	private void requestPermissions(){
		// The first observer runs when permission is granted. The second runs on denial with the
		// list of refused permission names, which is formatted with the app name into the hint
		// text.
		PermissionHelper.requestLocationPermission(TuningLocationActivity.this, new Observer() {
					@Override
					public void update(Observable observable, Object o) {
						// With no location from the intent, the locator starts and locateCurrent
						// runs when it reports a fix; otherwise the given location is used at
						// once, in the same way locateCurrent uses a fresh fix.
						if (location == null) {
							locationHelper.startLocation();
						} else {
							userPicked = false;
							selectedPoi = LocationMapUtils.fromAmapLocation(location);
							startPoiSearch(true, "", location.getCity(), new LatLonPoint(location.getLatitude(), location.getLongitude()));
						}
					}
				}, new Observer() {
					@Override
					public void update(Observable observable, Object o) {
						List nameList = (List) o;
						String content = MessageFormat.format(getResString(R.string.rb_permission_setting_content), AppInfo.getAppName(TuningLocationActivity.this), nameList);
						listWrapper.showHint(content);
					}
				});
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.titleBarResId = R.id.tuning_location_activity_titleBar;// 要加此行
		setContentView(R.layout.tuning_location_activity);

		//=title
		setTitle("位置微调");
		leftButton = getCustomTitleBar().getLeftGeneralButton();
		rightButton = getCustomTitleBar().getRightGeneralButton();

		//=right-view-beg
		rightButton.setVisibility(View.VISIBLE);
		// A right margin of 15 dp and a height of 32 dp are converted to pixels for the screen
		// density.
		WidgetUtils.setMargins(rightButton, 0, 0, WidgetUtils.dip2px(this, 15), 0);

		WidgetUtils.setHeight(rightButton, WidgetUtils.dip2px(this, 32));
		rightButton.setText("确认");
		// 一开始定位未成功的时候，"确认"按钮为灰色
		setConfirmEnabled(false);

		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.common_title_btn_search);
		//=right-view-end

		listWrapper = new GetLocationPOIListUIWrapper(this) {
			@Override
			protected void onSelectionChanged() {
				// Keeps the confirm button enabled exactly while the adapter reports a selected
				// index of 0 or more.
				int currentIndex = adapter.getSelectedIndex();
				setConfirmEnabled(currentIndex >= 0);
			}
		};

		locationHelper = new AmapLocator(this, true){
			@Override
			protected void onLocationError(String errorMessage) {
				// Locator errors are shown as the list hint.
				listWrapper.showHint(errorMessage);
			}

			@Override
			protected void onLocationReceived() {
				// Each call rebuilds the list as a fresh first page around the new fix.
				locateCurrent();
			}
		};
	}
	
	/**
	 * 此监听器用于处理POI搜索结果并呈现在列表中。
	 * 
	 * @see TuningLocationActivity#startPoiSearch(boolean, String, String, LatLonPoint)
	 */
	class PoiResultHandler implements PoiSearch.OnPoiSearchListener{
		/**
		 * Set by startPoiSearch before each request and read when the reply arrives; true means
		 * the reply starts a new list.
		 */
		private boolean clearFirst;
		
		/**
		 * @param clearFirst 传入true时，新搜索数据返回后
		 * 							，会先清空数据源再添加数据，一般用于分页查询中的第一页数据，
		 * 						                        否则不清空数据源，主要用于分页查询中的第二页及以后的数据。
		 */
		public void setClearFirst(boolean clearFirst) {
			this.clearFirst = clearFirst;
		}

		@Override
		public void onPoiSearched(final PoiResult result, final int rCode) {
			// 返回1000表示成功
			if (rCode == 1000) {
				if (result != null && result.getQuery() != null) {
					// The page total is recorded only when the reply belongs to the current query.
					if (result.getQuery().equals(query)) {
						pageCount = result.getPageCount();
						listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);

						List pois = listWrapper.getDataList();

						// On a first page the list is rebuilt with selectedPoi as row 0 followed
						// by the results, and later pages are appended. For example, a first page
						// of 30 gives 31 rows with the current position at index 0, and a second
						// page of 30 makes 61.
						if(clearFirst && pois != null) {
							pois.clear();
							// 把"当前位置"添加到POI列表最顶部
							if(selectedPoi != null)
								pois.add(0, selectedPoi);
						}

						pois.addAll(result.getPois());

						if(listWrapper.getAdapter() != null) {
							listWrapper.notifyDataSetChanged();
							// 默认选中首个"当前位置"
							if(clearFirst)
								listWrapper.getAdapter().setSelectedIndex(0);
						}
					}
				}
				else
					listWrapper.showHint("没有返回正确的结果");
			} 
			else
				listWrapper.showHint(LocationMapUtils.getSearchErrorMessage(rCode));
		}

		@Override
		public void onPoiItemSearched(PoiItem arg0, int arg1) {
		}
	}
}
