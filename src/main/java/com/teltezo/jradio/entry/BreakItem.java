/*
 * Holds one post with its author, counts and media links, built either from a portal query node by
 * parse or rebuilt from a Parcel. parse fills every field except category, and it rewrites the
 * media image and media URLs against the portal host. writeToParcel and the private Parcel
 * constructor form a pair that must stay in step: each field written must be read back in the same
 * order and with the same type.
 */
package com.teltezo.jradio.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltezo.comm.portal.ReqRsp;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.jradio.model.JRPortalServer;

/** 美丽心情  条目
 */

public class BreakItem implements Parcelable
{
	/** 条目索引
	 */
	public int id = 0;
	
	/** 发表时间
	 */
	public int time = 0;

	/** 用户ID
	 */
	public int uid = 0;
	
	/** 用户名
	 */
	public String username = "";
	
	/** 状态 1=自己发，2=关注的人发的，  3=给自己的评论
	 */
	public int state = 0;
	
	/** 内容
	 */
	public String content = "";
	
	/** 类型
	 */
	public String category = "";
	
	/** 所属话题
	 */
	public int topic = 0;
	
	/** 顶次数
	 */
	public int cnt_up = 0;
	
	/** 踩次数
	 */
	public int cnt_down = 0;

	/** 多媒体类型
	 *  0,1 = no, 2=image, 3=audio, 4=video
	 */
	public int media_type = 0;
	
	/** 多媒体图片地址
	 */
	public String media_img = "";
	
	/** 多媒体文件地址
	 */
	public String media_url = "";
	
	/** 本人的推荐情况  0=未推荐， 1=推荐 ，  -1=拍砖
	 */
	public int my_recommand = 0;
	
	public BreakItem()
	{
		
	}
	
	private BreakItem(Parcel src)
	{
		// Reads follow exactly the order in which writeToParcel writes, so moving or adding a
		// field on only one side shifts every later read.
		id = src.readInt();
		time = src.readInt();
		username = src.readString();
		state = src.readInt();
		content = src.readString();
		category = src.readString();
		topic = src.readInt();
		cnt_up = src.readInt();
		cnt_down = src.readInt();
		media_type = src.readInt();
		media_img = src.readString();
		media_url = src.readString();
	}
	
	/**解析响应的查询节点
	 */
	public static BreakItem parse(ReqRsp.QNode n)
	{
		BreakItem item = new BreakItem();
		// Node keys differ from field names: topic_id feeds topic, recommend_add and recommend_sub
		// feed the up and down counts, and media_image feeds media_img.
		item.id = n.getInt("id");
		item.uid = n.getInt("uid");
		item.username = n.getString("username");
		item.time = n.getInt("time");
		item.state = n.getInt("state");
		item.topic = n.getInt("topic_id");
		item.content = n.getString("content");
		item.media_type = n.getInt("media_type");
		item.media_img = KNetUtil.tweakURL(n.getString("media_image"), JRPortalServer.HOST_PORTAL);
		item.media_url = KNetUtil.tweakURL(n.getString("media_url"), JRPortalServer.HOST_PORTAL);
		item.cnt_up = n.getInt("recommend_add");
		item.cnt_down = n.getInt("recommend_sub");
		item.my_recommand = n.getInt("my_recommand");

		return item;
	}

	@Override
	public int describeContents() 
	{
		return id;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(id);
		dest.writeInt(time);
		dest.writeString(username);
		dest.writeInt(state);
		dest.writeString(content);
		dest.writeString(category);
		dest.writeInt(topic);
		dest.writeInt(cnt_up);
		dest.writeInt(cnt_down);
		dest.writeInt(media_type);
		dest.writeString(media_img);	
		dest.writeString(media_url);			
	}
	
	/**
	 * Android uses CREATOR to rebuild single items and arrays of items from a Parcel, going
	 * through the private constructor.
	 */
	public static final Parcelable.Creator<BreakItem> CREATOR = new Parcelable.Creator<BreakItem>(){

		@Override
		public BreakItem createFromParcel(Parcel source) 
		{
			return new BreakItem(source);
		}

		@Override
		public BreakItem[] newArray(int size) 
		{
			return new BreakItem[size];
		}	
	};
}
