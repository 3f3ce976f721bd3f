package com.teltezo.jradio.activity;

import android.content.Context;
import android.content.Intent;

import com.teltezo.activity.KBaseActivity;

/**
 * 电台播放界面
 */
public class AudioPlayActivity extends KBaseActivity {

	/**
	 * 进入播放界面
	 * @param ymd yyyymmdd, 0 = 无
	 * @param from 1 = 显示正在播放, 2 = 播放该频道
	 */
	public static void enter(Context context, int chnid, int pgmid, int ymd, int from, int intentFlags) {
		Intent intent = new Intent(context, AudioPlayActivity.class);
		intent.putExtra("chnid", chnid);
		intent.putExtra("pgmid", pgmid);
		intent.putExtra("ymd", ymd);
		intent.putExtra("from", from);
		intent.addFlags(intentFlags);
		context.startActivity(intent);
	}
}
