/*
 * Reports the music stream's current volume as a fraction of its maximum, using a Context that the
 * constructor stores in a static field, so the most recently constructed instance's context is
 * used.
 */
package com.teltezo.jradio.model;

import android.content.Context;
import android.media.AudioManager;

public class AudioVolunRatio {

	private static Context mContext;
	
	public AudioVolunRatio(Context context){
		this.mContext=context;
	}
	public float getVolunRatio() {
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的最大音量值
		float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的音量值
		// Both values are floats, so the division is not truncated; for example, volume 5 of
		// maximum 15 gives about 0.333.
		float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
		return volumnRatio;
	}
}
