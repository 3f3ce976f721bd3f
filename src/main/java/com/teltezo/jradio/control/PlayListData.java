/*
 * Holds one channel's program list for one date, with the live index, the selected index and a
 * UserPlayAction per program id. setData fills everything in order: today flag, live position,
 * actions, then the selection. The selection starts at the live item, moves to the player's
 * current program when channel and date match, and finally to pgmselid1 if it is found and has
 * already started. getLivingPos finds the live item only on today's list, using the shared
 * APlayTime clock.
 */
package com.teltezo.jradio.control;

import android.util.SparseArray;

import com.teltezo.jradio.entry.TvDatePlayList;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.UserPlayAction;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayTime;
import com.teltezo.jradio.player.APlayerInfo;

import java.util.ArrayList;
import java.util.List;

//-- 播放列表数据...



public class PlayListData
{
	public int mChnID = 0;
	public String mChnLiveUrl = "";
	
	public int mYMD = 0;
	public List<TvPlay> mPlays = new ArrayList<TvPlay>();//data
	public SparseArray<UserPlayAction> mActions = new SparseArray<UserPlayAction>(); 
	
	public int mSelPos = -1; ///用户选择、或者初始是播放项
	public int mLivePos = -1;//正在直播项
	public boolean mIsToday = false;
	
	public APlayTime mAPTime;
	public APlayerInfo mAPInfo;
	
	
	public PlayListData()
	{
		mAPTime = JRadioCenter.instance().getAPlayTime();
		mAPInfo = JRadioCenter.instance().getPlayerInfo();
	}
	
	//--- 初始化...
	public void setData(TvDatePlayList pl1, List<UserPlayAction> act1, int pgmselid1)
	{			
		// A ymd of 0 counts as today.
		mIsToday = pl1.ymd == 0 || pl1.ymd == mAPTime.todayYMD;
		mChnID = pl1.chnid;
		mChnLiveUrl = pl1.chnliveurl;
		mPlays = pl1.plays; // data
		mYMD = pl1.ymd;
		
		//标注正在直播项...
		mLivePos = getLivingPos();
	
		//行为数据
		mActions.clear();
		int pymd = (pl1.ymd == 0) ? mAPTime.todayYMD : pl1.ymd;
		for(int i = 0; i < mPlays.size(); i++) 
		{
			TvPlay play0 = mPlays.get(i);
			// Each program gets a default action first; the loop below replaces it with any
			// supplied action having the same pgmid.
			mActions.put(play0.pgmid, new UserPlayAction(pl1.chnid, play0.pgmid, pymd));
		}
		
		for(UserPlayAction act0 : act1) 
		{
			mActions.put(act0.pgmid, act0);
		}
		
		//是否当前播放项?
		//默认 mSelPos 指向直播项...
		mSelPos = mLivePos;
		
		int pchnid = mAPInfo.getPlayingCHN();
		int playymd = (mAPInfo.ymd == 0) ? mAPTime.todayYMD : mAPInfo.ymd;
		
		if(pchnid > 0) 
		{
			// When the player's src is 17, the selection stays on the live item instead of looking
			// up the playing program.
			if(mAPInfo.src == 17) 
			{
				//---- 该播放来源下定位到直播项
				mSelPos = mLivePos;
			}
			else if(pchnid == mChnID && pymd == playymd) 
			{
				for(int i = 0; i < mPlays.size(); i++) 
				{
					if(mPlays.get(i).pgmid == mAPInfo.pgm_id)
					{
						mSelPos = i;
						break;
					}
				}
			}
		}
		
		//---- 初始定位 --- 位置合法性
		if(pgmselid1 > 0)
		{
			for(int i = 0; i < mPlays.size(); i++)
			{
				// On today's list the search stops after the live item, so a program that has not
				// started is never selected; with no live item it stops at once.
				if(mIsToday && i > mLivePos)
					break;//节目未开始
				
				if(mPlays.get(i).pgmid == pgmselid1) 
				{
					mSelPos = i;
					break;
				}
			}
		}		
	}

	//-- 获取指定位置的项
	public TvPlay getPlay(int pos)
	{
		// Out-of-range positions, including -1, give null instead of throwing.
		return (pos < 0 || pos >= mPlays.size()) ? null : mPlays.get(pos);
	}

	//-- 定位正在直播的项，返回-1表示没有
	public int getLivingPos()
	{
		if(mIsToday) 
		{
			for(int i = 0; i < mPlays.size(); i++) 
			{
				// Start is inclusive and end exclusive: at nowHM 930, a program from 900 to 1000
				// is live, one ending at 930 is not.
				if(mPlays.get(i).playtime <= mAPTime.nowHM 
						&& mPlays.get(i).endtime > mAPTime.nowHM)
					return i;
			}			
		}
		return -1;
	}
	
}
