/*
 * Loads the emoji face catalogue once, when the object is built. The JSON asset is parsed with
 * Gson into FaceEntity objects, each entity gets its picture decoded from the assets folder and
 * attached as a drawable, and the results are appended to the list that getFaceList hands out.
 * Parse and image failures are only logged, so the list can be empty or hold faces with no image.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 所有表情对象的缓存与数据提供者。
 */
public class FaceDataProvider
{
    /** * 日志的tag. */
    private final static String logTag = FaceDataProvider.class.getSimpleName();
    /**
     *  表情列表数据. 
     */
    private ArrayList faceList = new ArrayList();;	
    
    /**
     * Used for both the asset reads and the Resources behind each BitmapDrawable, so it must be
     * set before loadFaces runs, which the constructor ensures.
     */
    private Context context = null;
    
    public FaceDataProvider(Context context)
    {
    	this.context = context;
    	
    	// 加载所有表情对象
    	loadFaces();
    }
    
    /**
     * 加载所有表情对象.
     */
    private void loadFaces()
	{
    	String json = WidgetUtils.readAssetString(this.context, "face/face_data.json");
    	ArrayList<FaceEntity> faceColletion = parseFaces(json);
		// 将加载到的表情列表对象存起来
		faceList.addAll(faceColletion);
		
		Log.d(logTag, "表情数据加载完成了");
	}
    
	private void loadFaceImage(FaceEntity faceEntity, String imgUrl, int w, int h)
	{
		Bitmap bitmap = WidgetUtils.loadAssetBitmap(this.context, imgUrl.replace("file:///android_asset/", ""), w, h);
		if(bitmap != null)
		{
			try 
			{
				faceEntity.setImage(new BitmapDrawable(this.context.getResources(), bitmap));
			} 
			catch (Exception e) 
			{
				Log.w(logTag, "加载表情图片，将Bitmap对象转化为Drawable对象时出错了:"+ e.toString());
			}
		}
		else
			Log.w(logTag,"读取表情bitmap时为null");
	}

    private ArrayList parseFaces(String jsonString)
    {
    	ArrayList all = new ArrayList();

        try
        {
        	Gson gson = new Gson();
        	Type type = new TypeToken<ArrayList<FaceEntity>>(){}.getType();
			// If fromJson throws, all keeps the empty list created above. If the image loop throws
			// later, the parsed list is still returned, with the remaining entries left without
			// images.
			all = gson.fromJson(jsonString, type);
            
            for(FaceEntity f : (ArrayList<FaceEntity>) all)
            {
                String fullLocalFaceImageFileName = "file:///android_asset/face/emoji/" + f.getFileName();
            	loadFaceImage(f, fullLocalFaceImageFileName, 0, 0);
            }
        } 
        catch (Exception e)
        {
            Log.w(logTag, "解析表情数据字符串为数组时出错了:"+ e);
        }
        
        return all;
    }
    
    /**
     * 获得所有表情对象集合.
     */
    public ArrayList getFaceList()
    {
    	// Returns the cached list itself rather than a copy, so callers share and can change it.
    	return this.faceList;
    }
}
