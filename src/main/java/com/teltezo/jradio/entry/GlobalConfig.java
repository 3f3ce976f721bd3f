package com.teltezo.jradio.entry;

/** 全局设置
 */

public class GlobalConfig
{
	/** 当前版本
	 */
	public String app_version_cur = "0";
	
	/** 上次启动时的版本
	 */
	public String app_version_last = "0";
	
	/** 服务器上的最新版本
	 */
	public String app_version_svr = "0";
	
	/** 电台主播数据缓存的 时间
	 */
	public long time_dj_cache = 0;
	
	/** 电台节目单数据缓存的 时间
	 */
	public long time_pgm_cache = 0;
}
