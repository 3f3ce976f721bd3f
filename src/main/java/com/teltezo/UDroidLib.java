/*
 * Sets up and tears down the library's process-wide state. initialize sets the log tag and level,
 * switches to the application context, then starts the screen, local broadcast, network listener
 * and lazy image loader services and fills the shared KConst values: context, cache directory and
 * hashed device id. release stops the image loader and executor and unregisters the network
 * receiver. mInit turns true only after every start step and false again in release.
 */
package com.teltezo;

import android.content.Context;
import android.provider.Settings;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KExecutor;
import com.teltezo.comm.util.KLazyImageLoader;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KScreen;
import com.teltezo.comm.util.KStorage;
import com.teltezo.comm.util.KUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UDroid Library UDroid库入口
 */
public final class UDroidLib {

	private static AtomicBoolean mInit = new AtomicBoolean(false);

	/**
	 * 初始化库
	 * @param context Android应用程序上下文
	 */
	public static void initialize(Context context, String debugTag, boolean usingBaidu) {
		ULogger.TAG = debugTag;
		ULogger.level = 0;
		
		// The application context lives as long as the process, so the static fields below never
		// hold on to a single Activity.
		context = context.getApplicationContext();
		
		System.setProperty("http.keepAlive", "true");
		
		KScreen.initialize(context); // 初始化屏幕注册信息
		
		KBaseActivity.baiduEnabled = usingBaidu; // 百度平台的统计、分析功能
		KLocalBroadcast.initialize(context);  // 启用本地广播服务
		KNetUtil.registReceiver(context, true); // 注册网络状态监听服务
		
		// 设置常量
		KConst.APP_CONTEXT = context; 
		// The path is the data path, a slash, the package name and "/cache/"; a data path such as
		// "/x/data/" would give "/x/data//pkg/cache/", which the next line turns into
		// "/x/data/pkg/cache/".
		KConst.CACHE_DIR = KStorage.getAndroidDataPath()    
				+ "/"                                        
				+ context .getPackageName() + "/cache/";
		KConst.CACHE_DIR = KConst.CACHE_DIR.replaceAll("//", "/"); // 容错处理
		KConst.DEVID = KUtil.md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		
		// 将数据缓存目录作为系统媒体文件中的某个目录，告知系统对该文件下的多媒体文件不索引。以防止不必要的缩略图缓存出现在手机文件系统中。
		// 本质就是在目录下添加一个".nomedia"的空文件
		try { new File(KConst.CACHE_DIR + ".nomedia").createNewFile(); } catch (Exception e) {};
		
		// 开始Lazy图像加载服务
		KLazyImageLoader.begin(context);
		
		// 所有后台服务都启动完后
		mInit.set(true);
	}
	
	/**
	 * 释放库资源
	 * @param context  UDroid库上下文
	 */
	public static void release(Context context) {
		KLazyImageLoader.terminate();
		KExecutor.release();
		// Passing false to the same call used in initialize undoes the registration, again with
		// the application context.
		KNetUtil.registReceiver(context.getApplicationContext(), false);
		mInit.set(false);
	}
}
