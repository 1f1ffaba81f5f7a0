/*
 * Holds one emoji of an emoji pack: its descriptor text, its image file name and the loaded
 * Drawable. It has no parsing of its own and is filled through the full constructor, or through
 * the no-arg one plus setters.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * 表情包内的表情数据模型。
 */
public class FaceEntity implements Serializable
{
	/**表情描述符*/
	private String desc;
	/**表情图片文件名**/
	private String fileName;
	/**表情图片*/
	private Drawable image;
	
	
	public String getDesc()
	{
		return desc;
	}
	public String getFileName()
	{
		return fileName;
	}
	public Drawable getImage()
	{
		return image;
	}
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	public void setImage(Drawable image)
	{
		this.image = image;
	}

	public FaceEntity(String desc, String fileName, Drawable image)
	{
		super();
		this.desc = desc;
		this.fileName = fileName;
		this.image = image;
	}
	public FaceEntity()
	{
	}
}
