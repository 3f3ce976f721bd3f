package com.teltezo.jradio.player;

public class APlayTime {
	/**
	 * 系统当前时间
	 * <p>格式:HHmm</p>
	 * <p>例如: 1135表示当前时间是11点35分</p>
	 */
	public int nowHM;
	
	/**
	 * Date as a packed yyyymmdd integer, e.g. 20240315, matching the ymd layout used by
	 * APlayerInfo.
	 */
	public int todayYMD;
}
