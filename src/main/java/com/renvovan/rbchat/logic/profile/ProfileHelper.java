/*
 * Parses the server's file-list replies for a user's photo and voice albums and counts those files
 * off the UI thread. parseFileList turns a DataFromServer whose returnValue is JSON text into
 * nested string lists, falling back to an empty list. The abstract task runs both queries in the
 * background, then hands the two sizes to its subclass's callbacks on the UI thread, photos first.
 */
package com.renvovan.rbchat.logic.profile;

import android.content.Context;
import android.os.AsyncTask;

import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 个人资料（相册、声音相册）的辅助方法。
 */
public class ProfileHelper
{
	/**
	 * 解析照片/声音列表（[[文件名, ...], ...]），失败时返回空列表.
	 */
	public static ArrayList<ArrayList<String>> parseFileList(DataFromServer dfs)
	{
		// A missing reply, a failed reply or a null returnValue skips parsing, so the caller gets
		// an empty list rather than null.
		if (dfs != null && dfs.isSuccess() && dfs.getReturnValue() != null)
		{
			ArrayList<ArrayList<String>> list = new Gson().fromJson((String) dfs.getReturnValue()
					, new TypeToken<ArrayList<ArrayList<String>>>(){}.getType());
			// Gson returns null for empty text, which also falls through to the empty list.
			if (list != null)
				return list;
		}
		return new ArrayList<>();
	}

	/**
	 * 异步查询某用户的照片数和声音数.
	 */
	public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends AsyncTask<Object, Void, int[]>
	{
		private final String uid;

		public QueryPhotosAndPVoiceCountAsyncTask(Context context, String uid)
		{
			this.uid = uid;
		}

		public void start()
		{
			execute();
		}

		@Override
		protected int[] doInBackground(Object... params)
		{
			// Both requests run one after the other on the worker thread; index 0 holds the photo
			// count and index 1 the voice count, the order onPostExecute relies on.
			return new int[]{parseFileList(HttpRestHelper.queryPreviewPhotos(uid)).size()
					, parseFileList(HttpRestHelper.queryPVoices(uid)).size()};
		}

		@Override
		protected void onPostExecute(int[] counts)
		{
			onPhotosCountQueried(counts[0]);
			onVoicesCountQueried(counts[1]);
		}

		protected abstract void onPhotosCountQueried(int totalCount);

		protected abstract void onVoicesCountQueried(int totalCount);
	}
}
