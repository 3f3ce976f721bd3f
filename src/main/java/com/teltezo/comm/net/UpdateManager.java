/*
 * Downloads an update APK on a background thread and reports each progress step as a status-bar
 * notification and as an ordered broadcast. A caller builds it with a download URL and an Activity
 * class, then calls begin. cancel may be called from another thread and is seen between read
 * chunks. The download thread writes mProgress and calls publishSteps, which reads it to pick the
 * notification text and tap intent and to fill the broadcast extras; 100 means done and negative
 * means failed or canceled.
 */
package com.teltezo.comm.net;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 升级更新管理器
 */
public class UpdateManager {	
	
	private NotificationManager mNoti;
	private Context mContext;
	private Class<?> mCls;		      	// 升级提示信息指向类
	private String mUrl;     		    // 更新文件的地址
	private String mApkFile;            // 存放更新文件的完整路径
	private int mProgress;              // 当前升级下载处理的进度；负值表示失败
	private AtomicBoolean mCanceled;    // 中断升级下载
	
	
	/**
	 * Every stage posts under this one id, so each notify replaces the previous notification
	 * instead of adding another.
	 */
	private static final int NOTIFY_ID = 0x1001;  // 通知ID，同时只能有一个
	public static final String MSG_ACTION = "udroid.update.action";  // 更新消息
	public static final String KEY_URL = "udroid.update.url";        // 下载文件的地址
	public static final String KEY_APK = "udroid.update.apk";        // 下载文件所在的本地完整路径
	public static final String KEY_STEP = "udroid.update.step";      // 下载步骤，100表示下载完成
	
	
	/**
	 * 构建升级管理器
	 * 
	 * @param ctx 上下文
	 * @param url 更新文件的下载地址
	 * @param cls 升级提示信息执行的Activity类
	 */
	public UpdateManager(Context ctx, String url, Class<?> cls) {
		// The application context is stored rather than ctx itself, so the download thread holds
		// no reference to the caller's Activity.
		mContext = ctx.getApplicationContext();
		mCls = cls;
		mNoti = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The target path depends only on the package name, so every download writes to the same
		// file.
		mApkFile = KConst.CACHE_DIR + mContext.getPackageName() + ".apk";
		mUrl = url;
		mCanceled = new AtomicBoolean(false);
	}
	
	/**
	 * 取消更新
	 */
	public void cancel() {
		mCanceled.set(true);
	}
	
	/**
	 * 开始更新操作
	 */
	public void begin() {
		// Returns at once; results arrive only through notifications and broadcasts.
		new Thread(new FileDownloader()).start();
	}

	/*
	 * 文件下载器
	 */
	private class FileDownloader implements Runnable {
		@Override
		public void run() {
			ULogger.i("开始下载升级文件：'" + mUrl + "' -> '" + mApkFile + "'");
			// A 0% notification and broadcast go out before any network work starts.
			mProgress = 0; // 开始下载
			publishSteps();
			try {
				KHttpReq.HttpRsp rsp = new KHttpReq().download(mUrl);
				File file = new File(mApkFile);
				file.getParentFile().mkdirs();
				// Any earlier file is removed first, so a failed run leaves only the partial data
				// from this run.
				file.delete();
				InputStream ins = rsp.conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[10240];
				int cnt;
				int recv_cnt = 0;
				// Cancel is checked only after a read returns data, so it takes effect at the next
				// chunk of up to 10240 bytes.
				while ((cnt = ins.read(buffer)) > 0) {
					if (mCanceled.get()) {
						mProgress = -100;
						break; // 下载已经取消
					}
					fos.write(buffer, 0, cnt);
					recv_cnt += cnt;
					// Multiplying by 100L keeps the product in long; in int it would overflow past
					// about 21 MB. Example: 10240 of 50000 bytes gives 1024000 / 50000 = 20 after
					// truncation. A zero contentLength throws ArithmeticException, which the catch
					// below reports as failure.
					int tmp = (int) ((recv_cnt * 100L) / rsp.contentLength);
					// Publishing only on an increase sends at most one update per whole percent.
					if (tmp > mProgress) {
						mProgress = tmp;
						publishSteps(); // 下载进度有变化，发送通知消息！
					}
				}
				ins.close();
				fos.close();
			} catch (Exception ex) {
				ULogger.e(ex);
				// Any exception, from the HTTP call, file creation or the copy, is reported as -1.
				mProgress = -1; // 下载失败！
			}
			// Always sent last: a negative value yields the failure notification, and 100 repeats
			// the completion one.
			publishSteps();
		}
	}
	
	/*
	 * 发送步骤通知消息
	 */
	private void publishSteps() {
		NotificationCompat.Builder cmpb = new NotificationCompat.Builder(mContext);
		Intent intent;
		// Only exactly 100 gives the install intent; a stream that ends early without error keeps
		// the percentage text.
		if (mProgress == 100) {
			cmpb.setSmallIcon(android.R.drawable.stat_sys_download_done);
			cmpb.setTicker("升级下载");
			cmpb.setContentText("下载完成，点击安装");
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + new File(mApkFile).toString()),
					"application/vnd.android.package-archive");
		} else {
			cmpb.setSmallIcon(android.R.drawable.stat_sys_download);
			if (mProgress >= 0) {
				cmpb.setTicker("升级下载");
				cmpb.setContentText("下载升级文件，已完成：" + mProgress + "%");
			} else {
				cmpb.setTicker("升级失败");
				cmpb.setContentText("下载升级文件失败");
			}
			// Until completion, tapping the notification opens the Activity class given to the
			// constructor.
			intent = new Intent(mContext, mCls);
		}
		cmpb.setProgress(100, mProgress, false);
		
		PendingIntent pintent = PendingIntent.getActivity(mContext, 0, intent, 0);
		cmpb.setContentIntent(pintent);
		cmpb.setAutoCancel(true);
		mNoti.notify(NOTIFY_ID, cmpb.build());
		Intent i = new Intent();
		i.setAction(MSG_ACTION);
		i.putExtra(KEY_URL, mUrl);
		i.putExtra(KEY_APK, mApkFile);
		i.putExtra(KEY_STEP, mProgress);
		// Sent after the notification on every step; being ordered, receivers get it one at a time
		// and may abort it.
		mContext.sendOrderedBroadcast(i, null);
	}

	/**
	 * 安装更新应用
	 *  
	 * @param apkpath 安装文件的路径
	 */
	public static void installApk(Context context, String apkpath) {
		File apkfile = new File(apkpath);
		// When the file is missing nothing happens and no error is reported.
		if(apkfile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");  
            context.startActivity(intent);
		}
	}
	
}
