/*
 * Shows and clears status-bar notifications for the app. create must run first: it keeps the
 * application context, the NotificationManager and the decoded launcher icon. notify reads the ID,
 * title, message and progress from Intent extras, and onNotifyReq picks the small icon, tap target
 * and persistence by ID. cancel with a non-positive ID clears all notifications and makes notify
 * ignore requests until create runs again.
 */
package com.teltezo.jradio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.jradio.R;
import com.teltezo.jradio.activity.BreakCreateActivity;
import com.teltezo.jradio.activity.UserChatActivity;
import com.teltezo.jradio.activity.UserDownListActivity;
import com.teltezo.jradio.model.JRadioCenter;

/**
 * 通知栏管理
 *
 * 入口：1 create  
 *      2 notify   单一参数
 *      3 cancel
 */
public class JRadioNotify {
	private Context mContext; // APP上下文
	private NotificationManager mNotifyMgr;  // 通知管理器
	private Bitmap mLargeIcon;    // 大图标
	/**
	 * Set by cancel with ID <= 0 and reset only by create.
	 */
	private boolean mCanceled;    // APP结束，拒掉通知
	
	public void create(Context context) { //注：使用APP上下文
		mCanceled = false;
		
		mContext  = context.getApplicationContext();
		mNotifyMgr= (NotificationManager) 
				mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mLargeIcon= BitmapFactory.decodeResource(
                context.getResources(), R.drawable.ic_launcher);
	}
	
	public void cancel(int ID) {
		if (ID > 0) { // 单条cancel
			mNotifyMgr.cancel(ID);
		} else { // 非正数表示全部cancel
			mCanceled = true; // 本实例不再接收新通知
			mNotifyMgr.cancelAll();
		}
	}
	
	public void notify(Intent param) {
		if (!mCanceled) {
			// With no ID extra the ID is 100, which falls to the default case; progress -1 means
			// no progress bar.
			int ID 		 = param.getIntExtra("jr.s.param.notify.id", 100);
			String tick  = param.getStringExtra("jr.s.param.notify.title");
			String text  = param.getStringExtra("jr.s.param.notify.msg");
			Bundle params= param.getBundleExtra("jr.s.param.notify.extra");
			int progress = param.getIntExtra("jr.s.param.notify.progress", -1);
			onNotifyReq(ID, tick, text, progress, params);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void onNotifyReq(int ID, final String tickerStr, String textStr, int progress, Bundle params) {
		// 通知栏构造
		NotificationCompat.Builder build = new NotificationCompat.Builder(mContext);
		// The title is used as both ticker and content title.
		if (tickerStr!=null) {
			build.setTicker(tickerStr);
			build.setContentTitle(tickerStr);
		}
		if (textStr  !=null)
			build.setContentText(textStr);
		build.setLargeIcon(mLargeIcon);
		// Progress is a percentage out of a maximum of 100.
		if (progress >= 0)
			build.setProgress(100, progress, false);
		
		// 消息对应处理
		Intent si = new Intent();
		Class<?> cls = null;
		switch (ID) {
		// 101 is the playing notification; tapping opens the class given by the current player
		// info.
		case 101:
			build.setSmallIcon(R.drawable.ic_small);
			cls = JRadioCenter.instance().getPlayerInfo().getRedirectClass();
			break;
		// 121 shows the downloading icon while progress is 0 to 99, and the done icon for 100 or
		// no progress (-1).
		case 121:
			if (progress >= 0 && progress < 100)
				build.setSmallIcon(android.R.drawable.stat_sys_download);
			else
				build.setSmallIcon(android.R.drawable.stat_sys_download_done);
			cls = UserDownListActivity.class;
			break;
		case 122:
		case 123:
			if (progress >= 0 && progress < 100)
				build.setSmallIcon(android.R.drawable.stat_sys_upload);
			else
				build.setSmallIcon(android.R.drawable.stat_sys_upload_done);
			cls = BreakCreateActivity.class;
			break;
		// For 130, sound, vibration and lights are added only when no activity is active.
		case 130: {
			build.setSmallIcon(R.drawable.ic_small);// 通知头像
			if (KBaseActivity.getActive() == null) {
				// APP不在前台时，声音、振动、指示灯提醒
				build.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			}
			
			// 最多点亮屏幕15s
			new Thread() {
				public void run() {
					PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
					// The wake lock has a 15 s timeout and the thread sleeps 15 s before releasing
					// it, so the screen stays on that long.
					if (!pm.isScreenOn()) { // 屏幕没有被点亮
						PowerManager.WakeLock wl = pm.newWakeLock(
								PowerManager.FULL_WAKE_LOCK |
								PowerManager.ACQUIRE_CAUSES_WAKEUP , "MyLock");
						wl.acquire(15*1000); // 点亮15s
						try { Thread.sleep(15*1000); } catch (Exception ex){} // 保持一并点亮
						wl.release();
					}
				}
			}.start();//new Thread
				
			cls = UserChatActivity.class;
			// These flags bring an existing chat activity to the top instead of stacking another
			// one.
			si.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);// 同CHAT实例唯一
			break;
		}
		default:
			build.setSmallIcon(R.drawable.ic_small);
			break;
		}//switch
		
		// The ID is always put in the extras so the opened screen can tell which notification was
		// tapped.
		if (cls != null)
			si.setClass(mContext, cls);
		si.putExtra("jr.s.param.notify.id", ID);
		
		PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(
			    		mContext, 0, si, 0);
		build.setContentIntent(resultPendingIntent);
		
		// 101 is always ongoing; 123 is ongoing only while progress is 1 to 99, so at 50 it stays,
		// and at 0 or 100 it auto-cancels; 122 and all other IDs auto-cancel when tapped.
		if (ID == 101
				|| (ID==123 && progress>0 && progress<100)
				) { // 持续显示，仅对收听、上传进度
			build.setOngoing(true);
		} else {
			build.setAutoCancel(true);
		}
		
		// 发起通知
		mNotifyMgr.notify(ID, build.build());
	}
}
