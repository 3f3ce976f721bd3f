/*
 * Holds one downloadable media item with its download state and progress, and is parcelable so it
 * can pass between Android components. The STAT constants name the download states kept in
 * downstat, with 11 for a finished download. The Parcel constructor and writeToParcel must list
 * fields in the same order and with matching types.
 */
package com.teltezo.jradio.entry;

import android.os.Parcel;
import android.os.Parcelable;

/** 本地点播媒体条目
 */

public class VodItem implements Parcelable
{
	/** 各种下载状态
	 */
	/** 状态 -- 初始化
	 */
	public final static int STAT_NONE = 0;
	
	/** 状态 -- 下载中
	 */
	public final static int STAT_DOWN = 1;
	
	/** 状态 -- 下载暂停
	 */
	public final static int STAT_PAUSE = 2;

	/** 状态 -- 下载取消
	 */
	public final static int STAT_CANCEL = 3;
	
	/** 状态 -- 下载错误
	 */
	public final static int STAT_ERROR = 4;
	
	/** 状态 -- 下载完成
	 */
	public final static int STAT_OK = 11;
	
	/** 下载条目id
	 */
	public int id = 0;

	/** 媒体topicID
	 */
	public int topicid = 0;
	
	/** 媒体id, 对应于id
	 */
	public int mediaid = 0;
	
	/** 媒体的类型  2=图片 3=音频， 4=视频
	 */
	public int mediatype = 0;

	/** 媒体条目名称
	 */
	public String name = "";	
	
	/** 被播放的时间，时间是当前系统时间
	 */
	public int playtime = 0;
	
	/** 备注信息
	 */
	public String comment = "";
	
	/** 图片url地址
	 */
	public String url_img = "";
	
	/** 媒体url地址
	 */
	public String url_media = "";
	
	/** 本地地址
	 */
	public String path_local = "";
	
	/** 扩展字段，设置来源, 用于拼接为资源名
	 */
	public String from = "";
	
	/** 当前进度
	 */
	public int progress = 0;
	
	/** 文件总时长
	 */
	public int duration = 0;
	
	/** 文件大小，单位为字节
	 */
	public long filesize = 0;
	
	/** 条目下载状态
	 */
	public int downstat = 0;
	
	/** 已播放状态 0=未播放, 1=已播放
	 */
	public int playstate = 0;
	
	/** 条目的hashcode
	 */
	public int hashcode = 0;

	public VodItem()
	{
		
	}
	
	private VodItem(Parcel in)
	{
		// Reads mirror writeToParcel step for step, so a new field must be added at the same
		// position on both sides.
		id = in.readInt();
		mediaid = in.readInt();
		mediatype = in.readInt();
		name = in.readString();	
		playtime = in.readInt();
		comment = in.readString();
		url_img = in.readString();	
		url_media = in.readString();
		path_local = in.readString();
		from = in.readString();
		progress = in.readInt();
		duration = in.readInt();
		// filesize is a long, so it is read with readLong to match writeLong; reading it as an int
		// would misalign every later field.
		filesize = in.readLong();
		downstat = in.readInt();
		playstate = in.readInt();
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
		dest.writeInt(mediaid);
		dest.writeInt(mediatype);
		dest.writeString(name);
		dest.writeInt(playtime);
		dest.writeString(comment);
		dest.writeString(url_img);
		dest.writeString(url_media);
		dest.writeString(path_local);
		dest.writeString(from);
		dest.writeInt(progress);
		dest.writeInt(duration);
		dest.writeLong(filesize);
		dest.writeInt(downstat);
		dest.writeInt(playstate);
	}
	
	/**
	 * Android uses CREATOR to rebuild single items and arrays of items through the private
	 * constructor.
	 */
	public static final Parcelable.Creator<VodItem> CREATOR = new Parcelable.Creator<VodItem>(){

		@Override
		public VodItem createFromParcel(Parcel source) 
		{
			return new VodItem(source);
		}

		@Override
		public VodItem[] newArray(int size) 
		{
			return new VodItem[size];
		}	
	};	
}
