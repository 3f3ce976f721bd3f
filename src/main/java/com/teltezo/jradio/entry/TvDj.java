package com.teltezo.jradio.entry;

/** 电视 节目主持人  数据模型
 */

public class TvDj 
{
	/** UID
	 */
	public int uid;
	
	/** 名称
	 */
	public String name;
	
	/** 昵称
	 */
	public String nickname;
	
	/** 签名照片
	 */
	public String photo;
	
	/** 头像
	 */
	public String avatar;
	
	/** 介绍
	 */
	public String introduction;
	
	/** 新浪微博名称
	 */
	public String sns_weibo_name;  

	/** 新浪微博地址
	 */
	public String sns_weibo_url;
	
	/** 腾讯微博名称
	 */
	public String sns_tqq_name;
	
	/** 腾讯微博地址
	 */
	public String sns_tqq_url;
}
