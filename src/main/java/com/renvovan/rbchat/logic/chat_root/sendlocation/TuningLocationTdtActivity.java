package com.renvovan.rbchat.logic.chat_root.sendlocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.PoiItem;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.compose.network.ResultCallback;
import com.lanbevex.module_sign.activity.sign.out.tuningLoc.TdtApiResult;
import com.lanbevex.module_sign.activity.sign.out.tuningLoc.TdtPoi;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.SearchInputView;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.sendlocation.impl.GetLocationPOIEntity;
import com.renvovan.rbchat.logic.chat_root.sendlocation.impl.GetLocationPOIListAdapter;
import com.renvovan.rbchat.logic.chat_root.sendlocation.impl.GetLocationPOIListUIWrapper;

import locationutil.OnPoiItemClickListener;
import app.location2.LocationPoiMapper;
import app.permission.PermissionHelper;
import appinfo.AppInfo;
import api.TdtApi;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 使用天地图的当前地址位置微调Activity.
 *
 */
public class TuningLocationTdtActivity extends DataLoadableActivity
{
	private final static String logTag = TuningLocationTdtActivity.class.getSimpleName();


	/** 确认按钮 */
	private Button confirmButton;
	/**
	 * Place picked in SearchLocationActivity. It becomes index 0 the next time a first page (page
	 * 0) is loaded.
	 */
	private PoiItem selectedPoi;
	/** POI列表包裹器 */
	private GetLocationPOIListUIWrapper listWrapper;
	/** 小眼镜招牌键搜索输入组件 */
	private SearchInputView searchInput;

	/**
	 * Value of the "from" extra. "OutSignActivity" changes which result extra confirm returns.
	 */
	private String fromSource;

	/**
	 * Only deviceLocation drives searches. When it is null, searchPois shows an error toast and
	 * requests nothing.
	 */
	private Location deviceLocation; // 手机GPS
	private AMapLocation amapLocation; // 高德地图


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
			if (data != null && requestCode == 1013)
			{
				// Only stored here. The list changes on the next page-0 search, such as a keyword
				// search.
				selectedPoi = data.getParcelableExtra("searchInfo");
			}
		}
		catch (Exception e)
		{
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
		requestLocationPermission();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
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
		// createIntent only puts "andLocation" and "from", so amapLocation stays null unless a
		// caller adds "amapLocation" itself.
		amapLocation = getIntent().getParcelableExtra("amapLocation");
		deviceLocation = getIntent().getParcelableExtra("andLocation");
		fromSource = getIntent().getStringExtra("from");
	}

	@Override
	protected void bindListeners()
	{

		listWrapper.getAdapter().setOnItemClickListener(new OnPoiItemClickListener()
		{
			@Override
			public void onItemClick(int position)
			{
				try
				{
					PoiItem poiItem = (PoiItem) listWrapper.getDataList().get(position);
				}
				catch (Exception e)
				{
					Log.w(logTag, e);
					Toast.makeText(TuningLocationTdtActivity.this, "未知错误！", Toast.LENGTH_LONG).show();
				}
			}
		});
		confirmButton.setOnClickListener(clickListener);
		searchInput.setOnQueryTextListener((query)->{
			searchByKeyword(query);
		});
	}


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
		setContentView(R.layout.tuning_location_tdt_activity);
		setTitle("位置微调");

		confirmButton = getTitleBar().getRightGeneralButton();
		confirmButton.setVisibility(View.VISIBLE);
		WidgetUtils.setMargins(confirmButton, 0, 0, WidgetUtils.dip2px(this, 15f), 0);
		WidgetUtils.setHeight(confirmButton, WidgetUtils.dip2px(this, 32f));
		confirmButton.setText("确认");
		setConfirmButtonEnabled(false);
		searchInput = findViewById(R.id.search_input_view);

		listWrapper = new GetLocationPOIListUIWrapper(this)
		{
			@Override
			protected void onSelectionChanged()
			{
				int selectedIndex = adapter.getSelectedIndex();
				TuningLocationTdtActivity.this.setConfirmButtonEnabled(selectedIndex >= 0);
			}
		};
	}

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{

			List list = listWrapper.getDataList();
			switch (v.getId())
			{
				case R.id.widget_title_left_generalBtn:
				{
					Intent intent = new Intent(TuningLocationTdtActivity.this, SearchLocationActivity.class);
					startActivityForResult(intent, 1013);
				}
				break;
				case R.id.widget_title_right_generalBtn:
				{
					GetLocationPOIListAdapter adapter = listWrapper.getAdapter();
					int selectedIndex = adapter.getSelectedIndex();
					if (selectedIndex >= 0)
					{
						LocationMeta loc = adapter.getSelectedLocation();
						Intent data = new Intent();
						// When from is "OutSignActivity", the caller gets the raw list entry under
						// "searchInfo". All other callers get a LocationMeta under
						// "selected_location".
						if("OutSignActivity".equals(fromSource))
							data.putExtra("searchInfo", (Parcelable) list.get(selectedIndex));
						else
							data.putExtra("selected_location", loc);
						TuningLocationTdtActivity.this.self().setResult(Activity.RESULT_OK, data);
						TuningLocationTdtActivity.this.finish();
					}
					else
					{
						WidgetUtils.showToast(TuningLocationTdtActivity.this.self(), "未选择地址！", WidgetUtils.ToastType.WARN);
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
	 * Builds the launch intent. Its keys must stay in step with readIntentExtras.
	 */
	public static Intent createIntent(Context context, Location location, String from)
	{
		Intent intent = new Intent(context, TuningLocationTdtActivity.class);
		intent.putExtra("andLocation",location);
		intent.putExtra("from",from);
		return intent;
	}

	private void requestLocationPermission()
	{
		PermissionHelper.requestLocationPermission(this, new Observer()
		{
			@Override
			public void update(Observable o, Object res)
			{
				// Once permission is granted, the first search uses keyword 公司 from page 0.
				searchPois("公司",  0);
			}
		}, new Observer()
		{
			@Override
			public void update(Observable o, Object res)
			{
				List<String> mPermissionList = (List<String>) res;
				String content = MessageFormat.format(TuningLocationTdtActivity.this.getResString(R.string.rb_permission_setting_content), AppInfo.getAppName(TuningLocationTdtActivity.this), mPermissionList);
				;
				listWrapper.showErrorMessage(content);
			}
		});
	}

	private void searchPois(String keyWord,int page)
	{
		if(deviceLocation == null)
		{
			com.eva.android.widget.WidgetUtils.showToast(self(),"未获取到定位信息！", com.eva.android.widget.WidgetUtils.ToastType.ERROR);
			return;
		}
		// pointLonlat puts longitude first, as in "121.5,31.2". start is the page argument, and
		// count caps each page at 20.
		listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.progress);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("keyWord", keyWord == null ? "" : keyWord);
		params.put("pointLonlat", deviceLocation.getLongitude()+","+deviceLocation.getLatitude());
		params.put("start", page);
		params.put("count", 20);
		TdtApi.INSTANCE.searchPoi(params, new ResultCallback<TdtApiResult>()
		{
			@Override
			public void onResponse(@Nullable TdtApiResult body, @Nullable Integer statusCode, @Nullable String message)
			{
				// A missing body or an empty POI list shows the empty state. The list contents are
				// only touched when POIs came back.
				if (body == null|| body.getPois() == null || body.getPois().isEmpty())
				{
					listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.noData);
				}
				else
					listWrapper.setContentType(GetLocationPOIListUIWrapper.ContentType.data);

				if (body != null && body.getPois() != null)
				{
					List iPoiEntityList = listWrapper.getDataList();
					// Page 0 replaces the list, with selectedPoi at the head when set. Later pages
					// append after the existing entries.
					if(page == 0 && iPoiEntityList != null)
					{
						iPoiEntityList.clear();
						if(selectedPoi != null)
							iPoiEntityList.add(0,selectedPoi);
					}
					List suggessInfos = new ArrayList();
					for(TdtPoi poi:(List<TdtPoi>) body.getPois())
					{
						// Entries that LocationPoiMapper.fromTdtPoi maps to null are dropped.
						GetLocationPOIEntity poiEntity = LocationPoiMapper.fromTdtPoi(poi);
						if(poiEntity != null)
							suggessInfos.add(poiEntity);
					}
					iPoiEntityList.addAll(suggessInfos);
					if (listWrapper.getAdapter() != null)
					{
						listWrapper.notifyDataSetChanged();
						listWrapper.getAdapter().setSelectedIndex(0);
					}
				}
			}
		});
	}

	// 根据关键字搜索附近poi
	private void searchByKeyword(String keyword)
	{
		// When StringUtils.isTrimEmpty(keyword) holds, the default keyword 公司 is used. Every keyword search restarts
		// at page 0.
		if (StringUtils.isTrimEmpty(keyword))
			searchPois("公司", 0);
		else
			searchPois(keyword, 0);
	}
}
