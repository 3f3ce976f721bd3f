/*
 * Loads one short sound into a SoundPool when constructed and later plays it by key, with the
 * volume scaled from an AudioVolunRatio. The constructor must run initSoundPool before playSound,
 * because playSound looks up the pool and map it fills.
 */
package com.teltezo.jradio.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.teltezo.jradio.R;

import java.util.HashMap;

public class PlaySoundPool {
	//资源声音池
	private SoundPool sp;
	//声音池里对应的声音文件
	private HashMap<Integer,Integer> spMap;
	private Context mContext;
	
	public PlaySoundPool(Context context) {
		mContext = context;
		initSoundPool();
	}
	
	//播放声音池资源
	public void playSound(int sound, int number) {		
		AudioVolunRatio audioVolun = new AudioVolunRatio(mContext);
		// Both channels use half the volume ratio; number is passed through as SoundPool's loop
		// count, where 0 plays once and -1 loops until stopped.
		sp.play(spMap.get(sound), audioVolun.getVolunRatio()/2.0F, audioVolun.getVolunRatio()/2.0F, 1, number, 1);
	}
	
	@SuppressLint("UseSparseArrays")
	public void initSoundPool()
	{
		// A limit of one stream means only one sound plays at a time.
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		spMap = new HashMap<Integer, Integer>();
		// load returns the sample ID at once while decoding continues in the background.
		spMap.put(JXContest.JXMediaSoundPool.MEDIA_BTN, sp.load(mContext, R.raw.tune_shake, 1));
	}
}
