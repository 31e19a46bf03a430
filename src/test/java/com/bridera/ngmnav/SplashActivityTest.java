/*
 * Tests the splash screen's start-up path: the SD card check, creating the data folder, moving
 * legacy folders, checking the installed map against the catalogue, and the app upgrade offer.
 * Each path ends by finishing the splash screen. It either starts EntryActivity, MapsActivity or
 * an install intent, or shows a failure toast and starts nothing. next polls until a start is
 * recorded and returns the started class. The status line read by text shows which check ran and
 * how it ended.
 */
package com.bridera.ngmnav;

import static com.bridera.Fixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.bridera.Fixture;
import com.bridera.R;
import com.bridera.navi.MapsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import device.Phone;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Rule
	public final Fixture fixture = new Fixture();
	private String maps;

	@Before
	public void setUp() throws Exception {
		// Serves a catalogue at version 1; maps is its address, which install puts into the device
		// profile.
		maps = fixture.catalogue(fixture.serve(0), 1, "");
	}

	private static String next(SplashActivity splash) {
		// peek leaves the start recorded, so the get below can still consume it and return its
		// class name.
		until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	private static String text(SplashActivity splash) {
		return ((TextView)splash.findViewById(R.id.splashTextView)).getText().toString();
	}

	@Test
	public void withoutSdCardTellsAndEnds() {
		Phone.setSdCard(false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		until(splash::isFinishing);
		assertEquals("Checking .BrideraMapData… failed", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void freshSdCardGetsItsFolderSplashAndTheDownloader() {
		// No profile.json names the map server: only the default server is asked, which can't
		// be reached.
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		// The background follows orientation: splash_v in portrait, then splash_h after the
		// configuration change to landscape.
		assertEquals(R.drawable.splash_v, shadowOf(splash.findViewById(R.id.splashLayout).getBackground()).getCreatedFromResId());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(R.drawable.splash_h, shadowOf(splash.findViewById(R.id.splashLayout).getBackground()).getCreatedFromResId());
		assertEquals(MapsActivity.class.getName(), next(splash));
		// The data folder is created even though the map check ends in a network failure.
		assertTrue(fixture.data.isDirectory());
		assertEquals("The network connection failed.", text(splash));
	}

	@Test
	public void missingPrimaryMapOpensTheDownloader() throws Exception {
		// Installing no maps leaves the primary map missing, so the check stops at Base map and
		// opens the downloader.
		fixture.install(maps, 1);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(MapsActivity.class.getName(), next(splash));
		assertEquals("Checking Base map… failed", text(splash));
	}

	@Test
	public void currentMapsOpenTheEntryScreenAndNewerOnesTheDownloader() throws Exception {
		// An installed version of 1 equal to the catalogue's 1 passes the check and opens the
		// entry screen; an installed 0, below it, opens the downloader.
		fixture.install(maps, 1, "BASE");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(EntryActivity.class.getName(), next(splash));
		assertEquals("Checking Map… OK", text(splash));

		fixture.install(maps, 0, "BASE");
		fixture.restart();
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(MapsActivity.class.getName(), next(splash));
		assertEquals("Checking Map… failed", text(splash));
	}

	@Test
	public void legacyFoldersMoveIntoTheMapDataFolderWithoutATraceLog() throws Exception {
		fixture.install(maps, 1, "BASE");
		// VOC and UI at the SD card root are moved into the data folder, and the root VOC folder
		// is gone afterwards.
		Fixture.write(fixture.sdcard, "VOC/TURN.WAV", "voice");
		Fixture.write(fixture.sdcard, "UI/DAY/SKIN.DAT", "skin");
		next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertEquals("voice", Fixture.read(new File(fixture.data, "VOC/TURN.WAV")));
		assertEquals("skin", Fixture.read(new File(fixture.data, "UI/DAY/SKIN.DAT")));
		assertFalse(new File(fixture.sdcard, "VOC").exists());

		// Once BRIDERA_TRACE.log exists in the data folder, the POI folder stays at the root and
		// is not moved.
		Fixture.write(fixture.data, "BRIDERA_TRACE.log", "");
		Fixture.write(fixture.sdcard, "POI/POI.DAT", "poi");
		fixture.restart();
		next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertTrue(new File(fixture.sdcard, "POI/POI.DAT").exists());
		assertFalse(new File(fixture.data, "POI").exists());
	}

	/** Starts the app with a catalogue that lists the archive as an apk above the installed version. */
	private SplashActivity offerUpgrade(byte[] apk) throws Exception {
		Fixture.write(fixture.server, "maps/app.apk", apk);
		// Stripping "maps/" gives the server root. The added apks entry lists one file of
		// apk.length bytes, fetched from app.apk and saved as app.apk in the data folder.
		fixture.catalogue(maps.replace("maps/", ""), 1, ",\"apks\":[{\"name\":\"Navigator 2\",\"price\":\"0\",\"version\":\"2.0\","
				+ "\"tag\":5,\"url\":\"" + maps + "\",\"size\":\"1KB\",\"bytes\":" + apk.length + ",\"files\":[{\"name\":\"apk\","
				+ "\"bytes\":" + apk.length + ",\"url\":\"" + maps + "app.apk\",\"target\":\"app.apk\"}]}]");
		// Installed at version 1, the same as the catalogue, so the map check passes and the
		// upgrade offer follows.
		fixture.install(maps, 1, "BASE");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("A new version, Navigator 2, is available. Upgrade now?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		return splash;
	}

	@Test
	public void upgradeOfferedAndDeclinedGoesOn() throws Exception {
		SplashActivity splash = offerUpgrade("not an apk".getBytes());
		// Declining the offer leads on to the entry screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(EntryActivity.class.getName(), next(splash));
	}

	@Test
	public void upgradeDialogLeftWithBackGoesOn() throws Exception {
		SplashActivity splash = offerUpgrade("not an apk".getBytes());
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertEquals(EntryActivity.class.getName(), next(splash));
	}

	@Test
	public void upgradeThatIsNoApkOfThisAppFailsAndGoesOn() throws Exception {
		SplashActivity splash = offerUpgrade("not an apk".getBytes());
		// Accepting downloads the bytes into the data folder, but a file that is no apk of this
		// app ends with the failure text and then the entry screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> text(splash).equals("Navigator 2 download failed."));
		assertEquals("not an apk", Fixture.read(new File(fixture.data, "app.apk")));
		assertEquals(EntryActivity.class.getName(), next(splash));
	}

	@Test
	public void upgradeSignedAsTheInstalledAppIsInstalled() throws Exception {
		// The device.apk system property names the installed app's own apk, so the download passes
		// and an ACTION_VIEW install intent for the saved file, with the package-archive MIME
		// type, is started.
		SplashActivity splash = offerUpgrade(Files.readAllBytes(new File(System.getProperty("device.apk")).toPath()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent install = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(new File(fixture.data, "app.apk").getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(splash.isFinishing());
	}
}
