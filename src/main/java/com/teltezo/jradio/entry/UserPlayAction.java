package com.teltezo.jradio.entry;

/** 用户对于某个节目的行为
 */

public class UserPlayAction 
{
	/** 频道ID
	 */
	public int chnid = 0;
	
	/** 电台节目ID
	 */
	public int pgmid = 0;
	
	/** 日期   年月日格式， 如20120728
	 */
	public int ymd = 0;
	
	/** 是否下载过
	 */
	public boolean download = false;

	/** 是否收藏过
	 */
	public boolean favor = false;
	
	/** 是否加分过
	 */
	public boolean recommend_add = false;
	
	/** 是否拍砖
	 */
	public boolean recommend_sub = false;

	/** 行为 -- 下载 	
	 */
	public static final int ACT_DOWNLOAD = 1;
	
	/** 行为 -- 收藏
	 */
	public static final int ACT_FAVOR = 2;
	
	/** 行为 -- 顶
	 */
	public static final int ACT_RECOMMEND_ADD = 3;
	
	/** 行为 -- 踩
	 */
	public static final int ACT_RECOMMEND_SUB = 4;
	
	/**
	 * Leaves chnid, pgmid and ymd at 0.
	 */
	public UserPlayAction()
	{
	}
	
	/**
	 * The parameters are named like the fields, so this. is needed to assign the fields; ymd uses
	 * the same yyyymmdd form, e.g. 20120728.
	 */
	public UserPlayAction(int chnid, int pgmid, int ymd)
	{
		this.chnid = chnid;
		this.pgmid = pgmid;
		this.ymd = ymd;
	}
}
