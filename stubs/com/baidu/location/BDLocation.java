// Stand-in for the Baidu location SDK's BDLocation: one Android Location, with itself as the only POI.
package com.baidu.location;

import android.location.Location;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDLocation {

	private double mLatitude;
	private double mLongitude;
	private String mAddr;

	BDLocation(Location location) {
		mLatitude	= location.getLatitude();
		mLongitude	= location.getLongitude();
		// 无地址解析，地址取经纬度文本
		mAddr		= String.format(Locale.US, "%.6f,%.6f", mLatitude, mLongitude);
	}

	public String getAddrStr() { return mAddr; }

	public double getLatitude() { return mLatitude; }

	public double getLongitude() { return mLongitude; }

	/**
	 * Fixed true in this stub, unlike the Baidu SDK, where it reports whether the result carries
	 * POI data.
	 */
	public boolean hasPoi() { return true; }

	/** {"p":[{"name","x"(经度),"y"(纬度),"addr","tel","dis"}]} */
	public String getPoi() {
		try {
			JSONObject poi = new JSONObject();
			poi.put("name", mAddr);
			poi.put("x", mLongitude);
			poi.put("y", mLatitude);
			poi.put("addr", mAddr);
			poi.put("tel", "");
			poi.put("dis", 0);
			return new JSONObject().put("p", new JSONArray().put(poi)).toString();
		} catch(JSONException ex) {
			return null;
		}
	}
}
