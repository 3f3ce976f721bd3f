package com.teltezo.jradio.entry;

/** 电视 频道数据条目
 */
public class TvChannel
{
	/** ID号
	 */
	public int chnid = 0;
	
	/** 名称
	 */
	public String name = "";
	
	/** HLS地址
	 */
	public String live_hls = "";
	
	/** 排列序号
	 */
	public int order = 0;
	
	/** 频道简介
	 */
	public String introduction = "";
	
	/** 热线电话
	 */
	public String[] hotline = new String[0];
	
	/** 短信平台
	 */
	public String sms = "";
	
	/** 微博名称
	 */
	public String sns_weibo_name = "";

	/** 微博URL
	 */
	public String sns_weibo_url = "";
		
	/** 腾讯微博名称
	 */
	public String sns_tqq_name = "";

	/** 腾讯微博URL
	 */
	public String sns_tqq_url = "";
	
	/** 辅助标记，在更新数据库时使用， 标记直播源是否发生了改变
	 */
	public boolean live_changed = false;
}
