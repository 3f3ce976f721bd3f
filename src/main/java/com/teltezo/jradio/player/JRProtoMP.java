/*
 * Adapts android.media.MediaPlayer to the JRMediaPlayer interface and plays on the music stream.
 * The player's prepared, error and completion events are forwarded to mPlayListener whenever it is
 * set. The query methods swallow every exception and return 0 or false, while the control methods
 * pass exceptions to the caller.
 */
package com.teltezo.jradio.player;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * 系统播放器(android.media.MediaPlayer)，在音乐流上播放
 */
class JRProtoMP extends JRMediaPlayer {
	/**
	 * Set to null by release; the object is not usable after that.
	 */
	private MediaPlayer mMediaPlayer;

	public JRProtoMP() {
		mMediaPlayer = new MediaPlayer();
		// The stream type is set here, before any data source is given.
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if(mPlayListener!=null) mPlayListener.onPrepared();
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if(mPlayListener!=null) mPlayListener.onError(what, extra);
				// Returning false tells MediaPlayer the error was not handled, so it then also
				// calls the completion listener, and mPlayListener receives onCompletion after
				// onError.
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
	public long getCurrentPosition() {
		// After release, or in a state where the query is illegal, the exception is caught and 0
		// is returned.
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
		// Unlike the queries, the control methods let IllegalStateException reach the caller.
		mMediaPlayer.pause();
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		mMediaPlayer.prepare();
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		// Returns at once; readiness arrives later through the prepared listener set in the
		// constructor.
		mMediaPlayer.prepareAsync();
	}

	@Override
	public void release() {
		mMediaPlayer.release();
		// From here on the queries return their defaults, while control calls throw
		// NullPointerException.
		mMediaPlayer = null;
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException {
		mMediaPlayer.seekTo(msec);
	}

	@Override
	public void setDataSource(String path)
			throws IllegalArgumentException, IllegalStateException, IOException {
		mMediaPlayer.setDataSource(path);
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
