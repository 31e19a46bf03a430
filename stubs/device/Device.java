/*
 * STAND-IN for a phone's launcher, activity manager and screen, on Robolectric. It starts the
 * manifest's launcher activity (or one named, as "am start" would), follows started and finished
 * activities as Android's back stack does (a result goes back to the activity that asked for it;
 * another app's screen, such as the settings, stands on the stack until Back), binds services for
 * real (robolectric.bindRealServices), and between steps runs the main looper while real time
 * and the device clock pass together. The phone itself is Phone.java.
 *
 * Run: mvn -q test-compile exec:exec@device -Dsdcard=<folder> -Dscript=<file>
 * The script has one step a line (README.md lists them); "#" starts a comment.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Device {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Device.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** One place on the back stack: an activity of the app, or another app's screen. */
	private static class Task {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent outside;
		Task caller;
		int requestCode = -1;
		Intent request;
		boolean resumed;

		String name() {
			return activity != null ? activity.getClass().getSimpleName()
					: "another app: " + outside.getAction() + (outside.getData() != null ? " " + outside.getData() : "");
		}
	}

	private final List<Task> stack = new ArrayList<>();
	private Application app;
	private long clock;
	private int logLines;
	private int toasts;
	private volatile boolean done;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.setUp(new File(System.getProperty("device.sdcard")));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (!done) {
				System.out.println("(the app ended its process)");
			}
		}));
		clock = System.nanoTime();
		for (String line : Files.readAllLines(new File(System.getProperty("device.script")).toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				step(words(line));
				settle();
			} catch (Throwable e) {
				System.out.println("the app crashed: " + e);
				e.printStackTrace(System.out);
				break;
			}
		}
		done = true;
	}

	/** Splits a line into words; "double quotes" keep spaces inside one word. */
	private static List<String> words(String line) {
		List<String> words = new ArrayList<>();
		Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (matcher.find()) {
			words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		}
		return words;
	}

	private static String rest(List<String> words) {
		return String.join(" ", words.subList(1, words.size()));
	}

	private void step(List<String> w) throws Exception {
		switch (w.get(0)) {
		case "start":
			start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
			break;
		case "launch":
			start(new Intent().setClassName(app, w.get(1)), null, -1);
			break;
		case "wait":
			pass(Double.parseDouble(w.get(1)));
			break;
		case "screen":
			screen(w.size() > 1 ? new File(w.get(1)) : null);
			break;
		case "tap":
			tap(rest(w));
			break;
		case "type":
			type(rest(w));
			break;
		case "key":
			key(KeyEvent.keyCodeFromString("KEYCODE_" + w.get(1).toUpperCase()));
			break;
		case "touch":
			touch(Integer.parseInt(w.get(1)), Integer.parseInt(w.get(2)));
			break;
		case "pinch":
			pinch(Float.parseFloat(w.get(1)), Float.parseFloat(w.get(2)));
			break;
		case "rotate":
			rotate();
			break;
		case "sdcard":
			Phone.setSdCard("on".equals(w.get(1)));
			break;
		case "gps":
			Phone.setGps("on".equals(w.get(1)));
			break;
		case "network":
			Phone.setNetwork("on".equals(w.get(1)));
			break;
		case "battery":
			Phone.setBattery(Integer.parseInt(w.get(1)), Integer.parseInt(w.get(2)), Integer.parseInt(w.get(3)));
			break;
		case "location":
			Phone.setLocation(w.get(1), Double.parseDouble(w.get(2)), Double.parseDouble(w.get(3)));
			break;
		case "satellites":
			Phone.setSatellites(Integer.parseInt(w.get(1)), Integer.parseInt(w.get(2)));
			break;
		case "call":
			call(w.get(1), w.subList(2, w.size()));
			break;
		default:
			System.out.println("unknown step: " + w.get(0));
		}
	}

	/** Time passes, on the device clock and the real one together. */
	private void pass(double seconds) throws Exception {
		long end = System.nanoTime() + (long)(seconds * 1e9);
		while (System.nanoTime() < end) {
			Thread.sleep(20);
			settle();
		}
	}

	// ---- the back stack ----

	private Task top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private Activity topActivity() {
		Task top = top();
		return top != null ? top.activity : null;
	}

	private void pause(Task task) {
		if (task != null && task.activity != null && task.resumed) {
			task.controller.pause();
			task.resumed = false;
		}
	}

	private void start(Intent intent, Task caller, int requestCode) throws Exception {
		Task task = new Task();
		task.caller = caller;
		task.requestCode = requestCode;
		task.request = intent;
		Task below = top();
		pause(below);
		ComponentName component = intent.getComponent();
		boolean ours = component != null && component.getPackageName().equals(app.getPackageName());
		if (ours) {
			// Throws for an activity that the manifest does not declare, as Android would.
			app.getPackageManager().getActivityInfo(component, 0);
			Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
			task.controller = Robolectric.buildActivity(type, intent);
			task.activity = task.controller.get();
			stack.add(task);
			task.controller.setup();
			task.resumed = true;
		} else {
			task.outside = intent;
			stack.add(task);
		}
		if (below != null && below.activity != null) {
			if (!below.activity.isFinishing()) {
				below.controller.saveInstanceState(new android.os.Bundle());
			}
			below.controller.stop();
		}
		System.out.println("started " + task.name() + (requestCode >= 0 ? " for a result" : ""));
	}

	/** Runs the main looper up to the present, then follows started and finished activities. */
	private void settle() throws Exception {
		for (boolean changed = true; changed; ) {
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
			clock = now;
			changed = startNext() || finishNext();
		}
	}

	private boolean startNext() throws Exception {
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		Activity any = null;
		for (Task task : stack) {
			any = task.activity != null ? task.activity : any;
		}
		if (any == null) {
			return false;
		}
		ShadowActivity shadow = shadowOf(any);
		for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
			started.add(next);
		}
		// Robolectric lists each start twice, with and without its request code: drop the copies.
		while (shadow.getNextStartedActivity() != null) {
		}
		Collections.reverse(started);
		Task caller = top();
		for (ShadowActivity.IntentForResult next : started) {
			start(next.intent, caller, next.requestCode);
		}
		return !started.isEmpty();
	}

	private boolean finishNext() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Task task = stack.get(i);
			if (task.activity != null && task.activity.isFinishing()) {
				stack.remove(i);
				pause(task);
				if (task.requestCode >= 0 && stack.contains(task.caller)) {
					ShadowActivity child = shadowOf(task.activity);
					shadowOf(task.caller.activity).receiveResult(task.request, child.getResultCode(), child.getResultIntent());
				}
				resumeTop();
				System.out.println("finished " + task.name());
				task.controller.stop().destroy();
				if (stack.isEmpty()) {
					System.out.println("(no activity left: the app is closed)");
				}
				return true;
			}
		}
		return false;
	}

	private void resumeTop() {
		Task top = top();
		if (top != null && top.activity != null && !top.resumed && !top.activity.isFinishing()) {
			top.controller.restart().resume();
			top.resumed = true;
		}
	}

	// ---- what the user does ----

	/** The top activity's dialog on top, if one shows. */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context owner = shown.get(i).getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper)owner).getBaseContext();
			}
			if (shown.get(i).isShowing() && owner != null && owner == topActivity()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The views a user sees, the dialog's first. */
	private List<View> visibleViews() {
		List<View> views = new ArrayList<>();
		Dialog dialog = dialog();
		if (dialog != null) {
			collect(dialog.getWindow().getDecorView(), views);
		}
		if (topActivity() != null) {
			collect(topActivity().getWindow().getDecorView(), views);
		}
		return views;
	}

	private static void collect(View view, List<View> views) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		views.add(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), views);
			}
		}
	}

	/** Taps the visible view with the text; "text #n" taps the n-th of them. */
	private void tap(String text) {
		int nth = 1;
		Matcher matcher = Pattern.compile("(.*) #(\\d+)").matcher(text);
		if (matcher.matches()) {
			text = matcher.group(1);
			nth = Integer.parseInt(matcher.group(2));
		}
		for (View view : visibleViews()) {
			if (view instanceof TextView && text.equals(((TextView)view).getText().toString().trim()) && --nth == 0) {
				// performClick runs the click listener even on a disabled view, unlike a real
				// touch on Android, which a disabled view ignores, so a disabled button can still
				// be tapped here.
				view.performClick();
				return;
			}
		}
		System.out.println("no visible \"" + text + "\" to tap");
	}

	private void type(String text) {
		EditText first = null;
		for (View view : visibleViews()) {
			if (view instanceof EditText) {
				if (view.isFocused()) {
					first = (EditText)view;
					break;
				}
				first = first != null ? first : (EditText)view;
			}
		}
		if (first == null) {
			System.out.println("no text field to type in");
		} else {
			first.requestFocus();
			// setText replaces the field's whole text, unlike a keyboard on Android, which inserts
			// at the cursor, so two "type" steps leave only the second text.
			first.setText(text);
		}
	}

	private void key(int code) throws Exception {
		Task top = top();
		if (top != null && top.outside != null && code == KeyEvent.KEYCODE_BACK) {
			// Back on another app's screen only drops it from the stack, and that app never sees
			// the key, unlike Android, where the app in front handles Back itself.
			stack.remove(top);
			System.out.println("left " + top.name());
			resumeTop();
			return;
		}
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
		KeyEvent up = new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0);
		Dialog dialog = dialog();
		if (dialog != null) {
			dialog.dispatchKeyEvent(down);
			dialog.dispatchKeyEvent(up);
		} else if (topActivity() != null) {
			topActivity().dispatchKeyEvent(down);
			topActivity().dispatchKeyEvent(up);
		}
	}

	/** A finger down, held for 50 ms as on a phone, then lifted. */
	private void touch(int x, int y) throws Exception {
		long down = SystemClock.uptimeMillis();
		// Touches go to the top activity even while a dialog shows, unlike Android, where the
		// dialog's window on top receives them.
		topActivity().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		pass(0.05);
		topActivity().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Two fingers across the middle of the screen, from one gap apart to another, in five moves. */
	private void pinch(float from, float to) {
		View screen = topActivity().getWindow().getDecorView();
		float cx = screen.getWidth() / 2f, cy = screen.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		fingers(down, MotionEvent.ACTION_DOWN, 1, cx, cy, from);
		fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from);
		for (int i = 1; i <= 5; i++) {
			fingers(down, MotionEvent.ACTION_MOVE, 2, cx, cy, from + (to - from) * i / 5);
		}
		fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, to);
		fingers(down, MotionEvent.ACTION_UP, 1, cx, cy, to);
	}

	private void fingers(long down, int action, int count, float cx, float cy, float gap) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -gap / 2 : gap / 2);
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		topActivity().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count,
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void rotate() {
		boolean portrait = app.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
		Task top = top();
		if (top != null && top.activity != null) {
			// Only the top activity is recreated for the new orientation, unlike Android, where
			// activities lower on the stack are also recreated when they come back to the front.
			top.controller.configurationChange(app.getResources().getConfiguration());
			top.activity = top.controller.get();
		}
		System.out.println("now " + (portrait ? "landscape" : "portrait"));
	}

	/** A public method of the top activity, with int and string arguments, as the engine calls it. */
	private void call(String name, List<String> args) throws Exception {
		Activity activity = topActivity();
		for (Method method : activity.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
				Object[] values = new Object[args.size()];
				Class<?>[] types = method.getParameterTypes();
				for (int i = 0; i < values.length; i++) {
					values[i] = types[i] == int.class ? (Object)Integer.valueOf(args.get(i)) : args.get(i);
				}
				Object result = method.invoke(activity, values);
				if (method.getReturnType() != void.class) {
					System.out.println(name + " returned " + result);
				}
				return;
			}
		}
		System.out.println(activity.getClass().getSimpleName() + " has no public " + name + " of " + args.size() + " arguments");
	}

	// ---- what the screen shows ----

	private void screen(File png) throws Exception {
		Task top = top();
		System.out.println("screen: " + (top != null ? top.name() : "(home: no activity of the app)"));
		if (top != null && top.activity != null) {
			describe(top.activity.getWindow().getDecorView(), "  ");
			float brightness = top.activity.getWindow().getAttributes().screenBrightness;
			if (brightness >= 0) {
				System.out.printf("  brightness: %.2f%n", brightness);
			}
			if (top.activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				System.out.println("  orientation pinned: " + top.activity.getRequestedOrientation());
			}
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("  dialog:");
			describe(dialog.getWindow().getDecorView(), "    ");
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("  toast" + (ShadowToast.shownToastCount() > toasts ? "" : " (earlier)") + ": "
					+ ShadowToast.getTextOfLatestToast());
			toasts = ShadowToast.shownToastCount();
		}
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification sbn : nm.getActiveNotifications()) {
			android.app.Notification n = sbn.getNotification();
			StringBuilder text = new StringBuilder();
			if (n.contentView != null) {
				List<View> views = new ArrayList<>();
				collect(n.contentView.apply(app, new FrameLayout(app)), views);
				for (View view : views) {
					text.append(view instanceof TextView ? " " + ((TextView)view).getText()
							: view instanceof ProgressBar ? " [" + ((ProgressBar)view).getProgress() + "/" + ((ProgressBar)view).getMax() + "]" : "");
				}
			} else {
				text.append(" ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))
						.append(": ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
			}
			System.out.println("  notification #" + sbn.getId() + ((n.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : "") + ":" + text);
		}
		List<ShadowLog.LogItem> engine = ShadowLog.getLogsForTag("nativenavi");
		for (int i = logLines; i < engine.size(); i++) {
			System.out.println("  engine: " + engine.get(i).msg);
		}
		logLines = engine.size();
		if (png != null) {
			picture(png, top, dialog);
		}
	}

	private void describe(View root, String indent) {
		List<View> views = new ArrayList<>();
		collect(root, views);
		for (View view : views) {
			String line = null;
			if (view instanceof EditText) {
				line = "[field] \"" + ((EditText)view).getText() + "\"" + (view.isFocused() ? " (focused)" : "");
			} else if (view instanceof CompoundButton) {
				line = "[" + (((CompoundButton)view).isChecked() ? "x" : " ") + "] " + ((TextView)view).getText();
			} else if (view instanceof Button) {
				line = "[button] " + ((Button)view).getText() + (view.isEnabled() ? "" : " (disabled)");
			} else if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
				TextView text = (TextView)view;
				line = text.getText() + (view.isClickable() ? " (tappable)" : "");
			} else if (view instanceof ProgressBar) {
				line = "[progress]";
			} else if (view.getClass().getName().startsWith(app.getPackageName())) {
				line = "[" + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + "]";
			}
			if (line != null) {
				System.out.println(indent + line);
			}
		}
	}

	private void picture(File png, Task top, Dialog dialog) throws Exception {
		View screen = top != null && top.activity != null ? top.activity.getWindow().getDecorView() : null;
		int width = screen != null ? screen.getWidth() : 480, height = screen != null ? screen.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		if (screen != null) {
			screen.draw(canvas);
		}
		if (dialog != null) {
			canvas.drawColor(0x99000000);
			View window = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + png);
	}
}
