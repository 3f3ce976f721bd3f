// Stand-in for Vitamio's MediaPlayer: hands every call on to android.media.MediaPlayer.
package io.vov.vitamio;

import android.content.Context;

import java.io.IOException;

public class MediaPlayer {

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	private final android.media.MediaPlayer mPlayer = new android.media.MediaPlayer();

	public MediaPlayer(Context context) {}

	public void setOnPreparedListener(final OnPreparedListener listener) {
		mPlayer.setOnPreparedListener(listener == null ? null : new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) { listener.onPrepared(MediaPlayer.this); }
		});
	}

	public void setOnErrorListener(final OnErrorListener listener) {
		mPlayer.setOnErrorListener(listener == null ? null : new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) { return listener.onError(MediaPlayer.this, what, extra); }
		});
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		mPlayer.setOnCompletionListener(listener == null ? null : new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) { listener.onCompletion(MediaPlayer.this); }
		});
	}

	public long getCurrentPosition() { return mPlayer.getCurrentPosition(); }

	public long getDuration() { return mPlayer.getDuration(); }

	public boolean isPlaying() { return mPlayer.isPlaying(); }

	public void pause() { mPlayer.pause(); }

	public void prepare() throws IOException { mPlayer.prepare(); }

	public void prepareAsync() { mPlayer.prepareAsync(); }

	public void release() { mPlayer.release(); }

	public void seekTo(int msec) { mPlayer.seekTo(msec); }

	/**
	 * Playback goes to Android's own player, so mms or rtmp streams, which Vitamio plays, fail in
	 * this stub.
	 */
	public void setDataSource(String path) throws IOException { mPlayer.setDataSource(path); }

	public void start() { mPlayer.start(); }

	public void stop() { mPlayer.stop(); }
}
