/*
 * Fetches the friend roster through RosterCache on a background thread, then parses a successful
 * response and hands the list to the subclass on the main thread.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rbchat.cache.RosterCache;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 在后台从服务端加载好友列表，成功时把解析出的列表交给 {@link #onLoaded(ArrayList)}（主线程）.
 */
public abstract class RosterLoadTask extends AsyncTask<String, Void, DataFromServer>
{
	private final Context context;

	public RosterLoadTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		return RosterCache.loadRosterFromServer(context);
	}

	@Override
	protected void onPostExecute(DataFromServer result)
	{
		// On a null or unsuccessful result onLoaded is skipped and no other callback runs; the
		// execute arguments are not read.
		if (result != null && result.isSuccess())
			onLoaded(HttpRestHelper.parseRosterList((String) result.getReturnValue()));
	}

	protected abstract void onLoaded(ArrayList list);
}
