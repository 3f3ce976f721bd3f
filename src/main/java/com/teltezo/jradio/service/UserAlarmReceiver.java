/*
 * Responds to the user's alarm broadcast. It first wakes the screen with a full wake lock, then
 * notes the top running task and acts on userdata.alarmMode. Mode 0 only opens MainActivity. Modes
 * 1 (Monday to Friday), 2 (weekend), 3 and 16 call playMedia on matching days; playMedia brings
 * the alarm screen forward and asks JRServiceCtrl to play the alarm audio. Other modes do nothing
 * after the wake-up.
 */
package com.teltezo.jradio.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Toast;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.activity.MainActivity;
import com.teltezo.jradio.activity.UserAlarmActivity;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayerInfo;

import java.util.Calendar;
import java.util.List;

public class UserAlarmReceiver extends BroadcastReceiver {

	public static final String KEY_ALARM_AUDIO="jradio.alarm.audio";
	private Context mcon;
	private ActivityManager manager; 
	private List<ActivityManager.RunningTaskInfo> runningTaskInfos;
	private PowerManager pm;
	private PowerManager.WakeLock wl;

	@Override
	public void onReceive(Context context, Intent intent) {
		ULogger.i("******* UserAlarmReceiver ****** ");
		
		mcon = context;
		
		// mcon must be set first because wakeAndUnlock reads it to get the power manager.
		wakeAndUnlock(true);
		
		manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is requested; playMedia reads its top activity.
		runningTaskInfos = manager.getRunningTasks(1);
		
		Calendar c=Calendar.getInstance();  
		int week = c.get(Calendar.DAY_OF_WEEK);  
		
		Intent in;
		
		switch (JRadioCenter.instance().userdata.alarmMode) {
		case 0:			
			in = new Intent(context, MainActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			in.putExtra("is_alarm_back", System.currentTimeMillis());
			context.startActivity(in);			
			break;
		// Modes 1 and 2 play only on matching days; on other days nothing follows the wake-up.
		case 1:
			// 星期一到星期五
			switch (week) {
			case Calendar.MONDAY:
				playMedia(context);//启动播放器
				break;
			case Calendar.TUESDAY:
				playMedia(context);//启动播放器
				break;
			case Calendar.WEDNESDAY:
				playMedia(context);//启动播放器
				break;
			case Calendar.THURSDAY:
				playMedia(context);//启动播放器
				break;
			case Calendar.FRIDAY:
				playMedia(context);//启动播放器
				break;
			}
			break;
		case 2:// 星期六和星期日
			switch (week) {
			case Calendar.SATURDAY:
				playMedia(context);
				break;
			case Calendar.SUNDAY:
				playMedia(context);
				break;
			}
			break;
		case 3: // 每天
			playMedia(context);
			break;
		// Mode 16 plays every day, like mode 3.
		case 16:
			playMedia(context);
			break;
		default:
			break;
		}
	}

	private void playMedia(Context context) {
		if (runningTaskInfos != null) {
			// 应用没有任务(未在运行)时列表为空
			String task = runningTaskInfos.isEmpty() ? "" : runningTaskInfos.get(0).topActivity.getClassName();
			// Keeps the simple class name, e.g. a.b.MainActivity becomes MainActivity.
			task = task.substring(task.lastIndexOf(".") + 1);
			Intent in;
			// MainActivity is opened with a timestamp extra unless the alarm screen or
			// MainActivity is already on top; with MainActivity on top the alarm screen is opened
			// instead.
			if (!task.equals("UserAlarmActivity")
					&& !task.equals("MainActivity")) {
				in = new Intent(context, MainActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				in.putExtra("is_alarm_back", System.currentTimeMillis());
				ULogger.i("AlarmReceiver.IS_ALAEM_BACK:"+System.currentTimeMillis());
				context.startActivity(in);
				
			}
			if (task.equals("MainActivity")) {
				ULogger.i("桟顶activity的名字："+task);
				in = new Intent(context, UserAlarmActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(in);
			}
		}

		int chnId;
		String mrl;
		APlayerInfo detail;
		
		// 频道编号，或音乐的URL
		chnId = KUtil.parseInt(JRadioCenter.instance().userdata.alarmAudioMusic);
		mrl = chnId > 0 ? JRadioCenter.instance().mChnList.get(chnId).live_hls
				: JRadioCenter.instance().userdata.alarmAudioMusic;
		// 设置播放
		if (!KUtil.isEmptyString(mrl)) {
			detail = new APlayerInfo();
			detail.name = "叫醒";
			detail.mrl = mrl;
			// Source 35 marks alarm playback; it starts only with a network connection, otherwise
			// a toast is shown.
			detail.src = 35;
			
			ULogger.i("******* " + mrl + " ****** ");
			
			// 网络
			if(KNetUtil.isConnected(context))
				JRServiceCtrl.play(context, 1, detail);
			else
				Toast.makeText(context, "网络连接中断,请检测网络连接...", 
						Toast.LENGTH_SHORT).show();
			
		}
		else
		{
			ULogger.i("Alarm Error: No Channel ");
			Toast.makeText(context, "闹铃失败：没有媒体播放", 
					Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("Wakelock")
	private void wakeAndUnlock(boolean b){
        if(b){
            //获取电源管理器对象
            pm = (PowerManager) mcon.getSystemService(Context.POWER_SERVICE);
            //获取PowerManager.WakeLock对象,后面的参数|表示同时传入两个值,最后的是LogCat里用的Tag
            wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP 
            		| PowerManager.FULL_WAKE_LOCK, "bright");
            //点亮屏幕
            wl.acquire();
        }else{
            //释放
            wl.release();
        }
    }
	
	

}
