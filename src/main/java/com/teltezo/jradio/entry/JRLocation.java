package com.teltezo.jradio.entry;

import java.util.ArrayList;
import java.util.List;

/** 地理位置数据模型
 */

public class JRLocation
{
	/** 地理位置  百度经度
	 */
	public double longitude = 0;
	
	/** 地理位置  百度纬度
	 */
	public double latitude = 0;
	
	/** 地理位置的具体地址
	 */
	public String addr = "";
	
	/** 地理位置POI
	 */
	public static class POI
	{
		/** 名称
		 */
		public String name = "";
	
		/** 经度
		 */
		public double longitude = 0;
		
		/** 纬度
		 */
		public double latitude = 0;
		
		/** 地址
		 */
		public String addr = "";
		
		/** 电话
		 */
		public String tel = "";
		
		/** 距离   单位为km
		 */
		public double dis = 0;
	}
	
	/** poi数组
	 */
	public List<POI> poi = new ArrayList<POI>();
}
