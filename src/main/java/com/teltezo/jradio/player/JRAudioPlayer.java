/*
 * Drives one media player for a service. playReq turns commands into actions and updates the
 * shared APlayerInfo from JRadioCenter, republishing it as a status-bar notification and a local
 * broadcast after each change. Starting new media runs on KExecutor: it copies the request into
 * the shared info, marks it buffering, releases the old player, builds a new one through
 * JRMediaPlayer.getInstance, then posts PLAYER_READY so prepareAsync runs on the handler's thread.
 * JROnPlayListener then requests audio focus, starts playback and records playing, error or
 * completion. Audio focus changes pause, resume or release the player.
 */
package com.teltezo.jradio.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KExecutor;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.comm.util.KRunnable;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.service.JRadioNotify;

/**
 * 声音播放器
 */
public class JRAudioPlayer implements AudioManager.OnAudioFocusChangeListener {
	
	private static final int PLAYER_READY = 1;

	//服务引用
	private Context mContext;
	//通知
	private JRadioNotify mNotify;
	//媒体信息
	private APlayerInfo mMPI;
	
	//音频播放的管理类
	private AudioManager mAudioManager;
	//是否失去独占式播放的焦点
	private boolean mLossFocus;
	
	//媒体播放器
	private JRMediaPlayer mPlayer;
	
	//消息处理
	private Handler mHandler;
	
	//暂时失去焦点前的播放状态
	private int mOldStaus;
	
	public JRAudioPlayer(Context context, JRadioNotify notify) {
		this.mContext = context;
		this.mNotify = notify;
		mMPI = JRadioCenter.instance().getPlayerInfo();
		
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mLossFocus = false;
		
		// Without a Looper argument the Handler binds to the constructing thread's Looper, so
		// construction must happen on a thread that has one.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
				case PLAYER_READY:
					prepareAsync();
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * 播放器请求播放服务
	 * @param cmd 0:停止播放,1:开始播放,2:暂停播放,3:拖动进度播放
	 */
	public void playReq(final int cmd, final APlayerInfo mpi) {
		//停止播放
		if(cmd==0) {
			// Stopping runs in the background. release(true) sets the status to idle, so the
			// following notify cancels notification 101.
			KExecutor.execute(new Runnable(){
				public void run() {
					release(true);
					notifyPlayerStatus();
				}
			});
		}
		//暂停播放
		else if(cmd==2) {
			pause();
		}
		//开始播放
		else if(cmd==1) {
			// A null request only republishes the current state.
			if(mpi==null) {
				this.notifyPlayerStatus();
				return;
			}
			// Reloads when nothing is loaded or the location differs; the same location simply
			// resumes.
			if(mMPI.status==APlayerInfo.STATUS_IDLE || !mMPI.equals(mpi)) {
				KExecutor.execute(new KRunnable<APlayerInfo>(mpi){
					public void run() {
						try{
							// assign leaves status alone, so it is set right after. Progress -1
							// keeps the percentage out of the notification while buffering.
							mMPI.assign(mUserObj);
							mMPI.status = APlayerInfo.STATUS_BUFFERING;
							mMPI.progress = -1;
							// Publishes the buffering state before the slow release and
							// data-source work.
							notifyPlayerStatus();
							release(false);
							setDataSource(mContext, mMPI.isHLS(), mMPI.mrl);
							mHandler.sendEmptyMessage(PLAYER_READY);
						}catch(Exception ex) {
							release(true);
						}
					}
				});
			}else {
				start();
				mMPI.status = APlayerInfo.STATUS_PLAYING;
				notifyPlayerStatus();
			}
		}
		//拖动到某个位置
		else if(cmd==3) {
			if(mpi!=null && mPlayer!=null) {
				// duration is in seconds and progress in percent, so seconds * percent * 10 equals
				// milliseconds. For example, 300 s at 50% gives 150000 ms.
				int ms = mMPI.duration*mpi.progress*10;
				ULogger.i("Player SeekTo: "+ms+"/"+mMPI.duration+"000");
				try{ 
					mPlayer.seekTo(ms);
					mMPI.progress = mpi.progress;
					notifyPlayerStatus();
				}catch(Exception ex) { } 
			}
		}
	}
	
	/**
	 * 设置播放来源
	 */
	public void setDataSource(Context context, boolean isHLS, String mrl) 
			throws Exception {
		mPlayer = JRMediaPlayer.getInstance(context, isHLS);
		mPlayer.setOnPlayListener(new JROnPlayListener());
		mPlayer.setDataSource(mrl);		
	}
	
	/**
	 * 获取播放器
	 */
	public JRMediaPlayer player() {return mPlayer;}
	
	/**
	 * 准备播放
	 */
	public void prepareAsync() {
		if(mPlayer!=null) {
			try{
				mPlayer.prepareAsync();
			}catch(Exception ex) { ULogger.e(ex);}
		}
	}
	
	/**
	 * 释放媒体播放器并释放焦点
	 * @param bfree:true-则为停止播放
	 */
	public void release(boolean bfree) {
		ULogger.i("release media player");
		
		// Clearing the flag stops a later focus gain from resuming released playback.
		mLossFocus = false;
		if(mPlayer!=null) {
			try{
				abandonFocus();
				mPlayer.release();
				mPlayer = null;
			}catch(Exception ex) { ULogger.e(ex);}
		}
		if(bfree) {
			mMPI.status = APlayerInfo.STATUS_IDLE;
		}
	}
	
	/**
	 * 暂停播放音频
	 */
	public void pause() {
		// Does nothing unless the player is really playing; status and notification stay as they
		// were.
		if(mPlayer!=null && mPlayer.isPlaying()) {
			try{
				mPlayer.pause();
				mMPI.status = APlayerInfo.STATUS_PAUSED;
				notifyPlayerStatus();
			}catch(Exception ex) {ULogger.e(ex);}
		}
	}
	
	/**
	 * 播放音频
	 */
	public void start() {
		// Resuming clears the transient-loss flag. Callers set the status themselves.
		mLossFocus = false;
		if(mPlayer!=null) {
			try{
				mPlayer.start();
			}catch(Exception ex) {ULogger.e(ex);}
		}
	}
	
	/**
	 * 同步到状态栏
	 */
	public void notifyPlayerStatus() {
		//状态栏同步
		if(mMPI.status==APlayerInfo.STATUS_IDLE) {
			// Notification id 101 is shared by cancel and notify, so the same entry is replaced or
			// removed.
			mNotify.cancel(101);
		}else {
			Intent intent = new Intent();
			intent.putExtra("jr.s.param.notify.id", 101);
			intent.putExtra("jr.s.param.notify.title", mMPI.getTitle());
			// Only a positive progress shows a prefix. For example, 42 gives "42% " before the
			// message, while 0 or -1 give none and send -1 as progress.
			String msg = mMPI.progress>0 ? mMPI.progress+"% ": "";
			intent.putExtra("jr.s.param.notify.msg", msg+mMPI.getMessage());
			intent.putExtra("jr.s.param.notify.progress", mMPI.progress>0 ? mMPI.progress : -1);
			mNotify.notify(intent);
		}	
		
		//广播
		Intent intent = new Intent("jradio.action.play.status");
		intent.putExtra("jradio.extra.status", mMPI.status);
		intent.putExtra("jradio.extra.src", mMPI.src);
		intent.putExtra("jradio.extra.progress", mMPI.progress);
		KLocalBroadcast.sendBroadcast(intent);
	}


	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// resume playback
			if (mLossFocus) {
				ULogger.i("player: AUDIOFOCUS_GAIN resume playback");
				mLossFocus = false;
				// Resumes only if playback was active when focus was lost; mOldStaus records that
				// state at the transient loss.
				if(mOldStaus==APlayerInfo.STATUS_PLAYING) {
					start();
					mMPI.status = APlayerInfo.STATUS_PLAYING;
					notifyPlayerStatus();
				}
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			// Lost focus for an unbounded amount of time:
			// stop playback and deactivate mPlayer.
			ULogger.i("player: AUDIOFOCUS_LOSS release player");
			release(true);
			notifyPlayerStatus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Lost focus for a short time, but we have to stop
			// playback. We don't release the media mPlayer because playback
	        // is likely to resume
			ULogger.i("player: AUDIOFOCUS_LOSS_TRANSIENT pause playback");
			mLossFocus = true;
			// The status is saved before pause() changes it to paused.
			mOldStaus = mMPI.status;
			pause();
			break;
		// Ducking is ignored, so playback continues unchanged.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus for a short time, but it's ok to keep playing
			// at an attenuated level
			break;
		}
	}

	/**
	 * 请求Android AudioManager获取音乐流独占播放音频
	 * @return true - 获取到音频的独占播放权，可以播放；
	 *		   false - 被别的播放占用，不能播放
	 */
	private boolean requestFocus() {
		int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED==result;
	}
	/**
	 * 放弃独占播放的权限
	 * @return true 成功 false:失败
	 */
	private boolean abandonFocus() {
		int result = mAudioManager.abandonAudioFocus(this);
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED==result;
	}
	
	private class JROnPlayListener implements JRMediaPlayer.OnPlayListener {
		@Override
		public void onPrepared() {
			//音频请求独占权限
			requestFocus();
			mMPI.progress = -1;
			mPlayer.start();
			mMPI.status = APlayerInfo.STATUS_PLAYING;
			notifyPlayerStatus();
		}
		@Override
		public void onError(int what, int extra) {
			mMPI.status = APlayerInfo.STATUS_ERROR;
			notifyPlayerStatus();
		}

		@Override
		public void onCompletion() {
			mMPI.status = APlayerInfo.STATUS_COMPLETION;
			notifyPlayerStatus();
		}
	}
}
