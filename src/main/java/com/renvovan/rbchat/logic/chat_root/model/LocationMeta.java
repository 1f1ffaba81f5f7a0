/*
 * Holds a shared location (title, address text, latitude, longitude and the file name of its
 * preview image) and is rebuilt from a message body by fromJSON, which Message uses for type 8.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 消息携带位置信息时的数据模型。
 */
public class LocationMeta implements Serializable
{
	private String locationTitle;
	private String locationContent;
	/**
	 * Coordinates are plain doubles, so a JSON body lacking them leaves 0.0 rather than null.
	 */
	private double latitude;
	private double longitude;
	
	/**
	 * 位置预览图片的文件名。
	 */
	private String prewviewImgFileName;
	
	public double getLatitude()
	{
		return latitude;
	}
	public String getLocationContent()
	{
		return locationContent;
	}
	public String getLocationTitle()
	{
		return locationTitle;
	}
	public double getLongitude()
	{
		return longitude;
	}
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	public void setLocationContent(String locationContent)
	{
		this.locationContent = locationContent;
	}
	public void setLocationTitle(String locationTitle)
	{
		this.locationTitle = locationTitle;
	}
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
	public String getPrewviewImgFileName()
	{
		return prewviewImgFileName;
	}
	public void setPrewviewImgFileName(String prewviewImgFileName)
	{
		this.prewviewImgFileName = prewviewImgFileName;
	}

	/**
	 * Keys in the JSON must match the field names, including prewviewImgFileName as spelled.
	 */
	public static LocationMeta fromJSON(String json)
	{
		Gson gson = new Gson();
		return gson.fromJson(json, LocationMeta.class);
	}
}
