/*
 * Holds the time and name TextViews of a play list row and fills them from a TvPlay. attach must
 * run first, since it looks up the views and stores the holder as the view's tag for later getTag
 * lookups. makePI copies a channel and program into an APlayerInfo for playback.
 */
package com.teltezo.jradio.control;

import android.view.View;
import android.widget.TextView;

import com.teltezo.jradio.R;
import com.teltezo.jradio.activity.AudioPlayActivity;
import com.teltezo.jradio.entry.TvChannel;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.UserPlayAction;
import com.teltezo.jradio.player.APlayerInfo;

//-- 播放列表项基本控制



public class PlayItemViewHolder
{	
	public TextView mTime;
	public TextView mName;
	
	protected boolean mLiving;
	protected UserPlayAction mAction;
	protected TvPlay mPlay;
	protected int mYMD; // 日期

	PlayItemViewHolder()
	{
		mPlay = null;
	}	
	
	public void attach(View view)
	{
		mTime = (TextView) view.findViewById(R.id.play_item_playtime);
		mName = (TextView) view.findViewById(R.id.play_item_name);

		view.setTag(this);
	}
	
	public boolean setPlayData(TvPlay play1, UserPlayAction act1, int ymd1, boolean livepos1)
	{			
		// When the same play object is passed again, nothing is updated, including the action,
		// date and live flag, and false is returned.
		if(mPlay != play1)
		{
			mPlay = play1;
			mAction = act1;
			mYMD = ymd1;
			mLiving = livepos1;
			
			mTime.setText(play1.playtimestr);
			
			mName.setText(play1.name);
			
			return true;
		}
		   
		return false;
	}	
	
	
	/**
	 * 从一个给定的<节目>数据构造<播放实例>数据
	 * (1)<参数不可取null>
	 */
	public static APlayerInfo makePI(TvChannel chn, TvPlay pgm)
	{
		APlayerInfo inf = new APlayerInfo();
		inf.mrl = pgm.url;//从节目信息
		inf.name = "";
		
		inf.chn_id = pgm.chnid;
		inf.chn_name = chn.name;
		
		inf.pgm_id = pgm.pgmid; //从节目信息
		inf.pgm_name = pgm.name;
		inf.ymd = pgm.ymd; //从节目信息
		inf.hm = pgm.playtime;	
		
		inf.redirect_clsname = AudioPlayActivity.class.getName();
		return inf;
	}
	
}
