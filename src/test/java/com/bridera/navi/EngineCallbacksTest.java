/*
 * Calls the bridera activity's methods that the native engine calls back into. It checks their
 * effect on dialogs, the audio thread's queue, window brightness, orientation, started activities,
 * HTTP answers and device state, and reads the engine's side from its log lines. setUp clears the
 * audio thread's static handler, notes the timer threads that exist and starts the activity
 * through NavigationTest.navi. It then waits until three new timer threads run.
 */
package com.bridera.navi;

import static com.bridera.Fixture.engine;
import static com.bridera.Fixture.until;
import static com.bridera.navi.NavigationTest.dialog;
import static com.bridera.navi.NavigationTest.navi;
import static com.bridera.navi.NavigationTest.newTimers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.widget.EditText;

import com.bridera.Fixture;
import com.bridera.nav.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import device.Phone;

@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {

	@Rule
	public final Fixture fixture = new Fixture();
	private bridera navi;
	private Set<Thread> before;

	@Before
	public void setUp() throws Exception {
		// Cleared so that until can tell when this test's audio thread has set it.
		BrideraAudioThread.AudioHandler = null;
		before = newTimers(Set.of());
		navi = navi(fixture, true).get();
		// Three new timer threads mark the activity as running, and the exit test checks that
		// these same threads end.
		until(() -> newTimers(before).size() == 3);
	}

	@Test
	public void popUpWindowsCallTheEngineBackOnOk() {
		// With type 0 the negative button does not call the engine back, and only the neutral one
		// calls PopUpWindowCallback.
		navi.PopUpWindow("Route", "Recalculate?", 0);
		Fixture.idle();
		assertEquals("Route", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Fixture.idle();
		assertFalse(engine().contains("PopUpWindowCallback"));

		navi.PopUpWindow("Route", "Recalculate?", 0);
		Fixture.idle();
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Fixture.idle();
		assertEquals(1, engine().stream().filter("PopUpWindowCallback"::equals).count());

		// Type 1 shows one button: the positive one has no text, and the negative one calls back.
		navi.PopUpWindow("Arrived", "You have arrived.", 1);
		Fixture.idle();
		assertEquals("You have arrived.", shadowOf(dialog()).getMessage().toString());
		// Passes only when the positive button's text is empty.
		assertEquals(null, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().length() > 0 ? "two buttons" : null);
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Fixture.idle();
		assertEquals(2, engine().stream().filter("PopUpWindowCallback"::equals).count());
	}

	/** A silent WAV file that plays for the milliseconds given. */
	private File wav(String name, int milliseconds) throws Exception {
		File file = new File(fixture.data, "VOC/" + name);
		file.getParentFile().mkdirs();
		// 44 header bytes come first, then 8 bytes per millisecond, so 1500 ms gives 12,044 bytes.
		// Bytes 28 and 29 hold 8000 little-endian, the header's byte rate, which makes that length
		// last the given time. The other header fields stay zero.
		byte[] wav = new byte[44 + milliseconds * 8];
		System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
		System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
		wav[28] = (byte)(8000 & 0xff);
		wav[29] = (byte)(8000 >> 8);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(wav);
		}
		return file;
	}

	/** The queued prompts that the audio thread took to play, in turn. */
	private static List<String> played() {
		// The tag also logs "add to buffer", which is dropped to leave only the paths.
		return ShadowLog.getLogsForTag("bridera play mplayer").stream().map(item -> item.msg)
				.filter(path -> !path.equals("add to buffer")).collect(Collectors.toList());
	}

	@Test
	public void voicePromptsPlayInTurn() throws Exception {
		until(() -> BrideraAudioThread.AudioHandler != null);
		String[] prompts = { wav("a.wav", 1500).getPath(), wav("b.wav", 300).getPath(), wav("c.wav", 300).getPath() };
		// Operation 2 hands a path to the audio thread.
		navi.AudioOprate(1, 6, "");
		navi.AudioOprate(2, 6, prompts[0]);
		until(() -> navi.IsMediaPlaying() == 1);
		// The audio thread reads the path when it gets to the message: one call at a time.
		navi.AudioOprate(2, 6, prompts[1]);
		// a is playing, so b waits in AudioBuffer[0] and c in [1].
		until(() -> prompts[1].equals(BrideraAudioThread.AudioBuffer[0]));
		navi.AudioOprate(2, 6, prompts[2]);
		until(() -> prompts[2].equals(BrideraAudioThread.AudioBuffer[1]));
		assertEquals(1, navi.IsMediaPlaying());
		// Each prompt that ends gives its place to the next one, and the queue moves up one.
		until(() -> played().size() == 2 && BrideraAudioThread.AudioBuffer[0] == null);
		// a was started on an idle player and is not logged under this tag, so only the queued
		// prompts appear.
		assertEquals(List.of(prompts[1], prompts[2]), played());
		assertNull(BrideraAudioThread.AudioBuffer[1]);
		until(() -> navi.IsMediaPlaying() == 0);
	}

	@Test
	public void promptsPlayAfterAStopAndPastOneThatCannotLoad() throws Exception {
		until(() -> BrideraAudioThread.AudioHandler != null);
		// missing names a file that is never written, so it can't load.
		String a = wav("a.wav", 1000).getPath(), b = wav("b.wav", 300).getPath(), missing = new File(fixture.data, "VOC/missing.wav").getPath();
		navi.AudioOprate(1, 6, "");
		navi.AudioOprate(2, 6, a);
		until(() -> navi.IsMediaPlaying() == 1);
		// Operation 5 stops playback.
		navi.AudioOprate(5, 6, "");
		until(() -> navi.IsMediaPlaying() == 0);
		// The stopped player plays the next prompt.
		navi.AudioOprate(2, 6, a);
		until(() -> navi.IsMediaPlaying() == 1);
		navi.AudioOprate(2, 6, missing);
		until(() -> missing.equals(BrideraAudioThread.AudioBuffer[0]));
		navi.AudioOprate(2, 6, b);
		until(() -> b.equals(BrideraAudioThread.AudioBuffer[1]));
		// The prompt that can't load gives its turn to the next one.
		until(() -> played().equals(List.of(missing, b)) && BrideraAudioThread.AudioBuffer[0] == null);
		until(() -> navi.IsMediaPlaying() == 0);
	}

	@Test
	public void backLightLevelsSetTheWindowsBrightness() {
		// Levels 1 to 5 give 200 times 0.2 per level over 255, so level 3 is 120/255, about 0.47.
		// Level 0 gives 1/255, not zero.
		float[] expected = { 1f / 255, 200 * 0.2f / 255, 200 * 0.4f / 255, 200 * 0.6f / 255, 200 * 0.8f / 255, 200f / 255, 200f / 255 };
		float[] brightness = new float[expected.length];
		for (int level = 0; level < expected.length; level++) {
			// Level 6 is none of the known ones: the window keeps the brightness it had.
			navi.SetBackLight(level);
			Fixture.idle();
			brightness[level] = navi.getWindow().getAttributes().screenBrightness;
		}
		assertArrayEquals(expected, brightness, 0.0001f);
	}

	@Test
	public void dynamicRotationPinsAndRestoresTheOrientation() {
		int initial = navi.getRequestedOrientation();
		// 0 pins portrait, and 1 gives back the orientation the activity had, after which
		// GetRotateValue reports 1.
		navi.EnableDynamicRotate(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, navi.getRequestedOrientation());
		navi.EnableDynamicRotate(1);
		assertEquals(initial, navi.getRequestedOrientation());
		assertEquals(1, navi.GetRotateValue());
	}

	/**
	 * Runs the call and checks the intent it started for a result. It then builds the input screen
	 * from that intent, types, clicks the button, and returns the screen's result code to the
	 * activity with no data, the way the system would.
	 */
	private ShadowActivity.IntentForResult input(Runnable call, int method, String title, String typed, int button) {
		call.run();
		ShadowActivity.IntentForResult started = shadowOf(navi).getNextStartedActivityForResult();
		assertEquals(InputMethodActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
		assertEquals(method, started.intent.getIntExtra("iMethod", -1));
		assertEquals(title, started.intent.getStringExtra("sTitle"));
		// The 4 passed to every input call arrives as iLeastLen.
		assertEquals(4, started.intent.getIntExtra("iLeastLen", -1));
		InputMethodActivity screen = Robolectric.buildActivity(InputMethodActivity.class, started.intent).setup().get();
		((EditText)screen.findViewById(R.id.editTextinput)).setText(typed);
		screen.findViewById(button).performClick();
		shadowOf(navi).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
		return started;
	}

	@Test
	public void inputCallsOpenTheInputScreenAndHandTheEngineItsResult() {
		input(() -> navi.InputMethodfuncWithTitle(4, "Destination"), 0, "Destination", "Taipei 101", R.id.buttonOK);
		// result is the typed text's length: "Taipei 101" has 10 characters and "7" has 1.
		assertTrue(engine().contains("InputCallBack strSerial=Taipei 101 result=10"));
		input(() -> navi.InputNumMethodfuncWithTitle(4, "House number"), 1, "House number", "7", R.id.buttonOK);
		assertTrue(engine().contains("InputCallBack strSerial=7 result=1"));
		// Method 0 is the text screen and 1 the numeric one, and without a title sTitle is absent,
		// so null.
		input(() -> navi.InputMethodfunc(4), 0, null, "typed", R.id.buttonCancel);
		assertTrue(engine().contains("InputCallBackCancel"));
		input(() -> navi.InputNumMethodfunc(4), 1, null, "12", R.id.buttonCancel);
		assertEquals(2, engine().stream().filter("InputCallBackCancel"::equals).count());
	}

	@Test
	public void httpAndDeviceQueriesAnswerFromTheDevice() throws Exception {
		Fixture.write(fixture.server, "route.txt", "route data");
		String base = fixture.serve(0);
		assertEquals("route data", navi.HttpGetData(base + "route.txt"));
		// A path the server has no file for gives null, for GET and POST alike.
		assertNull(navi.HttpGetData(base + "missing.txt"));
		assertEquals("route data", navi.PostData("key", "value", base + "route.txt"));
		assertNull(navi.PostData("key", "value", base + "missing.txt"));

		// The offset includes daylight saving in force now, not only the raw offset.
		assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()), navi.GetTimeZoneRawDSTOffset());
		assertEquals(1, navi.CheckGpsState());
		Phone.setGps(false);
		assertEquals(0, navi.CheckGpsState());
	}

	@Test
	public void exitSystemStopsTheTimersAndFinishes() {
		Set<Thread> timers = newTimers(before);
		assertEquals(3, timers.size());
		navi.ExitSystem();
		assertTrue(navi.isFinishing());
		// The same three threads counted in setUp all end.
		until(() -> timers.stream().noneMatch(Thread::isAlive));
	}
}
