/*
 * Starts the navigation activity bridera under Robolectric and checks what reaches the engine,
 * which Fixture records as lines read through engine(). Each test starts the activity through
 * navi, which waits for the engine's init line. It then feeds keys, touches, pinches, location
 * fixes, satellites, battery, rotation or density changes, and polls with until for the expected
 * engine lines. Other tests check the dialogs for GPS off, no SD card and no licence, and the
 * ongoing notification shown when state is saved.
 */
package com.bridera.navi;

import static com.bridera.Fixture.engine;
import static com.bridera.Fixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bridera.Fixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import device.Phone;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Rule
	public final Fixture fixture = new Fixture();

	/** The navigation screen, started with map files under MAPS or none. */
	static ActivityController<bridera> navi(Fixture fixture, boolean maps) throws Exception {
		if (maps) {
			Fixture.write(fixture.data, "MAPS/BASE.MAP", "base");
		}
		ActivityController<bridera> navi = Robolectric.buildActivity(bridera.class).setup();
		until(() -> engine().contains("BrideraEngineInit"));
		return navi;
	}

	static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Casts any showing dialog to AlertDialog, unlike the helper in MapsActivityTest, which
		// checks the type first.
		return dialog != null && dialog.isShowing() ? (AlertDialog)dialog : null;
	}

	/** The timer threads running now that were not running before. */
	static Set<Thread> newTimers(Set<Thread> before) {
		// java.util.Timer names its threads "Timer-" followed by a number by default, which is
		// what the prefix matches.
		Set<Thread> timers = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-") && thread.isAlive() && !before.contains(thread)) {
				timers.add(thread);
			}
		}
		return timers;
	}

	static void waitForEngine(String... lines) {
		// Waits for each line in turn; it checks only that every line is present, not the order in
		// which they were logged.
		for (String line : lines) {
			until(() -> engine().contains(line));
		}
	}

	@Test
	public void withMapsTheEngineRunsOnTheViewsBitmap() throws Exception {
		// Takes a snapshot of the timers already running, so only the three started by this
		// activity are counted.
		Set<Thread> before = newTimers(Set.of());
		bridera activity = navi(fixture, true).get();
		assertTrue(((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0) instanceof BrideraView);
		assertTrue(engine().contains("InitJavaVMEnv activity=com.bridera.navi.bridera"));
		// 320x445 is the 320x470 screen at medium density minus its 25-pixel status bar.
		assertTrue(engine().contains("SetVideoInfo videoBitmap=320x445"));
		until(() -> newTimers(before).size() == 3);
		// The licence check once the engine runs: its refusal is not the CERT thread's to show.
		waitForEngine("NaviHttpHandle ret=1");
		// The refusal is only logged: after idling the main looper, no dialog shows.
		until(() -> ShadowLog.getLogsForTag("bridera").stream().anyMatch(item -> item.msg.equals("BrideraHttpThread: NaviHttpHandle!")));
		Fixture.idle();
		assertEquals(null, dialog());
	}

	@Test
	public void withoutMapsTheAbsentLicenceIsAnUnknownError() throws Exception {
		navi(fixture, false);
		until(() -> dialog() != null);
		assertEquals("Unknown error.", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void gpsOffAndNoSdCardAreTold() throws Exception {
		Phone.setGps(false);
		bridera activity = navi(fixture, true).get();
		assertEquals("GPS is off. Open the location settings to turn it on?", shadowOf(dialog()).getMessage().toString());
		// The neutral button opens the system location settings.
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Fixture.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// Starts over with a fresh activity, this time with the SD card missing.
		fixture.restart();
		Phone.setSdCard(false);
		navi(fixture, true);
		assertEquals("No SD card is ready. Insert one and start again.", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void batteryFixesAndSatellitesReachTheEngine() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A non-UTC zone shows that the date and time passed on do not depend on the default zone;
		// the finally block restores it for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		try {
			navi(fixture, true);
			Phone.setBattery(50, 100, 1);
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(25.03);
			fix.setLongitude(121.56);
			fix.setSpeed(12.5f);
			fix.setTime(1299501005000L);
			((ShadowLocationManager)Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))).simulateLocation(fix);
			// Satellite indices run from 0, so with 6 satellites in view and 4 in the GSA set, the
			// last lines name indices 5 and 3.
			Phone.setSatellites(6, 4);
			Phone.setLocation(LocationManager.NETWORK_PROVIDER, 25.04, 121.57);
			// The fix at 12:30:05 on 7 March 2011, UTC, whatever the zone: date 070311, time 123005.
			waitForEngine("BrideraSetLocationDataCallback type=2 latitude=25.030000 longitude=121.560000 utc_time=1299501005000"
					+ " hdop=70311 loc_status=123005 speed=12.50 bearing=-1.00 altitude=0.00",
					"BrideraSetSatellitesGSADataCallback satellite_index=3 satellite_id=4",
					"BrideraSetSatellitesDataCallback satellite_index=5 prn=6 snr=25.00 elevation=50.00 azimuth=150.00",
					"BrideraSetSatelliteGSANumCallback number=4", "BrideraSetSatelliteNumCallback satellite_num=6",
					"BrideraSetXYFromALocation type=1 longitude=121.570000 latitude=25.040000 precision=10",
					"BrideraSetXYFromALocation type=0 longitude=121.570000 latitude=25.040000 precision=10");
			// Only the start of the battery line is matched: the level and the scale.
			assertTrue(engine().stream().anyMatch(line -> line.startsWith("SetBatInfo level=50 scale=100 ")));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Builds a two-finger event centred on x=160 with the fingers gap apart; gap 100 puts them at
	 * x=110 and x=210.
	 */
	private static MotionEvent fingers(int action, float gap) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i].x = 160 + (i == 0 ? -gap : gap) / 2;
			coords[i].pressure = 1;
		}
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void keysTouchesAndPinchesReachTheEngine() throws Exception {
		bridera activity = navi(fixture, true).get();
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		// Down arrives as action=1 and up as action=2, each with keyCode 19.
		waitForEngine("BrideraDispatchKeyEvent action=1 keyCode=19", "BrideraDispatchKeyEvent action=2 keyCode=19");

		// A single finger counts once 500 ms have passed since the last pinch (or the start).
		Thread.sleep(600);
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// The status bar, 25 pixels at medium density, is taken off.
		waitForEngine("BrideraDispatchMotionEvent action=0 x=100 y=175");

		// Zoom steps: a gap 10 % wider or narrower than at the last step zooms in (45) or out (43).
		activity.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_2_DOWN, 100));
		// Traced from the starting gap of 100: 105 (+5%) does nothing; 120 (+20%) zooms in with 45
		// and becomes the reference; 125 (+4%) does nothing; 100 (−17%) zooms out with 43 and
		// becomes the reference; 95 (−5%) does nothing.
		for (float gap : new float[] { 105, 120, 125, 100, 95 }) {
			activity.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, gap));
		}
		// This finger comes within 500 ms of the pinch, so it is dropped; only the earlier touch
		// reaches the engine, as the count below checks.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// The navi thread takes events in turn: one posted last marks the end of the ones before.
		activity.PostEventToNavi(99);
		waitForEngine("BrideraDispatchKeyEvent action=9 keyCode=99");
		List<String> zoom = new ArrayList<>();
		for (String line : engine()) {
			if (line.startsWith("BrideraDispatchKeyEvent action=9")) {
				// The zoom and marker key codes are two digits long, so the last two characters
				// are the code.
				zoom.add(line.substring(line.length() - 2));
			}
		}
		assertEquals(List.of("45", "43", "99"), zoom);
		assertEquals(1, engine().stream().filter(line -> line.startsWith("BrideraDispatchMotionEvent")).count());
	}

	@Test
	public void aQuickTapReachesTheEngineAsADownThenAnUp() throws Exception {
		bridera activity = navi(fixture, true).get();
		Thread.sleep(600);
		// The navi thread is busy while the finger goes down and up.
		CountDownLatch busy = new CountDownLatch(1);
		bridera.BrideraEventHandler.post(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 120, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 60, 120, 0));
		busy.countDown();
		waitForEngine("BrideraDispatchMotionEvent action=0 x=60 y=95", "BrideraDispatchMotionEvent action=1 x=60 y=95");
	}

	@Test
	public void rotationGivesTheEngineABitmapOfTheNewSize() throws Exception {
		ActivityController<bridera> navi = navi(fixture, true);
		// Turning to landscape gives a 470x295 bitmap: the 320-pixel height minus the 25-pixel
		// status bar.
		RuntimeEnvironment.setQualifiers("+land");
		navi.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		waitForEngine("SetVideoInfo videoBitmap=470x295", "RotateEventHandle rotation=2");
	}

	@Test
	public void savingTheStateShowsTheOngoingNotification() throws Exception {
		ActivityController<bridera> navi = navi(fixture, true);
		NotificationManager nm = (NotificationManager)navi.get().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, nm.getActiveNotifications().length);
		// No notification exists before the state is saved; afterwards one ongoing notification
		// has id 1.
		navi.saveInstanceState(new Bundle());
		assertEquals(1, nm.getActiveNotifications()[0].getId());
		assertTrue(nm.getActiveNotifications()[0].isOngoing());
	}

	@Test
	public void theStatusBarHeightFollowsTheDensity() throws Exception {
		// Status-bar height expected per density; xhdpi expects 38, the same as hdpi.
		String[][] densities = { { "ldpi", "19" }, { "mdpi", "25" }, { "hdpi", "38" }, { "xhdpi", "38" } };
		for (String[] density : densities) {
			RuntimeEnvironment.setQualifiers(density[0]);
			// Each density gets a fresh start, so the engine lines checked come from this
			// density's activity only.
			fixture.restart();
			DisplayMetrics screen = navi(fixture, true).get().getResources().getDisplayMetrics();
			assertTrue(density[0], engine().contains("SetVideoInfo videoBitmap=" + screen.widthPixels + "x"
					+ (screen.heightPixels - Integer.parseInt(density[1]))));
		}
	}
}
