/*
 * STAND-IN for the phone the app runs on: Robolectric is the host, and this sets up what it lacks
 * or leaves off by default. An SD card (a folder) mounted, with the free space of the disk it is
 * on as StatFs reports it; the manifest's permissions granted; an IMEI; the Wi-Fi network on; a
 * GPS provider on; a screen brightness of 200; sound files played for their real length (WAV files, whose header tells
 * it), by players that refuse a call made in the wrong state, as a phone's do; and the installed
 * app signed as its archive (the build's signed copy, -Ddevice.apk) is.
 * Shared by the device launcher and the tests.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

public final class Phone {

	public static final String IMEI = "356938035643809";

	private static File sdcard;

	public static void setUp(File card) throws PackageManager.NameNotFoundException {
		sdcard = card.getAbsoluteFile();
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		setSdCard(true);
		setFreeSpace(sdcard.getUsableSpace());

		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) {
			shadowOf(app).grantPermissions(info.requestedPermissions);
		}
		String apk = System.getProperty("device.apk");
		if (apk != null) {
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
					ShadowArchivePackageManager.signatures(new File(apk));
		}
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		setNetwork(true);
		setGps(true);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
		ShadowMediaPlayer.setMediaInfoProvider(Phone::mediaInfo);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	public static void setSdCard(boolean mounted) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
	}

	/** The free space that StatFs reports for every path on the SD card. */
	public static void setFreeSpace(long bytes) {
		int blocks = (int)Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(sdcard, blocks, blocks, blocks);
	}

	public static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, connected,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
	}

	private static ShadowGpsLocationManager location() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	public static void setGps(boolean on) {
		location().setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** A fix from the provider (gps or network), now. */
	public static void setLocation(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location().simulateLocation(fix);
	}

	/** count GPS satellites in view, PRN 1 to count, the first used of them in the fix. */
	public static void setSatellites(int count, int used) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < count; i++) {
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 20f + i, 10f * i, 30f * i,
					true, true, i < used, false, 0f, false, 0f);
		}
		location().simulateGpsStatus(builder.build(), 0);
	}

	public static void setBattery(int level, int scale, int plugged) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		battery.putExtra(BatteryManager.EXTRA_STATUS, plugged != 0 ? BatteryManager.BATTERY_STATUS_CHARGING
				: BatteryManager.BATTERY_STATUS_DISCHARGING);
		battery.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
		battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 3700 + level);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
	}

	/** A sound file plays for its real length, read from its WAV header; other files can't play. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		try (RandomAccessFile wav = new RandomAccessFile(path(source), "r")) {
			byte[] header = new byte[44];
			wav.readFully(header);
			if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
				return null;
			}
			long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (long)(header[31] & 0xff) << 24;
			return new ShadowMediaPlayer.MediaInfo((int)((wav.length() - 44) * 1000 / Math.max(1, byteRate)), 0);
		} catch (IOException | ReflectiveOperationException e) {
			return null;
		}
	}

	private static String path(DataSource source) throws ReflectiveOperationException {
		Field field = DataSource.class.getDeclaredField("dataSource");
		field.setAccessible(true);
		return (String)field.get(source);
	}
}
