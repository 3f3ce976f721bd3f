/*
 * Holds a discussion topic; parse copies id, name and content from a portal query node, rewrites
 * the image address against the portal host and leaves time unset.
 */
package com.teltezo.jradio.entry;

import com.teltezo.comm.portal.ReqRsp;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.jradio.model.JRPortalServer;

/** 话题 条目
 */

public class MediaTopic
{
	/** 话题ID
	 */
	public int id = 0;
	
	/** 话题名称
	 */
	public String name;

	/** 话题内容
	 */
	public String content;
	
	/** 话题图片地址
	 */
	public String image;

	public static MediaTopic parse(ReqRsp.QNode n)
	{
		MediaTopic item = new MediaTopic();
		item.id = n.getInt("id");
		item.name = n.getString("name");
		item.content = n.getString("content");
		item.image = KNetUtil.tweakURL(n.getString("image"), JRPortalServer.HOST_PORTAL);
		return item;
	}
	
	/** 媒体话题  次时间下的维护列表
	 */
	public String time;
}
