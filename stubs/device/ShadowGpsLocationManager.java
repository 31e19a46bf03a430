/*
 * STAND-IN for the part of a phone's LocationManager that Robolectric lacks: GpsStatus. A phone
 * lets an app that targets SDK 30 or lower use addGpsStatusListener and getGpsStatus; Robolectric
 * refuses them at SDK 35 whatever the target. Registered in robolectric.properties.
 */
package device;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> listeners = new ArrayList<>();
	private GnssStatus gnssStatus = new GnssStatus.Builder().build();
	private int timeToFirstFix;

	/** As on a phone: GpsStatus is for apps that target SDK 30 or lower. */
	private static void checkTarget() {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
			throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
		}
	}

	@Override
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		checkTarget();
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		return true;
	}

	@Override
	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		checkTarget();
		return GpsStatus.create(gnssStatus, timeToFirstFix);
	}

	/** The satellites in view change: every GpsStatus listener hears GPS_EVENT_SATELLITE_STATUS. */
	public void simulateGpsStatus(GnssStatus status, int timeToFirstFix) {
		this.gnssStatus = status;
		this.timeToFirstFix = timeToFirstFix;
		List<GpsStatus.Listener> copy;
		synchronized (listeners) {
			copy = new ArrayList<>(listeners);
		}
		for (GpsStatus.Listener listener : copy) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
