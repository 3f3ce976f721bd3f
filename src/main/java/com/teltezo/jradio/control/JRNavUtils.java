/*
 * Maps the integer screen ids declared below to activity classes and starts them. It also offers a
 * shortcut back to the playback screen for whatever the shared player state reports as playing.
 * navTo picks the class with a switch, always adds FLAG_ACTIVITY_CLEAR_TOP to the caller's flags,
 * and starts the activity from the given context. navToPlaying reads the player info held by the
 * JRadioCenter singleton.
 */
package com.teltezo.jradio.control;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.teltezo.jradio.activity.AudioMainActivity;
import com.teltezo.jradio.activity.AudioPgmActivity;
import com.teltezo.jradio.activity.AudioPlayActivity;
import com.teltezo.jradio.activity.BreakListActivity;
import com.teltezo.jradio.activity.MainActivity;
import com.teltezo.jradio.activity.SysDJShowActivity;
import com.teltezo.jradio.activity.SysELifeActivity;
import com.teltezo.jradio.activity.UserMainActivity;
import com.teltezo.jradio.activity.UserPlayListActivity;
import com.teltezo.jradio.activity.VideoMainActivity;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayerInfo;

public class JRNavUtils {
	
	/**
	 * Screen ids accepted by navTo. Each one that has a case in the switch maps to exactly one
	 * activity class.
	 */
	public static final int ACTIVITY_MAIN = 0;
	public static final int ACTIVITY_AUDIO = 1;
	public static final int ACTIVITY_VIDEO =2;
	public static final int ACTIVITY_POGRAM = 3;
	public static final int ACTIVITY_CHECKIN = 4;
	public static final int ACTIVITY_MYPLAYLIST = 5;
	public static final int ACTIVITY_BREAK = 6;
	public static final int ACTIVITY_USER = 7;
	public static final int ACTIVITY_DJSHOW = 8;
	public static final int ACTIVITY_SYSELIFE = 9;
		
	/**
	 * Same as navTo with no extra intent flags, so only FLAG_ACTIVITY_CLEAR_TOP is applied.
	 */
	public static void navTo(Context context, int activity_id) {
		navTo(context, activity_id, 0);
	}
	public static void navTo(Context context, int activity_id, int flag) {
		Intent intent = new Intent();
		Class<?> cls = null;
		switch (activity_id) {
		case ACTIVITY_MAIN: 
			cls = MainActivity.class;
			break;
		case ACTIVITY_AUDIO:
			cls = AudioMainActivity.class;
			break;
		case ACTIVITY_VIDEO:
			cls = VideoMainActivity.class;
			break;
		case ACTIVITY_POGRAM:
			cls = AudioPgmActivity.class;
			break;
		case ACTIVITY_MYPLAYLIST:
			cls = UserPlayListActivity.class;
			break;
		case ACTIVITY_BREAK:
			cls = BreakListActivity.class;
			break;
		case ACTIVITY_USER:
			cls = UserMainActivity.class;
			break;
		case ACTIVITY_DJSHOW:
			cls = SysDJShowActivity.class;
			break;
		case ACTIVITY_SYSELIFE:
			cls = SysELifeActivity.class;
			break;
		// Any id without a case, including ACTIVITY_CHECKIN, returns here, so no intent is sent
		// and nothing is reported.
		default: return;
		}
		intent.setClass(context, cls);
		// The caller's flags are OR-ed onto CLEAR_TOP. For example, passing FLAG_ACTIVITY_NEW_TASK
		// yields both flags.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | flag);
		context.startActivity(intent);
	}
	
	/**
	 * Opens the playback screen for the current channel, programme and day taken from the shared
	 * player info. If no radio is playing, it shows a short toast instead.
	 */
	public static void navToPlaying(Context context) {
		APlayerInfo mpi = JRadioCenter.instance().getPlayerInfo();
		if (mpi.isPlayingRadio()) AudioPlayActivity.enter(
				context, mpi.chn_id, mpi.pgm_id, mpi.ymd, 1, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		else Toast.makeText(context, "没有频道正在播放...", Toast.LENGTH_SHORT).show();
	}
}
