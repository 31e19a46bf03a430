/*
 * Forwards fixes from one Android location provider to a callback. The constructor fixes the
 * provider and a flag, and startWifilocation registers this object as the listener. Each
 * onLocationChanged then passes the flag with latitude, longitude and accuracy, until
 * DestoryLocationManager unregisters it. The public constructor picks the network provider with
 * FLAG_WIFI, and subclasses pass their own through the protected one.
 */
package com.bridera.navi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The Wi-Fi location source: fixes of Android's network provider, handed to the callback with
 * FLAG_WIFI.
 */
public class BrideraLocationManager implements LocationListener {

	public static final int FLAG_WIFI = 1;

	public interface LocationCallBack {
		void onLocation(int flag, double lat, double lon, double accuracy);
	}

	private LocationManager m_LocationManager;
	private LocationCallBack m_CallBack;
	private String m_strProvider;
	private int m_nFlag;

	public BrideraLocationManager(Context context, LocationCallBack callBack) {
		this(context, callBack, LocationManager.NETWORK_PROVIDER, FLAG_WIFI);
	}

	protected BrideraLocationManager(Context context, LocationCallBack callBack, String provider, int flag) {
		m_LocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		m_CallBack = callBack;
		m_strProvider = provider;
		m_nFlag = flag;
	}

	public void startWifilocation() {
		// getProvider is null when the device lacks the provider, and requesting updates for it
		// would throw, so only a warning is logged and no fix arrives.
		if (m_LocationManager.getProvider(m_strProvider) != null) {
			// Zero minimum time and zero distance ask for every fix the provider gives.
			m_LocationManager.requestLocationUpdates(m_strProvider, 0, 0, this);
		}
		else {
			Log.w("bridera", "No location provider: " + m_strProvider);
		}
	}

	public void DestoryLocationManager() {
		m_LocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		m_CallBack.onLocation(m_nFlag, location.getLatitude(), location.getLongitude(), location.getAccuracy());
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
