/*
 * Wraps AsyncTask so subclasses fill in plain hooks. onPreExecute calls onTaskStarting, and
 * doInBackground calls doInBackgroundImpl, which by default calls doTask. onPostExecute calls
 * onPostExecuteImpl, which by default calls onTaskFinished. Overriding an Impl method replaces its
 * default hook.
 */
package task;

import android.os.AsyncTask;

/**
 * 后台任务：{@link #doInBackgroundImpl(Object...)}（或 {@link #doTask(Object...)}）在后台线程执行，
 * 其返回值随后在主线程交给 {@link #onPostExecuteImpl(Object)}（或 {@link #onTaskFinished(Object)}）。
 */
public abstract class BackgroundTask extends AsyncTask<Object, Integer, Object>
{
	/**
	 * 开始执行任务.
	 */
	public void start(Object... params)
	{
		// AsyncTask allows one execute per instance and expects it on the main thread; a second
		// start on the same instance throws IllegalStateException.
		execute(params);
	}

	/** 同 {@link #start(Object...)}. */
	public void executeTask(Object... params)
	{
		start(params);
	}

	@Override
	protected void onPreExecute()
	{
		onTaskStarting();
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return doInBackgroundImpl(params);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		onPostExecuteImpl(result);
	}

	/**
	 * 任务开始前（主线程）的回调，默认空实现.
	 */
	protected void onTaskStarting()
	{
	}

	/**
	 * 后台线程中执行的任务，默认交给 {@link #doTask(Object...)}.
	 */
	protected Object doInBackgroundImpl(Object... params)
	{
		return doTask(params);
	}

	/** 后台线程中执行的任务，默认返回null. */
	protected Object doTask(Object... params)
	{
		return null;
	}

	/**
	 * 任务完成后（主线程）的回调，默认交给 {@link #onTaskFinished(Object)}.
	 */
	protected void onPostExecuteImpl(Object result)
	{
		onTaskFinished(result);
	}

	/** 任务完成后（主线程）的回调，默认空实现. */
	protected void onTaskFinished(Object result)
	{
	}
}
