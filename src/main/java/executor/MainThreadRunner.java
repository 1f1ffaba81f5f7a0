/*
 * Routes work to one of two places: post queues a Runnable on a handler bound to the main looper,
 * and execute hands it to one shared cached thread pool for slow work.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程调度：{@link #post(Runnable)} 投递到主线程执行，{@link #execute(Runnable)} 交给后台线程池执行。
 */
public abstract class MainThreadRunner
{
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

	/**
	 * 在主线程中执行.
	 */
	public static void post(Runnable runnable)
	{
		MAIN_HANDLER.post(runnable);
	}

	/**
	 * 在后台线程中执行（用于网络、数据库等耗时操作）.
	 */
	public static void execute(Runnable runnable)
	{
		BACKGROUND.execute(runnable);
	}
}
