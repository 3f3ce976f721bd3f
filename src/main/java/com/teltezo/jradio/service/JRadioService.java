/*
 * Runs the radio's background work: it is both started and bound, and it owns the notification
 * helper, the audio player and a repeating timer. Other components send it requests as local
 * broadcasts on action jradio.action.svc.req, where a command extra selects one of four actions:
 * notify, clear a notification, play, or stop. A second receiver, registered on the application
 * context, installs a finished update APK and turns incoming user messages into unread entries
 * plus a notification. onStartCommand (re)starts a 10-second timer. Its ticks publish the current
 * time, record today's date and clock in JRadioCenter's play-time state, send a heartbeat, follow
 * the user's hourly playlist and refresh programme or progress info. stopstop undoes what onCreate
 * set up.
 */
package com.teltezo.jradio.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.UpdateManager;
import com.teltezo.comm.util.KExecutor;
import com.teltezo.comm.util.KLazyImageLoader;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.activity.UserPlayListActivity;
import com.teltezo.jradio.entry.TvChannel;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.UserMsg;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.player.JRAudioPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class JRadioService extends Service
{
	// 时间事件及周期
	public final static long TIMER_PERIOD_10 = 10 * 1000;
	public final static long TIMER_PERIOD_60 = 60 * 1000;


	// 本地绑定
	private IBinder mBinder = null;

	// 请求接受器： 请求消息放到统一入口
	private SvcReqReceiver mReqReceiver = null;

	// 通知栏工具
	private JRadioNotify mNotify = null;

	// 音频播放器
	private JRAudioPlayer mAudioPlayer = null;
	
	// 定时器
	private int mTimerStep;
	/**
	 * mTimerStep counts 10-second ticks modulo the rate chosen in onTimerEvent; mTimer and
	 * mTimerTask are replaced on every start command.
	 */
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;

	// 用户相关消息（更新、通知等）
	private UserMsgReceiver mUserMsgReceiver = null;


	// 提供服务的实例
	public class LocalBinder extends Binder
	{
		/**
		 * Returns the outer service itself, so clients bound in the same process call its methods
		 * directly rather than through IPC.
		 */
		public JRadioService getService()
		{
			return JRadioService.this;
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// mBinder is set in onCreate, which the framework runs before onBind.
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		ULogger.i("JRadioService: OnCreate");
		
		KExecutor.initialize();

		// 图片懒加载工具
		KLazyImageLoader.begin(getApplicationContext());

		// 本地绑定
		mBinder = new LocalBinder();

		// 通知栏
		mNotify = new JRadioNotify();
		// The notifier is created before the player because JRAudioPlayer is constructed with it.
		mNotify.create(this);

		// 创建播放器
		mAudioPlayer = new JRAudioPlayer(this, mNotify);

		// 请求接受器
		mReqReceiver = new SvcReqReceiver();
		KLocalBroadcast.registerReceiver(mReqReceiver, 
				new IntentFilter("jradio.action.svc.req"));
		
		// 用户相关消息
		mUserMsgReceiver = new UserMsgReceiver();
		IntentFilter filter = new IntentFilter("jradio.action.user.msg");
		filter.addAction("udroid.update.action");
		// Priority -1 places this receiver after default-priority receivers when either action
		// arrives as an ordered broadcast.
		filter.setPriority(-1);
		getApplicationContext().registerReceiver(mUserMsgReceiver, filter);
		
		// 定时事件
		mTimer = null;
		mTimerTask = null;
		mTimerStep = 0;

		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		ULogger.i("JRadioService: onDestroy");
		
		stopstop();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		ULogger.i("JRadioService: onStartCommand tid="+
				Thread.currentThread().getId());
		
		// 创建定时任务（打开、监视播放）
		if(mTimer != null)
		{
			try{mTimer.cancel();}
			catch (Exception ex){ULogger.e(ex);}
		}
		
		// Cancelling the previous timer first keeps repeated start commands from leaving several
		// timers all calling onTimerEvent.
		mTimer = new Timer("jradio-timer");
		mTimerTask = new TimerTask(){
			@Override
			public void run()
			{
				onTimerEvent();
			}
		};
		mTimerStep = 0;
		// First tick after 10 s, then every 10 s; onTimerEvent decides which ticks do real work.
		mTimer.schedule(mTimerTask, TIMER_PERIOD_10, TIMER_PERIOD_10);

		return super.onStartCommand(intent, flags, startId);
	}
	

	// 关闭：服务销毁时或收到停止请求时调用
	private void stopstop()
	{
		// The steps run in order inside one try, so an exception such as mTimer still being null
		// (no start command yet) is logged and the remaining steps are skipped.
		try
		{
			mNotify.cancel(0);
			KLocalBroadcast.unregisterReceiver(mReqReceiver);
			getApplicationContext().unregisterReceiver(mUserMsgReceiver);
			mAudioPlayer.release(true);
			
			mTimer.cancel();
			
			KLazyImageLoader.terminate();
		}
		catch(Exception ex) {ULogger.e(ex);}
	}

	
	// 服务的请求接收器
	private class SvcReqReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("jradio.action.svc.req".equals(action))
			{
				String req_cmd = 
						intent.getStringExtra("jr.s.param.req.cmd");
				
				if("jr.s.req.notify".equals(req_cmd))	// 通知
				{
					mNotify.notify(intent);
				}
				else if("jr.s.req.notify.clear".equals(req_cmd))
				{
					// 清除通知
					int notify_id = intent.getIntExtra(
							"jr.s.param.notify.id", 100);
					// Falls back to id 100 when the request carries no jr.s.param.notify.id.
					mNotify.cancel(notify_id);
				}
				else if("jr.s.req.play".equals(req_cmd))	// 播放
				{
					int cmd = intent.getIntExtra("jr.s.p.cmd", 0);
					APlayerInfo detail = intent.getParcelableExtra(
							"jr.s.p.detail");
					
					// The command code and parcelled player details are handed to the player
					// unchanged.
					mAudioPlayer.playReq(cmd, detail);
				}
				else if("jr.s.req.stop".equals(req_cmd))	// 停止
				{
					stopstop();
					// stopSelf ends the service, after which the system calls onDestroy.
					stopSelf();
				}
			}
		}
	}
	
	
	// 跟用户相关消息的接收器
	private class UserMsgReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("udroid.update.action".equals(action))
			{
				int step = intent.getExtras().getInt(
						"udroid.update.step", -1);
				// A step of 100 or more means the download finished; smaller steps are ignored
				// here.
				if(step >= 100)
				{
					String apk = intent.getExtras().getString(
							"udroid.update.apk");
					// The APK path is recorded in the shared version-checker info before
					// installation starts.
					JRVerionChecker.apkinfo.apk = apk;
					UpdateManager.installApk(JRadioService.this, apk);
				}
			}
			else if("jradio.action.user.msg".equals(action))
			{
				UserMsg msg = null;
				msg = intent.getParcelableExtra("jradio.extra.usrmsg");
				if(msg != null)
				{
					JRadioCenter.instance().putUnreadUserMsg(msg);

					// 通知通知栏
					intent = new Intent();
					// Every user message is posted with notification id 130.
					intent.putExtra("jr.s.param.notify.id", 130);

					// The title uses the sender's nickname when present, otherwise a generic
					// new-message title.
					if(!KUtil.isEmptyString(msg.nickname))
					{
						intent.putExtra("jr.s.param.notify.title", 
								msg.nickname+"发来消息");
					}
					else
						intent.putExtra("jr.s.param.notify.title", "您有新消息");
					intent.putExtra("jr.s.param.notify.msg", msg.text);

					mNotify.notify(intent);
				}
			}
		}
	}


	
	// 定时事件
	private void onTimerEvent()
	{
		// Rate is 1 while KBaseActivity counts any open activity, else 6. With 6 the step cycles
		// 1,2,3,4,5,0, so work runs on every sixth tick (60 s); with 1 every tick runs. Switching
		// to rate 1 resets the step to 0 at once.
		mTimerStep++;
		int count = KBaseActivity.activities.get();
		int rate = count > 0 ? 1 : 6;
		mTimerStep %= rate;
		if(mTimerStep != 0)
			return;	// 有界面时10S一次，否则60S一次
		
		Calendar cal = Calendar.getInstance();
		long nowms = cal.getTimeInMillis();
		
		// 年、月、日；时分秒；
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		
		ULogger.i("timer: tid="+Thread.currentThread().getId()+", "+"ms="+nowms);
		
		// 发通知，各个页面接收
		Intent intent = new Intent();
		intent.setAction("jradio.action.evt.timer");
		intent.putExtra("jr.s.param.timer.ms", nowms);
		
		// Date packed as yyyymmdd: month 3, day 5 adds 305 to year*10000.
		int ymd = year*10000+month*100+day;
		JRadioCenter.instance().getAPlayTime().todayYMD = ymd;
		
		intent.putExtra("jr.s.param.timer.ymd", 
			JRadioCenter.instance().getAPlayTime().todayYMD);
		
		// For 14:07:09, cnt_min is 1407 and the hms extra is 140709.
		int cnt_min = hour*100+minute;
		intent.putExtra("jr.s.param.timer.hms", cnt_min*100+second);
		
		int nowHM = cnt_min;
		// Times before 04:30 are shifted past midnight, e.g. 01:15 becomes 2515, so the stored day
		// runs 0430 to 2830; the local nowHM used in the query below stays unshifted.
		JRadioCenter.instance().getAPlayTime().nowHM = 
				nowHM < 430 ? nowHM + 2400 : nowHM;
		
		KLocalBroadcast.sendBroadcast(intent);
		
		// 心跳消息
		intent = new Intent(JRadioService.this, JRadioIntentService.class);
		intent.setAction("cmd_heartbeat");
		// A heartbeat request goes to JRadioIntentService on every working tick.
		getApplicationContext().startService(intent);
		
		// 根据当前时间查playlist[]表

		APlayerInfo mPlayInfo = JRadioCenter.instance().getPlayerInfo();
		boolean falg_update_player = true;

		// 检测，切换或停止
		if(mPlayInfo.src == 34 && mPlayInfo.pgm_id > 0)
		{
			// The playlist is indexed 0..23 from 04:00: hour 4 maps to 0, hour 23 to 19, hour 3 to
			// 23.
			int index = hour < 4 ? hour + 20 : hour - 4;
			int chn_id = JRadioCenter.instance().userdata.playlist[index];

			if(chn_id != JRadioCenter.instance().getPlayerInfo().chn_id)
			{
				// A positive id starts that channel's live stream as a playlist entry with command
				// 1. Zero or less sends command 0 with no detail. Either way, this tick skips the
				// info refresh.
				if(chn_id > 0)
				{
					TvChannel chn = JRadioCenter.instance().mChnList.get(chn_id);
					
					APlayerInfo detail = new APlayerInfo();
					detail.name = "我的节目单: " + chn.name;
					detail.src = 34;
					detail.chn_id = chn_id;
					detail.chn_name = chn.name;
					detail.pgm_id = 1;
					detail.mrl = chn.live_hls;
					detail.redirect_clsname = UserPlayListActivity.class.getName();
					
					JRServiceCtrl.play(this, 1, detail);
				}
				else
					JRServiceCtrl.play(this, 0, null);
				
				falg_update_player = false;
			}
		}
		
		// 更新播放信息
		if(falg_update_player && mPlayInfo.status == 2)
		{
			// For live sources 17 and 34, the first programme found between nowHM and nowHM+10
			// replaces the stored one when its id differs.
			if(mPlayInfo.src == 17 
						|| mPlayInfo.src == 34)
			{
				// 查询电视节目单，检查正在播放内容
				List<TvPlay> plays = JRadioCenter.instance()
					.queryLivePlays(this, mPlayInfo.chn_id, nowHM, nowHM+10);
				if(plays.size() > 0)
				{
					TvPlay play = plays.get(0);
					if(play.pgmid != mPlayInfo.pgm_id)
					{
						mPlayInfo.pgm_id = play.pgmid;
						mPlayInfo.pgm_name = play.name;
						
						mAudioPlayer.notifyPlayerStatus();
					}
				}
			}
			else
			{
				// 音频播放进度
				if(mPlayInfo.duration > 0 && mAudioPlayer.player() != null)
				{
					// The cast applies to the position alone, then integer division follows, e.g.
					// 30000 / 100 / 10 = 30; only values 1..99 that differ from the stored
					// progress notify the UI.
					int progress = (int)mAudioPlayer.player().getCurrentPosition() 
							/ mPlayInfo.duration / 10;
					if(progress > 0 && progress < 100)
					{
						if(mPlayInfo.progress != progress)
						{
							mPlayInfo.progress = progress;
							
							// 通知界面
							mAudioPlayer.notifyPlayerStatus();
						}
					}
				}
			}
		}
	}
}
