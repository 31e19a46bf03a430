/*
 * Drives the map downloader screen against a local server from Fixture. Each test installs a
 * profile and map files on the device, then opens the activity, which returns once the table has
 * rows or an AlertDialog shows. It then taps rows and checks row texts, toasts, dialogs and the
 * files under fixture.data: map files, MultiMap.tab and profile.json. Row helpers read the table
 * as the first child of the content's first child, with each row holding name, percent and button
 * in columns 0 to 2. Downloads and removals end off the test thread, so tests poll with until for
 * the toast that ends them.
 */
package com.bridera.navi;

import static com.bridera.Fixture.read;
import static com.bridera.Fixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bridera.Fixture;
import com.bridera.download.DownloadWorker;
import com.bridera.nav.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import device.Phone;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

	@Rule
	public final Fixture fixture = new Fixture();
	/**
	 * base is the root address fixture.serve returns. maps is the catalogue address that
	 * fixture.catalogue builds on it, and it goes into each installed profile.
	 */
	private String base;
	private String maps;

	@Before
	public void setUp() throws Exception {
		base = fixture.serve(0);
		maps = fixture.catalogue(base, 1, "");
		// Keeps the tip dialog off by default, so that open's wait ends on the filled table; only
		// the tip test turns it back on.
		tip(false);
	}

	private static void tip(boolean show) {
		// commit writes synchronously, so the flag is stored before the next activity reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("sunaviprefs", 0).edit().putBoolean("is_show_tip", show).commit();
	}

	private static MapsActivity open() {
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
		// Ends on whichever comes first; the unreachable-server test ends on the failure dialog
		// with an empty table.
		until(() -> table(maps).getChildCount() > 0 || dialog() != null);
		return maps;
	}

	private static TableLayout table(MapsActivity maps) {
		ViewGroup content = maps.findViewById(android.R.id.content);
		return (TableLayout)((ViewGroup)content.getChildAt(0)).getChildAt(0);
	}

	/** The row's name, percent and button texts. */
	private static String row(MapsActivity maps, int index) {
		TableRow row = (TableRow)table(maps).getChildAt(index);
		TextView percent = (TextView)row.getChildAt(1);
		// A hidden percent column gives an empty middle part, hence the two spaces in "1-Base
		// map(1KB) |  | Update".
		return ((TextView)row.getChildAt(0)).getText() + " | " + (percent.getVisibility() == View.VISIBLE ? percent.getText() : "")
				+ " | " + ((TextView)row.getChildAt(2)).getText();
	}

	private static void button(MapsActivity maps, int index) {
		((TableRow)table(maps).getChildAt(index)).getChildAt(2).performClick();
	}

	/** Taps the row's Download and waits for the toast that ends the download: returns it. */
	private static String download(MapsActivity maps, int index, String name) {
		// Clears toasts from earlier downloads in the same test, so an old "North downloaded."
		// cannot end this wait.
		ShadowToast.reset();
		button(maps, index);
		// The three toasts that can end a download: success, failure, or too little storage. The
		// first one shown is returned.
		String[] ends = { name + " downloaded.", name + " download failed.", "Not enough storage for " + name + "." };
		until(() -> Arrays.stream(ends).anyMatch(ShadowToast::showedToast));
		return Arrays.stream(ends).filter(ShadowToast::showedToast).findFirst().get();
	}

	private static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null unless the latest dialog is an AlertDialog that is still showing, so a dismissed
		// dialog does not count.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog)dialog : null;
	}

	@Test
	public void tipShowsUntilTheUserOptsOut() throws Exception {
		tip(true);
		fixture.install(maps, 1);
		MapsActivity first = open();
		View tip = shadowOf(dialog()).getView();
		assertEquals("Download the primary map first, then the other maps you need. Map files are large: use Wi-Fi.",
				((TextView)tip.findViewById(R.id.tipText)).getText().toString());
		((CheckBox)tip.findViewById(R.id.tipCheck)).setChecked(true);
		// With the box checked, the positive button stores is_show_tip as false; the assert below
		// reads it with true as the default, so a missing key would fail.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.idle();
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("sunaviprefs", 0).getBoolean("is_show_tip", true));

		// The first visit lists its maps before the second one begins.
		until(() -> table(first).getChildCount() > 0);
		// Clears the first visit's dialog, so dialog() can only see one shown by the second visit.
		ShadowDialog.reset();
		open();
		assertEquals(null, dialog());
	}

	@Test
	public void oneRowPerMapAsItsStateSays() throws Exception {
		fixture.install(maps, 1, "BASE", "SOUTH");
		// The catalogue is rebuilt at 2, above the installed 1, which turns the held base map's
		// button into Update.
		fixture.catalogue(base, 2, "");
		JSONObject catalogue = new JSONObject(read(new File(fixture.server, "maps/index.json")));
		// Index 2 is the third catalogue entry, South; the device still holds it, so its row stays
		// with Remove.
		catalogue.getJSONArray("maps").remove(2);
		Fixture.write(fixture.server, "maps/index.json", catalogue.toString());

		MapsActivity activity = open();
		assertEquals(3, table(activity).getChildCount());
		assertEquals("1-Base map(1KB) |  | Update", row(activity, 0));
		assertEquals("2-North(1KB) |  | Download", row(activity, 1));
		// The server no longer lists South, which the device holds.
		assertEquals("3-South(1KB) |  | Remove", row(activity, 2));
	}

	@Test
	public void aCatalogueWithoutAPrimaryMapIsListed() throws Exception {
		fixture.install(maps, 1);
		JSONObject catalogue = new JSONObject(read(new File(fixture.server, "maps/index.json")));
		// Without a primary entry the not-installed base map still gets a row with Download, and
		// all three rows appear.
		catalogue.getJSONArray("maps").getJSONObject(0).put("primary", false);
		Fixture.write(fixture.server, "maps/index.json", catalogue.toString());

		MapsActivity activity = open();
		assertEquals(3, table(activity).getChildCount());
		assertEquals("1-Base map(1KB) |  | Download", row(activity, 0));
	}

	@Test
	public void noServerAnswersShowsTheFailure() throws Exception {
		// The profile points at a loopback address where no server answers, so the catalogue load
		// fails and the failure dialog appears; its positive button finishes the activity.
		fixture.install("http://127.0.0.1:1/maps/", 1);
		MapsActivity activity = open();
		assertEquals("No maps could be loaded. Check the network and try again.", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadWritesTheFilesAndRecordsTheMap() throws Exception {
		fixture.install(maps, 1, "BASE");
		MapsActivity activity = open();
		assertEquals("North downloaded.", download(activity, 1, "North"));
		assertEquals("2-North(1KB) |  | Remove", row(activity, 1));
		assertEquals("north map data", read(new File(fixture.data, "EXTRAMAP/NORTH.MAP")));
		assertEquals("roads", read(new File(fixture.data, "EXTRAMAP/ROADS.DAT")));
		// The download adds an OPTION line for the map and a second entry, NORTH, to the profile's
		// maps after BASE.
		assertEquals("OPTION NORTH, EXTRAMAP/NORTH.MAP\r\n", read(new File(fixture.data, "MAPS/MultiMap.tab")));
		assertEquals("NORTH", new JSONObject(read(new File(fixture.data, "profile.json"))).getJSONArray("maps").getJSONObject(1).getString("area"));
	}

	@Test
	public void aMapRemovedAndDownloadedAgainIsWrittenWhole() throws Exception {
		fixture.install(maps, 1, "BASE");
		MapsActivity activity = open();
		assertEquals("North downloaded.", download(activity, 1, "North"));
		// After the download the row's button reads Remove, so this tap asks for confirmation and
		// the positive button below removes the map.
		button(activity, 1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> "North removed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(fixture.data, "EXTRAMAP/NORTH.MAP").exists());

		// The second download yields the full contents again, not a partial or appended file.
		assertEquals("North downloaded.", download(activity, 1, "North"));
		assertEquals("north map data", read(new File(fixture.data, "EXTRAMAP/NORTH.MAP")));
		assertEquals("roads", read(new File(fixture.data, "EXTRAMAP/ROADS.DAT")));
		assertEquals("2-North(1KB) |  | Remove", row(activity, 1));
	}

	@Test
	public void downloadWithoutRoomSaysStorageIsShort() throws Exception {
		fixture.install(maps, 1, "BASE");
		// With no free space the download is refused: the row stays at Download and NORTH.MAP has
		// length 0, which File.length also returns for a file that does not exist.
		Phone.setFreeSpace(0);
		MapsActivity activity = open();
		assertEquals("Not enough storage for North.", download(activity, 1, "North"));
		assertEquals("2-North(1KB) |  | Download", row(activity, 1));
		assertEquals(0, new File(fixture.data, "EXTRAMAP/NORTH.MAP").length());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		// The map files come from a server that sends 2 bytes a second, the catalogue at full speed.
		fixture.catalogue(fixture.serve(2), 1, "");
		fixture.install(maps, 1, "BASE");
		MapsActivity activity = open();
		button(activity, 1);
		File north = new File(fixture.data, "EXTRAMAP/NORTH.MAP");
		// The speed shows from the first progress broadcast, 3 seconds after the start.
		until(() -> north.length() > 0 && row(activity, 1).matches("2-North\\(1KB\\) \\| \\d+% \\d+B/s \\| Cancel"));
		NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Inflates the notification's RemoteViews into a throwaway FrameLayout so its title text
		// can be read.
		View notification = nm.getActiveNotifications()[0].getNotification().contentView.apply(activity, new FrameLayout(activity));
		assertTrue(((TextView)notification.findViewById(R.id.titleText)).getText().toString().matches("Downloading 0/2 \\(\\d+%\\)"));

		// The same button now reads Cancel, so this tap stops the download.
		button(activity, 1);
		until(() -> "North download cancelled.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2-North(1KB) |  | Download", row(activity, 1));
		// The worker ends, and the files stop growing, before the map is whole.
		until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof DownloadWorker));
		// 14 is the length of "north map data", so a shorter file shows the map was not written
		// whole.
		assertTrue(north.length() < 14);
		// The cancel came before ROADS.DAT was started, so that file was never created.
		assertFalse(new File(fixture.data, "EXTRAMAP/ROADS.DAT").exists());
	}

	@Test
	public void removeKeepsTheFilesOfOtherMaps() throws Exception {
		fixture.install(maps, 1, "BASE", "NORTH", "SOUTH");
		// MultiMap.tab lists SOUTH before NORTH; removing South must leave only the NORTH line.
		Fixture.write(fixture.data, "MAPS/MultiMap.tab", "OPTION SOUTH, EXTRAMAP/SOUTH.MAP\r\nOPTION NORTH, EXTRAMAP/NORTH.MAP\r\n");
		MapsActivity activity = open();
		button(activity, 2);
		assertEquals("Remove South?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> "South removed.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("3-South(1KB) |  | Download", row(activity, 2));
		assertFalse(new File(fixture.data, "EXTRAMAP/SOUTH.MAP").exists());
		// ROADS.DAT, which a North download also writes, stays after South is removed.
		assertTrue(new File(fixture.data, "EXTRAMAP/ROADS.DAT").exists());
		assertEquals("OPTION NORTH, EXTRAMAP/NORTH.MAP\r\n", read(new File(fixture.data, "MAPS/MultiMap.tab")));
		// The profile drops from three maps to two.
		assertEquals(2, new JSONObject(read(new File(fixture.data, "profile.json"))).getJSONArray("maps").length());
	}

	@Test
	public void openingASecondaryMapPutsItFirstAndActivates() throws Exception {
		fixture.install(maps, 1, "BASE", "NORTH", "SOUTH");
		Fixture.write(fixture.data, "MAPS/MultiMap.tab", "OPTION SOUTH, EXTRAMAP/SOUTH.MAP\r\nOPTION NORTH, EXTRAMAP/NORTH.MAP\r\n");
		File bootup = Fixture.write(fixture.data, "CONFIG/BOOTUP.DAT", "boot");
		MapsActivity activity = open();
		((TableRow)table(activity).getChildAt(1)).getChildAt(0).performClick();
		assertEquals(AcitvationDialogAcitvity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("OPTION NORTH, EXTRAMAP/NORTH.MAP\r\nOPTION SOUTH, EXTRAMAP/SOUTH.MAP\r\n", read(new File(fixture.data, "MAPS/MultiMap.tab")));
		assertFalse(bootup.exists());

		// With South's map file deleted, tapping its name shows a dialog and starts no activity.
		new File(fixture.data, "EXTRAMAP/SOUTH.MAP").delete();
		activity = open();
		((TableRow)table(activity).getChildAt(2)).getChildAt(0).performClick();
		assertEquals("Files of South are missing. Download it again.", shadowOf(dialog()).getMessage().toString());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
