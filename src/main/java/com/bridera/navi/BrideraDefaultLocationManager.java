package com.bridera.navi;

import android.content.Context;
import android.location.LocationManager;

/**
 * The default location source: fixes of Android's passive provider, whatever source gave them,
 * handed to the callback with FLAG_DEFAULT.
 */
public class BrideraDefaultLocationManager extends BrideraLocationManager {

	public static final int FLAG_DEFAULT = 0;

	public interface DefaultLocationCallBack extends LocationCallBack {
	}

	public BrideraDefaultLocationManager(Context context, DefaultLocationCallBack callBack) {
		super(context, callBack, LocationManager.PASSIVE_PROVIDER, FLAG_DEFAULT);
	}

	public void startLocationReceiving() {
		startWifilocation();
	}

	public void stopLocationReceiving() {
		DestoryLocationManager();
	}
}
