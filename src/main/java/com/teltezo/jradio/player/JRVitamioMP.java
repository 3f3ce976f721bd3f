/*
 * Adapts the Vitamio MediaPlayer to JRMediaPlayer. JRMediaPlayer.getInstance picks it for HLS
 * media when IS_PROTOSOMATIC is false. Vitamio's prepared, error and completion events are
 * forwarded to the registered OnPlayListener. Control calls pass straight through, while the
 * position, duration and isPlaying queries swallow exceptions and return 0 or false.
 */
package com.teltezo.jradio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.model.JRPortalServer;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

public class JRVitamioMP extends JRMediaPlayer implements MediaPlayer.OnPreparedListener {
	private MediaPlayer mMediaPlayer;

	public static boolean checkVitamioLibs(Activity activity) {
		boolean ret = false;
		// When the system player is in use, this returns false without checking.
		if(!JRMediaPlayer.IS_PROTOSOMATIC) {
			// Any Throwable from the check counts as failure, and failure shows an alert on the
			// given activity.
			try{ ret = LibsChecker.checkVitamioLibs(activity); }
			catch(Throwable ex) {ULogger.e(ex);}
			if(!ret) 
				new AlertDialog.Builder(activity).setTitle("初始化播放器失败").show();
		}
		return ret;
	}
	
	public JRVitamioMP(Context context) {
		mMediaPlayer = new MediaPlayer(context);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// mPlayListener is read when the event fires, so a listener set after
				// construction, as JRAudioPlayer does, still receives it.
				if(mPlayListener!=null) mPlayListener.onPrepared();
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if(mPlayListener!=null) mPlayListener.onError(what, extra);
				return false;
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(mPlayListener!=null) mPlayListener.onCompletion();
			}
		});
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public long getCurrentPosition() {
		long position = 0;
		try{ position = mMediaPlayer.getCurrentPosition();
		}catch(Exception ex) { }
		return position;
	}

	@Override
	public long getDuration() {
		long duration = 0;
		try{ duration = mMediaPlayer.getDuration();
		}catch(Exception ex) { }
		return duration;
	}

	@Override
	public boolean isPlaying() {
		boolean playing = false;
		try{ playing = mMediaPlayer.isPlaying();
		}catch(Exception ex) { } 
		return playing;
	}

	@Override
	public void pause() throws IllegalStateException {
		mMediaPlayer.pause();
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		mMediaPlayer.prepare();
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		mMediaPlayer.prepareAsync();
	}

	@Override
	public void release() {
		mMediaPlayer.release();
		// After release the wrapped player is null. The guarded queries then return defaults,
		// while pass-through calls would throw.
		mMediaPlayer = null;
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException {
		mMediaPlayer.seekTo(msec);
		
	}

	@Override
	public void setDataSource(String path)
			throws IllegalArgumentException, IllegalStateException, IOException {
		String source;
		// This check is case-sensitive, unlike APlayerInfo.isHLS. An ".m3u8" path is resolved
		// through KUtil.getLowestHLS with the portal host before reaching Vitamio.
		if(path.endsWith(".m3u8")) {
			source = KUtil.getLowestHLS(path, JRPortalServer.HOST_PORTAL);
			mMediaPlayer.setDataSource(source);
		}	
		else mMediaPlayer.setDataSource(path);
	}

	@Override
	public void start() throws IllegalStateException {
		mMediaPlayer.start();
	}

	@Override
	public void stop() throws IllegalStateException {
		mMediaPlayer.stop();
	}
}
