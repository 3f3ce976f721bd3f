package com.teltezo.jradio.entry;

/** 用户配置模型
 */

public class UserConfig
{
	/** 用户id
	 */
	public int uid = 0;
	
	/** 用户账号
	 */
	public String account = "";
	
	/** 用户昵称
	 */
	public String nickname = "";
	
	/** 用户播放列表设置，每个数字表示一个频道的使用状态, 1是使用， 0是禁用
	 */
	public int[] playlist = new int[24];
	
	// 以下为闹铃播放相关配置
	/** 是否开启了闹铃功能,1=是,0=否
	 */
	public boolean zzzEnable = false;
	
	/** 闹铃时间
	 */
	public int zzzTime = 0;
	
	/**  闹铃结束时播放的类型  0=无, 1=点播, 2=本地
	 */
	public int zzzAudioType = 0;
	
	/** 闹铃闹钟结束时播放的节目ID或本地节目未使用
	 */
	public int zzzAudioID = 0;
	
	/** 闹铃闹钟结束时播放的其他音乐  空字符串表示 随机选取本地音乐
	 */
	public String zzzAudioMusic = "";
	
	// 以下为闹钟播放相关配置项
	/** 是否开启了闹钟功能,1=是,0=否
	 */
	public boolean alarmEnable = false;
	
	/** 闹钟时间
	 */
	public int alarmTime = 0;
	
	/** 闹钟循环方式  1=每天, 2=工作日, 3=周末, 4=自定义
	 */
	public int alarmMode = 0;
	
	/** 闹钟闹铃结束时播放的类型  0=无, 1=点播, 2=本地
	 */
	public int alarmAudioType = 0;
	
	/** 闹钟闹铃结束时播放的节目ID或本地节目未使用
	 */
	public int alarmAudioID = 0;

	/** 闹钟闹铃结束时播放的其他音乐  空字符串表示 随机选取本地音乐
	 */
	public String alarmAudioMusic = "";
}
