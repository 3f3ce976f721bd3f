package com.teltezo.jradio.entry;

/** 作为首页海报的活动条目
 */

public class ELifeItem
{
	/** 活动id
	 */
	public int id = 0;

	/** 活动名称
	 */
	public String name = "";

	/** 活动图片
	 */
	public String url_image = "";
	
	/** 活动链接
	 */
	public String url_link = "";
}
