/*
 * Thin wrapper over android.util.Log that writes each message under the shared TAG and drops those
 * whose priority is below level.
 */
package com.teltezo.comm;

import android.util.Log;

/**
 * 日志输出，基于android.util.Log，以TAG标记，按level过滤
 */
public final class ULogger {

	public static String TAG = "udroid";

	/**
	 * 输出级别：低于该级别的日志不输出(0 = 全部输出)
	 */
	public static int level = 0;

	public static void d(String msg) {
		// Log priorities are DEBUG 3, INFO 4 and ERROR 6, so level 4 drops d calls while i and e
		// still print.
		if (level <= Log.DEBUG) Log.d(TAG, msg);
	}

	public static void d(Throwable e) {
		if (level <= Log.DEBUG) Log.d(TAG, "", e);
	}

	public static void i(String msg) {
		if (level <= Log.INFO) Log.i(TAG, msg);
	}

	public static void i(Throwable e) {
		if (level <= Log.INFO) Log.i(TAG, "", e);
	}

	public static void e(Throwable e) {
		if (level <= Log.ERROR) Log.e(TAG, "", e);
	}

	public static void e(String msg, Throwable e) {
		if (level <= Log.ERROR) Log.e(TAG, msg, e);
	}
}
