/*
 * Holds process-wide values: the context, cache directory and device ID stay null until an
 * initializer assigns them, while the locale, date-time format and SDK level are fixed at class
 * load.
 */
package com.teltezo.comm.util;

import android.content.Context;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 库常量，由UDroidLib.initialize设置
 */
public class KConst {
	public static Context APP_CONTEXT = null;
	/** 数据缓存目录，以"/"结尾 */
	public static String CACHE_DIR = null;
	/** 设备ID：md5(ANDROID_ID) */
	public static String DEVID = null;

	public static final Locale LOCALE = Locale.CHINA;
	public static final DateFormat FMT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LOCALE);
	public static final int ANDROID_VERSION = Build.VERSION.SDK_INT;
}
