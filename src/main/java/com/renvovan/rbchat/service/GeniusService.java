/*
 * Hands clients that bind from the same process a direct reference to the service through
 * LocalBinder; every bind returns the same binder instance.
 */
package com.renvovan.rbchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 底层数据通信服务：主界面绑定它，使IM通信所在的进程在主界面存在期间保持运行。
 */
public class GeniusService extends Service
{
	private final IBinder binder = new LocalBinder();

	/**
	 * 同进程绑定时用于取得服务实例的Binder.
	 */
	public class LocalBinder extends Binder
	{
		public GeniusService getService()
		{
			return GeniusService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
