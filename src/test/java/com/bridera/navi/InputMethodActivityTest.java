/*
 * Checks that the input activity takes its title and keyboard type from the intent, and that its
 * actions save or drop the typed text. OK and the Done editor action store it under "text" and
 * finish with RESULT_OK. Cancel stores it under "cancel" with RESULT_CANCELED. Back finishes with
 * RESULT_CANCELED and stores nothing. Each case builds a fresh activity through open, which fills
 * the edit field before the action runs.
 */
package com.bridera.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bridera.Fixture;
import com.bridera.nav.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputMethodActivityTest {

	@Rule
	public final Fixture fixture = new Fixture();

	/**
	 * Runs the activity through setup (create, start and resume) before setting the text, so the
	 * field exists and the action under test reads the text given here.
	 */
	private static InputMethodActivity open(Intent intent, String text) {
		InputMethodActivity input = Robolectric.buildActivity(InputMethodActivity.class, intent).setup().get();
		((EditText)input.findViewById(R.id.editTextinput)).setText(text);
		return input;
	}

	private static String saved(String name) {
		// Each preference file is named after its only key ("text" or "cancel"). The result is
		// null while nothing has been stored under that name.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, null);
	}

	@Test
	public void titleAndKeyboardFollowTheIntent() {
		// With iMethod 1 the field takes the number class; the second activity, started without
		// extras, falls back to the "Input window" title and the text class.
		InputMethodActivity input = open(new Intent().putExtra("iMethod", 1).putExtra("sTitle", "House number"), "");
		assertEquals("House number", ((TextView)input.findViewById(R.id.textView)).getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText)input.findViewById(R.id.editTextinput)).getInputType());

		input = open(new Intent(), "");
		assertEquals("Input window", ((TextView)input.findViewById(R.id.textView)).getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText)input.findViewById(R.id.editTextinput)).getInputType());
	}

	@Test
	public void okAndTheEditorActionSaveTheTextCancelAndBackCancel() {
		InputMethodActivity input = open(new Intent(), "Taipei");
		input.findViewById(R.id.buttonOK).performClick();
		assertEquals("Taipei", saved("text"));
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
		assertTrue(input.isFinishing());

		input = open(new Intent(), "Tainan");
		((EditText)input.findViewById(R.id.editTextinput)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Tainan", saved("text"));
		assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());

		input = open(new Intent(), "typed");
		input.findViewById(R.id.buttonCancel).performClick();
		assertEquals("typed", saved("cancel"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
		// Cancel writes only to "cancel": "text" still holds Tainan from the Done action, because
		// preferences outlive each activity within the test.
		assertEquals("Tainan", saved("text"));

		input = open(new Intent(), "dropped");
		input.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
		assertTrue(input.isFinishing());
		// "cancel" still holds "typed" from the Cancel click, so Back dropped "dropped" without
		// saving it.
		assertEquals("typed", saved("cancel"));
	}
}
