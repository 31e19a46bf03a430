/*
 * Checks the entry screen's two buttons: each has the expected label, finishes the entry activity
 * and starts either the map downloader or the activation screen.
 */
package com.bridera.ngmnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.bridera.Fixture;
import com.bridera.R;
import com.bridera.navi.AcitvationDialogAcitvity;
import com.bridera.navi.MapsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

	@Rule
	public final Fixture fixture = new Fixture();

	/**
	 * Builds a new entry activity for each click, because every click finishes the activity it was
	 * made on. It returns the intent that the click started.
	 */
	private Intent click(int buttonId, String label) {
		EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
		Button button = activity.findViewById(buttonId);
		assertEquals(label, button.getText().toString());
		button.performClick();
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void buttonsOpenTheDownloaderAndTheActivation() {
		assertEquals(MapsActivity.class.getName(),
				click(R.id.openDownloader, "Map downloader").getComponent().getClassName());
		assertEquals(AcitvationDialogAcitvity.class.getName(),
				click(R.id.openNavigation, "Navigation").getComponent().getClassName());
	}
}
