// Stand-in for the Baidu location SDK's LocationClientOption: only stores the settings.
package com.baidu.location;

public class LocationClientOption {

	String prodName;
	boolean openGps;
	String addrType;
	int scanSpan;
	boolean disableCache;
	int poiNumber;
	boolean poiExtraInfo;

	public void setProdName(String name) { prodName = name; }
	public void setOpenGps(boolean open) { openGps = open; }
	public void setAddrType(String type) { addrType = type; }
	public void setScanSpan(int span) { scanSpan = span; }
	public void disableCache(boolean disable) { disableCache = disable; }
	public void setPoiNumber(int number) { poiNumber = number; }
	public void setPoiExtraInfo(boolean extra) { poiExtraInfo = extra; }
}
