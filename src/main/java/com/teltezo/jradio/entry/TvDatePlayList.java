package com.teltezo.jradio.entry;

import java.util.ArrayList;
import java.util.List;

/** 电视 某日节目列表
 */

public class TvDatePlayList 
{
	/** 频道ID
	 */
	public int chnid = 0;
	
	/** 频道名称
	 */
	public String chnname = "";

	/** 频道直播地址
	 */
	public String chnliveurl = "";
	
	/** 日期   年月日格式， 如20120728
	 */
	public int ymd = 0;
	
	/** 排列时表会按照此排序
	 */
	public List<TvPlay> plays = new ArrayList<TvPlay>();
}
