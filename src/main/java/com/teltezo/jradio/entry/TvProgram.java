/*
 * Holds a recurring TV program; playModeToCN turns its comma-separated weekday digits into Chinese
 * day names.
 */
package com.teltezo.jradio.entry;

import com.teltezo.comm.util.KUtil;

/** 电视 电台 数据模型
 */

public class TvProgram 
{
	/** 首映电视节目ID
	 */
	public int pgmid = 0;
	
	/** 频道ID
	 */
	public int chnid = 0;
	
	/** 节目名称
	 */
	public String name = "";
	
	/** 播出时间  数字格式  如1300表示13:00
	 */
	public int playtime = 0;
	
	/** 播出模式， 1,2,3,4,5,6,7表示周一到周日
	 */
	public String playmode = "";
	
	/** 类型
	 */
	public String category = "";
	
	/** 介绍
	 */
	public String introduction = "";
	
	/** 主播昵称
	 */
	public String djs = "";
	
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
	
	/** 播出模式转为中文   如:1,3,4,5  -> 一三四五
	 */
	public static String playModeToCN(String pm)
	{
		// 去除多余的字符   
		pm = KUtil.tweakString(pm);
		// Commas and whitespace are removed first; an empty result means every day, otherwise each
		// digit maps in place, so "1,3,4,5" becomes "一三四五" and 7 becomes 日.
		String ret = pm.replaceAll("[,\\s]", "");

		if(ret.length() > 0)
		{
			// Characters other than 1 to 7 pass through unchanged.
			ret = ret.replaceAll("1", "一");
			ret = ret.replaceAll("2", "二");
			ret = ret.replaceAll("3", "三");
			ret = ret.replaceAll("4", "四");
			ret = ret.replaceAll("5", "五");
			ret = ret.replaceAll("6", "六");
			ret = ret.replaceAll("7", "日");
		}
		else
			ret = "一二三四五六日";
		
		
		return ret;
	}
}
