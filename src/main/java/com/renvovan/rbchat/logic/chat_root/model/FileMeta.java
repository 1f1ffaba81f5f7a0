/*
 * Describes a file carried by a message (name, MD5, length and local path) and is rebuilt from the
 * message body by fromJSON, which Message uses for types 5 and 6.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import com.google.gson.Gson;

/**
 * 消息携带文件时的数据模型。
 */
public class FileMeta
{
	private String fileName;
	private String fileMd5;
	private long fileLength;
	
	private String filePath;
	
	public String getFileMd5()
	{
		return fileMd5;
	}
	public String getFilePath()
	{
		return filePath;
	}
	public void setFileMd5(String fileMd5)
	{
		this.fileMd5 = fileMd5;
	}
	/**
	 * Returns this so a path can be set in the same expression that parses the object, e.g.
	 * FileMeta.fromJSON(json).setFilePath(p).
	 */
	public FileMeta setFilePath(String filePath)
	{
		this.filePath = filePath;
		return this;
	}
	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath)
	{
		super();
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}
	public long getFileLength()
	{
		return fileLength;
	}
	public String getFileName()
	{
		return fileName;
	}
	public void setFileLength(long fileLength)
	{
		this.fileLength = fileLength;
	}
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	public static FileMeta fromJSON(String json)
	{
		Gson gson = new Gson();
		return gson.fromJson(json, FileMeta.class);
	}
}
