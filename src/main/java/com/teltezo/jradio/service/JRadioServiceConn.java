/*
 * Keeps the JRadioService handed over by its LocalBinder; getService returns null before the
 * connection is made and after it drops.
 */
package com.teltezo.jradio.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class JRadioServiceConn implements ServiceConnection
{
	// 提供服务的实例的引用
	private JRadioService mService = null;

	// 获取服务实例的引用
	public JRadioService getService()
	{
		return mService;
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		mService = ((JRadioService.LocalBinder)service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		mService = null;
	}


}
