/*
 * Drives AcitvationDialogAcitvity through Robolectric. Helpers take the latest dialog only while
 * it shows, read its message, and click a button before running the main looper so the click's
 * posted work happens. The tests cover the no-network path, the product key check with the licence
 * server's answer, and the licence file round trip. They read the engine's side through its log
 * lines.
 */
package com.bridera.navi;

import static com.bridera.Fixture.engine;
import static com.bridera.Fixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.provider.Settings;
import android.widget.EditText;

import com.bridera.Fixture;
import com.bridera.nav.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import device.Phone;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	@Rule
	public final Fixture fixture = new Fixture();

	private static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed or absent dialog gives null, so polling with until can wait for the next
		// one.
		return dialog != null && dialog.isShowing() ? (AlertDialog)dialog : null;
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void click(int which) {
		dialog().getButton(which).performClick();
		Fixture.idle();
	}

	@Test
	public void withoutNetworkTheWifiSettingsOpenAboveANewActivation() {
		Phone.setNetwork(false);
		AcitvationDialogAcitvity activation = Robolectric.buildActivity(AcitvationDialogAcitvity.class).setup().get();
		assertEquals("No network is connected. Open the Wi-Fi settings?", message());
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activation.isFinishing());
		// The first started activity is the Wi-Fi settings, and the next is a new activation.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activation).getNextStartedActivity().getAction());
		assertEquals(AcitvationDialogAcitvity.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shortKeysAreRefusedAndLongerOnesCertifiedByTheLicenceServer() {
		Robolectric.buildActivity(AcitvationDialogAcitvity.class).setup();
		assertTrue(engine().contains("NaviHttpHandle ret=0"));
		assertEquals("Product key", shadowOf(dialog()).getTitle().toString());
		((EditText)shadowOf(dialog()).getView().findViewById(R.id.SnNumber)).setText("ABC1234");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Invalid licence key.", message());
		// The error's negative button goes back to the key dialog.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Product key", shadowOf(dialog()).getTitle().toString());

		((EditText)shadowOf(dialog()).getView().findViewById(R.id.SnNumber)).setText("ABC12345");
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(engine().contains("SetSN sn=ABC12345"));
		// The refusing licence server answers 1, failed.
		until(() -> dialog() != null && "Activation failed.".equals(message()));
		// One NaviHttpHandle at start and one for the key.
		assertEquals(2, engine().stream().filter("NaviHttpHandle ret=0"::equals).count());
	}

	@Test
	public void licenceDataFileGivesBackWhatWasWritten() {
		// Built but not set up, the activity serves only as a Context.
		AcitvationDialogAcitvity activation = Robolectric.buildActivity(AcitvationDialogAcitvity.class).get();
		BrideraLicence licence = new BrideraLicence(activation);
		licence.WriteFileData("licence.dat", "SN=ABC12345");
		assertEquals("SN=ABC12345", licence.ReadFileData("licence.dat"));
		// A missing file reads as an empty string, not null.
		assertEquals("", licence.ReadFileData("missing.dat"));
	}
}
