/*
 * Holds one chat message and is parcelable so it can pass between Android components;
 * writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.teltezo.jradio.entry;

import android.os.Parcel;
import android.os.Parcelable;

/** 用户消息条目
 */

public class UserMsg implements Parcelable
{
	/** 消息类型，默认为聊天消息
	 */
	public int type = 20;
	
	/** 对方的用户索引号
	 */
	public int uid = 0;
	
	/** 消息内容
	 */
	public String text = "";
	
	/** 消息时间   单位为秒，相对于1970年1月1日
	 */
	public int time = 0;

	/** 消息时间标示
	 */	
	public String timestr = "";
	
	/** 对方昵称/用户名
	 */
	public String nickname = "";
	
	/** 消息方向   true为发出，false为接收
	 */
	public boolean issender = false;
	
	public UserMsg()
	{

	}
	
	public UserMsg(int _uid, String _text)
	{
		// Leaves type at its default of 20 and time at 0.
		uid = _uid;
		text = _text;
	}
	
	private UserMsg(Parcel in)
	{
		type = in.readInt();
		uid = in.readInt();
		text = in.readString();
		time = in.readInt();
		timestr = in.readString();
		nickname = in.readString();
		// The boolean travels as an int written as 1 or 0, so any positive value reads back as
		// true.
		issender = in.readInt() > 0;
	}

	@Override
	public int describeContents() 
	{
		return time;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(type);
		dest.writeInt(uid);
		dest.writeString(text);
		dest.writeInt(time);
		dest.writeString(timestr);
		dest.writeString(nickname);
		dest.writeInt(issender ? 1 : 0);
	}
	
	/**
	 * Android calls CREATOR to rebuild single messages and message arrays.
	 */
	public static final Parcelable.Creator<UserMsg> CREATOR = new Parcelable.Creator<UserMsg>(){

		@Override
		public UserMsg createFromParcel(Parcel source) 
		{
			return new UserMsg(source);
		}

		@Override
		public UserMsg[] newArray(int size) 
		{
			return new UserMsg[size];
		}	
	};	
}
