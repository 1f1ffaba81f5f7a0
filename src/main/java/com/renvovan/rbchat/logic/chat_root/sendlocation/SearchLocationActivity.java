/*
 * Lets the user type a keyword, look up nearby places through the AMap POI search, and send the
 * tapped place back to the caller. Each change in the search box builds a fresh query and starts
 * an asynchronous search. The shared listener shows a reply only when its query equals the latest
 * one, so replies to earlier keystrokes are dropped. Results go into one list object that is also
 * handed to the adapter, and showState switches between the list, the empty hint and the spinner.
 * A tapped PoiItem is returned with RESULT_OK under the "searchInfo" extra.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.sendlocation.impl.SearchLocationListAdapter;

import java.util.ArrayList;
import java.util.List;

import app.location2.LocationMapUtils;
import locationutil.OnItemClickListener;
import app.location2.PrefsHelper;

public class SearchLocationActivity extends DataLoadableActivity
{
	private final String tag = SearchLocationActivity.class.getSimpleName();
	
	// * UI
	private Button backButton = null;
    private EditText searchEdit = null;
    
  	private ImageView progressView = null;
  	private Animation loadingAnim = null;
  	
    private View noDataView = null;
    private TextView hintView = null;
    
    // * 本地变量
    private LatLonPoint point = null;
    
    // * data
    private PoiSearch.Query query = null;
    private RecyclerView resultList = null;
    
    /**
     * The three views that showState switches between; only one is visible at a time.
     */
    private enum ContentType{data, noData, progress};
    
    private  SearchLocationListAdapter adapter = null;
    
    /**
     * This same list object is given to the adapter when it is built and again on each setData,
     * and it is cleared and refilled in place rather than replaced.
     */
    private List pois = null;	// 加个私有数据
    private PoiSearch poiSearch = null;
    
    /**
     * Created in initListeners; searchPoi attaches whatever this holds at call time, so a search
     * must not start before initListeners has run.
     */
    private PoiSearch.OnPoiSearchListener poiListener = null;

    /**
     * Used by onResume to turn the stored location JSON back into an AMapLocation.
     */
    private Gson gson = null;


    /**
     * The centre is stored under "searchLatLonPoint" and read back in initDataFromIntent; a launch
     * without it leaves point null, so the stored location is used instead.
     */
    public static Intent createIntent(Context context, LatLonPoint searchLatLonPoint)
	{
		Intent intent = new Intent(context, SearchLocationActivity.class);
		intent.putExtra("searchLatLonPoint", searchLatLonPoint);
		return intent;
	}

    
	/**
	 * Nothing is fetched here; results arrive only through poiListener.
	 */
	@Override
	protected DataFromServer queryData(String... params) 
	{
		return null;
	}

	@Override
	protected void refreshToView(Object rc)
	{	
	}
	
	
	/* * *
	 * 开始附近位置搜索
	 *
	 * @param keywords 位置搜索关键词
	 * @param city 当前城市
	 * @param myPoint 当前位置经纬度
	 */
  	protected void searchPoi(String keywords, String city, LatLonPoint myPoint)
  	{
		//构造检索类对象PoiSearch
  		query = new PoiSearch.Query(keywords, "", city);
  		// Only the first page of up to 20 results is requested; this screen does no paging.
  		query.setPageSize(20);
  		query.setPageNum(0);
  		try
  		{
  			poiSearch = new PoiSearch(this, query);
  		}
  		catch (AMapException e)
  		{
  			// A construction failure is rethrown unchecked, so the call stops before any listener
  			// or bound is set.
  			throw new RuntimeException(e);
  		}
	  	poiSearch.setOnPoiSearchListener(poiListener);
	  		
  		// Without a centre, the search is limited only by keyword and city, and the city may be
  		// empty.
  		if (myPoint != null)
  			poiSearch.setBound(new PoiSearch.SearchBound(myPoint, 1000, true));//设置搜索区域为其实点附近1000米范围内
	  		
  		//调用POI搜索类的异步搜索方法
  		poiSearch.searchPOIAsyn();
  		
  		// The spinner is shown once the request is sent; the listener later replaces it with the
  		// list or the empty hint.
  		showState(ContentType.progress);
  	}
  	
  	public void showHint(String hintStr){
  		hintView.setText(hintStr);
  	}
    
  	/**
  	 * The spinner animation starts only in the progress state and is cleared in the other two, so
  	 * it never keeps running while hidden.
  	 */
  	public void showState(ContentType state)
  	{
  		switch(state)
		{
  			case data:
  	  			resultList.setVisibility(View.VISIBLE);
  	  			progressView.setVisibility(View.GONE);
  	  			progressView.clearAnimation();
  	  			noDataView.setVisibility(View.GONE);
  	  			break;
  			case noData:
  	  			resultList.setVisibility(View.GONE);
  	  			progressView.setVisibility(View.GONE);
  	  			progressView.clearAnimation();
  	  			noDataView.setVisibility(View.VISIBLE);
  				break;
  			case progress:
  	  			resultList.setVisibility(View.GONE);
	  			progressView.setVisibility(View.VISIBLE);
	  			progressView.startAnimation(loadingAnim);
	  			noDataView.setVisibility(View.GONE);
	  			break;
		}
  	}
  	
  	public void showEmpty(String tips)
  	{
  		showHint(tips);
  		showState(ContentType.noData);
  	}
  	

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		finish();
	}
	
  	@Override
  	protected void onDestroy()
  	{
  		super.onDestroy();
  		if (poiSearch != null)
  		{
  			poiSearch = null;
  		}
  	}
  	
  	/**
  	 * Filled from preferences in onResume and used for the city and centre when no point was
  	 * passed in.
  	 */
  	public AMapLocation location;
  	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Loaded at most once; a parse failure is logged and leaves location null, so searches
		// then use no city and no bound.
		if(location == null){
			String str = PrefsHelper.getPref(this, "locationInfo");
			if(!TextUtils.isEmpty(str)){
				try{
					location = gson.fromJson(str, AMapLocation.class);
				}catch (Exception e) {
					Log.w(tag, e);
				}
			}
		}
	}

	@Override
	protected void initDataFromIntent()
	{
 		point = (LatLonPoint)this.getIntent().getParcelableExtra("searchLatLonPoint");
	}

	@Override
	protected void initListeners()
	{
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.chatting_location_search_activity_iv_back:
					{
						SearchLocationActivity.this.finish();
					}
					break;
				}
			}
		});
		
		searchEdit.addTextChangedListener(new TextWatcher()
  		{
			@Override
			public void afterTextChanged(Editable s)
			{
  				if(s != null)
  				{
	  	        	// Emptying the box sets query to null, so any reply still in flight no longer
	  	        	// matches and is dropped; the list is then shown empty.
	  	        	if(s.length() == 0)
	  	        	{
	  		  	        query = null;
	  		  	        showState(ContentType.data);
	  		  	        pois.clear();
	  		  	        adapter.setData(pois, "");
	  	        	}
	  		   	    else
	  		   	    {
						// The centre is chosen in order: the caller's point with no city, then the
						// stored location with its city, then no bound at all. For example, with
						// no point passed and a stored location, the search is bounded to 1000 m
						// around the stored coordinates.
						if (point != null)
						{
							searchPoi(s.toString(), "", point);
						}
						else
						{
	  			 	        if(location != null){
	  			 	        	searchPoi(s.toString(), location.getCity(), new LatLonPoint(location.getLatitude(), location.getLongitude()));
	  			 	        }else{
	  			 	        	searchPoi(s.toString(), "", null);
	  			 	        }
						}
	  		   	    }
  				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
        });
  		
		adapter.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(int position)
			{
				// position indexes pois; the caller reads the PoiItem from the "searchInfo" extra.
				PoiItem poiItem = (PoiItem) pois.get(position);
				if (poiItem != null)
				{
					Intent intent = new Intent();
					intent.putExtra("searchInfo", poiItem);
					SearchLocationActivity.this.setResult(RESULT_OK, intent);
					finish();
				}
			}
			
		});
			
		poiListener = new PoiSearch.OnPoiSearchListener()
		{
			@Override
			public void onPoiSearched(PoiResult result, int rCode)
			{
				// 1000 is treated as success; any other code becomes a message through
				// LocationMapUtils.
				if(rCode == 1000)
				{
					if(result != null && result.getQuery() != null)
					{
						// A reply for an older query falls through without any change, leaving the
						// spinner until the matching reply arrives.
						if(result.getQuery().equals(query))
						{
							showState(ContentType.data);
							
							if (pois != null)
							{
								pois.clear();
							}
							
							if(result.getPois().size() > 0)
							{
								pois.addAll(result.getPois());
					  			if(adapter != null)
					  			{
					  				adapter.setData(pois, searchEdit.getText().toString().trim());
					  				resultList.smoothScrollToPosition(0);
					  			}
							}
							else
							{
								showEmpty("没有找到您想要的位置");
							}
						}
					}
					else
					{
						showEmpty("没有返回正确的结果");
					}
				}
				else
				{
					// 有问题哦
					showEmpty(LocationMapUtils.getSearchErrorMessage(rCode));
				}
			}
			
			@Override
			public void onPoiItemSearched(PoiItem item, int rCode)
			{
			}
		};
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.chatting_get_location_search_activity);

		backButton = (Button) findViewById(R.id.chatting_location_search_activity_iv_back);
	    searchEdit = (EditText) findViewById(R.id.chatting_location_search_activity_et_search);
	    resultList = (RecyclerView) findViewById(R.id.chatting_location_search_activity_recyclerview);
	    
	    loadingAnim = AnimationUtils.loadAnimation(this, R.anim.widget_loading_big1);
		progressView = (ImageView) findViewById(R.id.chatting_location_search_activity_progress_view);
		
		noDataView = findViewById(R.id.chatting_location_search_activity_nodata_LL);
	    hintView = (TextView) findViewById(R.id.chatting_location_search_activity_nodata_hintView);
	    
	    // The list is created here because initListeners and the adapter both depend on it.
	    pois = new ArrayList();  // 新建一个空数组
	    adapter = new SearchLocationListAdapter(this, pois);
	    resultList.setLayoutManager(new LinearLayoutManager(this));
	    resultList.setAdapter(adapter);
		gson = new Gson();

		// Focus and a keyboard that stays visible open the screen ready for typing; a failure here
		// is only logged.
		try {
			searchEdit.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}catch (Exception e){
			Log.w(tag, e);
		}
	}
}
