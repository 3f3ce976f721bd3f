package com.teltezo.jradio.player;

import android.content.Context;
import android.os.Build;

import java.io.IOException;

public abstract class JRMediaPlayer {
	/**
	 * Chosen once when the class loads, from the device model and SDK level.
	 */
	public static final boolean IS_PROTOSOMATIC = isProto();
	
	//Android 3.0以上且不是这些Galaxy Note机型时使用系统播放器
	private static boolean isProto() {
        boolean isGalaxyNote = "GT-I9220".equalsIgnoreCase(Build.MODEL)
                    || "GT-I9228".equalsIgnoreCase(Build.MODEL)
                	|| "SCH-I889".equalsIgnoreCase(Build.MODEL)
                	|| "GT-N7000".equalsIgnoreCase(Build.MODEL)
                	|| "SGH-i717".equalsIgnoreCase(Build.MODEL);
		// SDK_INT above 10 means newer than Android 2.3.3; the listed Galaxy Note models always
		// use the Vitamio player.
		return Build.VERSION.SDK_INT > 10 && !isGalaxyNote;
	}
	
	/**
	 * 获取一个合适的MediaPlayer
	 * @param context 上下文
	 * @param isHLS 是否播放苹果的Http Live Stream
	 * @return 合适的媒体播放器
	 */
	public static JRMediaPlayer getInstance(Context context, boolean isHLS) {
		JRMediaPlayer player;
		// The Vitamio player is used only for HLS sources on devices where the system player is
		// not chosen.
		if(IS_PROTOSOMATIC || !isHLS) {
			player = new JRProtoMP();
		}else
			player = new JRVitamioMP(context);
		
		
		return player;
	}
	
	/**
	 * May be null; subclasses must check it before calling back.
	 */
	protected OnPlayListener mPlayListener = null;
	
    /**
     * Interface definition of callbacks to be invoked when the media source
     * is prepared, fails or completes playback.
     */
	public interface OnPlayListener {
		void onPrepared();
		void onError(int what, int extra);
		void onCompletion();
	}
	
    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
	public void setOnPlayListener(OnPlayListener listener) {
		mPlayListener = listener;
	}
	
	/**
	 * Gets the current playback position.
	 *
	 * @return the current position in milliseconds
	 */
	public abstract long getCurrentPosition();
	
	/**
	 * Gets the duration of the file.
	 *
	 * @return the duration in milliseconds
	 */
	public abstract long getDuration();
	
	/**
	 * Checks whether the MediaPlayer is playing.
	 *
	 * @return true if currently playing, false otherwise
	 */
	public abstract boolean isPlaying();
	
	/**
	 * Pauses playback. Call start() to resume.
	 *
	 * @throws IllegalStateException if the internal player engine has not been
	 * initialized.
	 */
	public abstract void pause() throws IllegalStateException;
	
	/**
	 * Prepares the player for playback, synchronously. After setting the datasource
	 * and the display surface, you need to either call prepare() or
	 * prepareAsync(). For streams, you should call prepareAsync(), which returns
	 * immediately, rather than blocking until enough data has been buffered.
	 *
	 * @throws IOException if media resource cannot be accessed
	 * @throws IllegalStateException if called from the Error state
	 */
	public abstract void prepare() throws IOException, IllegalStateException;
	
	/**
	 * Prepares the player for playback, asynchronously. After setting the datasource
	 * and the display surface, you need to either call prepare() or
	 * prepareAsync(). For streams, you should call prepareAsync(), which returns
	 * immediately, rather than blocking until enough data has been buffered.
	 *
	 * @throws IllegalStateException if it is called in an invalid state
	 */
	public abstract void prepareAsync() throws IllegalStateException;
	
	/**
	 * Releases resources associated with this MediaPlayer object.
	 * It is considered good practice to call this method when
	 * playback is finished. Failure to call this may cause resource leakage.
	 */
	public abstract void release();
	
	/**
	 * Seeks to specified time position, in milliseconds.
	 *
	 * @param msec the offset in milliseconds from the start to seek to
	 * @throws IllegalStateException if the internal player engine has not
	 * been initialized or has been released.
	 */
	public abstract void seekTo(int msec) throws IllegalStateException;
	
	/**
	 * Sets the data source (file path or network url) to use.
	 *
	 * @param path the pathname of the file, or the network
     *        url of a remote server
     * @throws IllegalStateException the internal player engine has not been initialized.
	 * @throws IllegalArgumentException if the path does not exist or not
	 *         accessible 
	 */
	public abstract void setDataSource(String path) 
			throws IllegalArgumentException, IllegalStateException, IOException;
	
	/**
	 * Starts or resumes playback. If playback had previously been paused,
	 * playback will continue from where it was paused. If playback had
	 * been stopped, or never started before, playback will start at the
	 * beginning.
	 *
	 * @throws IllegalStateException if it is called in an invalid state
	 */
	public abstract void start() throws IllegalStateException;
	
	/**
	 * Stops playback after playback has been stopped or paused.
	 *
	 * @throws IllegalStateException if the internal player engine has not been
	 * initialized.
	 */
	public abstract void stop() throws IllegalStateException;
}
