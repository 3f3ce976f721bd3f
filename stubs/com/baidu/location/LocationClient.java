// Stand-in for the Baidu location SDK's LocationClient (device service): reports Android's last
// known location (GPS, then network) to its listeners, on the requesting thread; null when none.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private Context mContext;
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = null;
	private volatile boolean mStarted = false;

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	/**
	 * The option is only stored and never read in this stub, unlike the Baidu SDK, which applies
	 * settings such as GPS use and the scan span.
	 */
	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public boolean isStarted() { return mStarted; }

	public void start() { mStarted = true; }

	public void stop() { mStarted = false; }

	public void requestLocation() {
		BDLocation location = locate();
		for( BDLocationListener l : mListeners )
			l.onReceiveLocation(location);
	}

	public void requestPoi() {
		BDLocation location = locate();
		for( BDLocationListener l : mListeners )
			l.onReceivePoi(location);
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		Location loc = null;
		try {
			loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if( loc == null )
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch(SecurityException ex) {
			// 无定位权限：同无位置
		}
		return loc == null ? null : new BDLocation(loc);
	}
}
