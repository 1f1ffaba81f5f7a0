/*
 * Builds the download URL for one album photo by appending the file name as a query parameter to
 * the binary downloader address.
 */
package com.renvovan.rbchat.logic.profile.photo;

import android.content.Context;

import com.renvovan.rbchat.AppConfig;

/**
 * 个人相册照片的下载地址（照片由MyPhotoUploder上传）。
 */
public class PhotoPathHelper
{
	/**
	 * @param fileName 照片文件名（缩略图为"th_"+文件名）
	 */
	public static String getPhotoUrl(Context context, String fileName)
	{
		return AppConfig.binaryDownloaderUrl + "?action=photo_d&file_name=" + fileName;
	}
}
