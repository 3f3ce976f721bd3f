/*
 * Holds one scheduled TV play and derives its display time, its host ID array, and its end time
 * and duration from raw schedule values.
 */
package com.teltezo.jradio.entry;

import com.teltezo.comm.util.KUtil;

import java.util.List;

/** 电视 节目单  数据模型
 */
public class TvPlay 
{
	/** 节目ID
	 */
	public int playid = 0;
	
	/** 首映电视节目ID
	 */
	public int pgmid = 0;
	
	/** 频道ID
	 */
	public int chnid = 0;
	
	/** 节目名称
	 */
	public String name = "";
	
	/** 日期   年月日格式， 如20120728
	 */
	public int ymd = 0;
	
	/** 播出时间  数字格式  如1300表示13:00
	 */
	public int playtime = 0;

	/** 播出时间字符串  如 13:00
	 */
	public String playtimestr = "";
	
	/** 主播ID
	 */
	public int[] djids = new int[0];
	
	/** 主播ID字符串，主播间用逗号间隔，如"01,02"
	 */
	public String djstr = "";
	
	/** 节目点播URL
	 */
	public String url = "";
	
	/** 可否点播   0=不可点播， 1=可以点播, 2=收费点播（跳转至电商平台）， 3=购买点播（跳转第三方平台）
	 */
	public int downable = 1;
	
	/** 可读字串  描述日期时间
	 *  - 播放中
	 *  - 周四 10:05
	 */
	public String datestr = "";
	
	/** 简介
	 */
	public String intro = "";
	
	/** 当前播出的新浪微博
	 */
	public String sns_weibo_name = "";  

	/** 新浪微博地址
	 */
	public String sns_weibo_url = "";
	
	/** 腾讯微博
	 */
	public String sns_tqq_name = "";

	/** 腾讯微博地址
	 */
	public String sns_tqq_url = "";
	
	/** 节目的总时长  由外部程序解析，单位为秒
	 */
	public int duration = 0;
	
	/** 节目的结束时间，格式同playtime，次日凌晨的时间加2400
	 */
	public int endtime = 0;

	/** 拼播出时间字符串
	 *  参数1  小时 
	 *  参数2  分钟
	 */	
	public static final String FMT_PLAYTIME = "%02d:%02d"; 
	
	public void setPlaytime(int pt)
	{
		playtime = pt;
		// Splits the HHMM number into hour and minute, so 1305 gives "13:05".
		playtimestr = String.format(FMT_PLAYTIME, pt / 100, pt % 100);
	}
	
	public void setDjIDs(String ids)
	{
		djstr = KUtil.tweakString(ids);
		if(!KUtil.isEmptyString(djstr))
		{
			// Values that don't parse to a positive number are dropped and the array is trimmed to
			// the kept count; an empty string leaves djids as it was.
			String[] ss = djstr.split(",");
			int[] dj_ids = new int[ss.length];
			int cnt = 0;
			int x;
			for(int i = 0; i < ss.length; i++)
			{
				x = KUtil.parseInt(ss[i]);
				if(x > 0)
				{
					dj_ids[cnt] = x;
					cnt++;
				}
			}		
			
			djids = new int[cnt];
			System.arraycopy(dj_ids, 0, djids, 0, cnt);
		}
	}
	
	/** 针对pl数组重新计算节目的时长
	 */
	public static void makeDatePlayDuration(List<TvPlay> pl, int ymd)
	{
		// Times before 4:30 belong to the broadcast night that started the previous day, so 2400
		// is added: 30 becomes 2430 and sorts after 2330.
		for(TvPlay play: pl)
		{
			play.ymd = ymd;

			// 修正播放时间
			if(play.playtime < 430)
				play.playtime = play.playtime + 2400;
		}
		
		// 修正结束时间
		for(int i = 0; i < pl.size(); i++)
		{
			// 当前play
			TvPlay play = pl.get(i);
			
			// 修改结束时间
			if(i < (pl.size() -1))
			{
				TvPlay ntp = pl.get(i+1);
				// The next play's start is this play's end, so the list must already be in airing
				// order.
				play.endtime = ntp.playtime;
			}
			else
			{
				// 2830相当于次日4:30
				play.endtime = 2830;
			}
			
			// 修改时长
			int bt, bm;
			bt = play.playtime / 100;
			bm = play.playtime % 100;
			// Converts HHMM to seconds of the day: a 2330 start and a 2430 end give 88200 − 84600
			// = 3600 seconds.
			int bs = bt * 3600 + bm * 60;
			int et, em;
			et = play.endtime /100;
			em = play.endtime % 100;
			int es = et * 3600 + em * 60;
			play.duration = es - bs;
		}		
	}
}
