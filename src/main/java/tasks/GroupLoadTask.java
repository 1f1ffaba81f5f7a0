/*
 * Loads the group list through GroupCache on a background thread. On a successful response it
 * parses the list and passes it to the subclass on the main thread.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

/**
 * 在后台从服务端加载群组列表，成功时把解析出的列表交给 {@link #onLoaded(ArrayList)}（主线程）.
 */
public abstract class GroupLoadTask extends AsyncTask<String, Void, DataFromServer>
{
	private final Context context;

	public GroupLoadTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		return GroupCache.loadGroupsFromServer(context);
	}

	@Override
	protected void onPostExecute(DataFromServer result)
	{
		// A null or failed result calls nothing, so subclasses get no failure callback; the
		// execute arguments are not read.
		if (result != null && result.isSuccess())
			onLoaded(HttpRestHelper.parseGroupList((String) result.getReturnValue()));
	}

	protected abstract void onLoaded(ArrayList list);
}
