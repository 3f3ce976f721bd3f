/*
 * Static wrapper over LocalBroadcastManager for broadcasts that stay within the app process.
 */
package com.teltezo.comm.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 进程内广播(LocalBroadcastManager)
 */
public class KLocalBroadcast {
	private static LocalBroadcastManager mManager = null;

	/**
	 * Must run before any other method here, since they all use mManager, which is null until
	 * then.
	 */
	public static void initialize(Context context) {
		mManager = LocalBroadcastManager.getInstance(context);
	}

	public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		mManager.registerReceiver(receiver, filter);
	}

	public static void unregisterReceiver(BroadcastReceiver receiver) {
		mManager.unregisterReceiver(receiver);
	}

	/**
	 * Returns false when no registered receiver matches the intent.
	 */
	public static boolean sendBroadcast(Intent intent) {
		return mManager.sendBroadcast(intent);
	}
}
