/*
 * Wraps a Baidu LocationClient as a lazily created singleton that fills in the shared JRLocation
 * from JRadioCenter. start() records a callback and starts the client. requestLocation() and
 * requestPoi() clear their bit in a flag mask, and the inner listener sets that bit again when
 * data arrives. Each callback then passes the accumulated mask to the registered OnLocListener.
 */
package com.teltezo.jradio.model;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.entry.JRLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JRBaiduLocation {
	
	public static interface OnLocListener {
		void onLocationRecv(int flag);
	}
	
	// 单例
	private static JRBaiduLocation _instance = null;
	
	public LocationClient		mLocClient	= null;
	public BDLocationListener	myListener	= new JRBDLocationListener();
	
	/**
	 * These are bit values ORed into mFlag, so one mask can report location, POI, both (17) or
	 * neither.
	 */
	public static final int FLAG_LOCATION	= 1;
	public static final int FLAG_POI		= 16;
	
	private int				mFlag	= 0;								// 标志位
	private OnLocListener	mListener= null;							// 回调对象
	
	// 私有构造
	private JRBaiduLocation() {}
	
	/**
	 * Only the first call builds the instance and registers the listener; later calls ignore their
	 * context argument.
	 */
	public static JRBaiduLocation makeInstance(Context context) {
		
		if( _instance == null ) {
			_instance = new JRBaiduLocation();
			_instance.create(context);
		}
		
		return _instance;
	}
	
	private void create(Context context) {
		
		mLocClient = new LocationClient(context.getApplicationContext());
		mLocClient.registerLocationListener(myListener);
	}
	
	/**
	 * Resets the mask on every call, but options are set and the client is started only if it is
	 * not already running.
	 */
	public void start(OnLocListener listener) {
		
		mListener	= listener;
		mFlag		= 0;
		
		if( mLocClient != null && !mLocClient.isStarted() ) {
			setOption();
			mLocClient.start();
		}
	}
	
	/**
	 * The listener is cleared first, so callbacks that arrive after stop() notify no one.
	 */
	public void stop() {
		
		mListener = null;
		
		if( mLocClient != null && mLocClient.isStarted() ) {
			mLocClient.stop();
		}
	}
	
	private void setOption() {
		
		LocationClientOption option = new LocationClientOption();
		
		option.setProdName("劲听");
		option.setOpenGps(true);
		option.setAddrType("all");	// 返回地址信息
		// Scan interval in milliseconds.
		option.setScanSpan(10000);	// 10秒
		option.disableCache(false);
		option.setPoiNumber(5);
		option.setPoiExtraInfo(true);
		
		mLocClient.setLocOption(option);
	}
	
	public void requestLocation() {
		
		ULogger.i("requestLocation");
		
		// The location bit is cleared before the request, so a later callback shows whether this
		// request produced a fix.
		mFlag &= ~FLAG_LOCATION;
		
		if( mLocClient != null && mLocClient.isStarted() )
			mLocClient.requestLocation();
		else
			ULogger.i("LocSDK3: locClient is null or not started");
	}
	
	public void requestPoi() {
		
		ULogger.i("requestPoi");
		
		mFlag &= ~FLAG_POI;
		
		if( mLocClient != null && mLocClient.isStarted() )
			mLocClient.requestPoi();
		else
			ULogger.i("LocSDK3: locClient is null or not started");
	}
	
	/**
	 * 定位监听：更新位置和POI信息，并通知回调对象
	 */
	public class JRBDLocationListener implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			
			ULogger.i("JRBDLocationListener.onReceiveLocation()");
			
			if (location != null) {
				
				JRLocation loc = JRadioCenter.instance().getLocation();
				
				loc.addr		= KUtil.tweakString(location.getAddrStr());
				loc.latitude	= location.getLatitude();
				
				// Any latitude below 0.01, including negative ones, becomes 0.0; for example,
				// -33.9 is stored as 0.0. Longitude is treated the same way.
				if( loc.latitude < 0.01 )
					loc.latitude = 0.0;
				
				loc.longitude	= location.getLongitude();
				
				if( loc.longitude < 0.01 )
					loc.longitude = 0.0;
				
				mFlag |= FLAG_LOCATION;
			}
			
			// The callback runs even when location is null; in that case the mask has not changed.
			if( mListener != null )
				mListener.onLocationRecv(mFlag);
		}
		
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			
			ULogger.i("JRBDLocationListener.onReceivePoi()");
			
			if (poiLocation != null && poiLocation.hasPoi()) {
				
				ULogger.i("poi=" + poiLocation.getPoi());
				
				JRLocation loc = JRadioCenter.instance().getLocation();
				loc.poi = parsePOI(poiLocation.getPoi());
				mFlag |= FLAG_POI;
			}
			
			if( mListener != null )
				mListener.onLocationRecv(mFlag);
		}
	}
	
	/**
	 * Expects a JSON object whose "p" array holds POIs, with "y" as latitude and "x" as longitude.
	 * If any field is missing or malformed, the exception is logged and the POIs parsed so far are
	 * returned unsorted.
	 */
	private List<JRLocation.POI> parsePOI(String poistr) {
		
		List<JRLocation.POI> pois = new ArrayList<JRLocation.POI>();
		
		try {
			JSONObject obj = new JSONObject(poistr);
			JSONArray poiarray = obj.getJSONArray("p");
			
			for( int i=0; i<poiarray.length(); i++ ) {
				
				JSONObject o = poiarray.getJSONObject(i);
				JRLocation.POI poi = new JRLocation.POI();
				poi.name		= o.getString("name");
				poi.latitude	= o.getDouble("y");
				poi.longitude	= o.getDouble("x");
				poi.addr		= o.getString("addr");
				poi.tel			= o.getString("tel");
				poi.dis			= o.getDouble("dis");
				
				pois.add(poi);
			}
			
			// Orders the POIs by ascending distance. For example, 30,10,20 becomes 10,30,20 when
			// i=0, then 10,20,30 when i=1.
			for( int i=0; i<pois.size(); i++ ) {
				for( int j=i; j<pois.size(); j++ ) {
					if( pois.get(i).dis > pois.get(j).dis )
						Collections.swap(pois, i, j);
				}
			}
			
		} catch(Exception ex) {
			ULogger.e(ex);
		}
		
		return pois;
	}
}
