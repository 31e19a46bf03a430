package com.bridera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridera.download.ProfileManager;
import com.bridera.download.ResourceManager;
import com.bridera.jni.Native;
import com.bridera.navi.AcitvationDialogAcitvity;
import com.bridera.navi.bridera;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.Phone;
import mapserver.MapServer;

/**
 * A test's phone with an empty SD card and the app's static state reset, and map servers on
 * free loopback ports serving what the test writes under server/.
 */
public final class Fixture extends ExternalResource {

	private final TemporaryFolder folder = new TemporaryFolder();
	public File sdcard;
	public File data;
	public File server;
	private final List<HttpServer> servers = new ArrayList<>();

	@Override
	protected void before() throws Throwable {
		folder.create();
		sdcard = new File(folder.getRoot(), "sdcard");
		data = new File(sdcard, ".BrideraMapData");
		server = new File(folder.getRoot(), "server");
		restart();
	}

	@Override
	protected void after() {
		stop();
		folder.delete();
	}

	/** The app starts anew on the same SD card: the phone set up, the app's static state reset. */
	public void restart() throws Exception {
		Phone.setUp(sdcard);
		Native.SetSDCardPath(sdcard.getPath());
		// What the app keeps in static fields lives as long as the process: each test starts anew.
		Object[][] statics = { { ProfileManager.class, "instance", null }, { ResourceManager.class, "instance", null },
				{ AcitvationDialogAcitvity.class, "NextDialog", true }, { bridera.class, "NextDialog", true } };
		for (Object[] value : statics) {
			java.lang.reflect.Field field = ((Class<?>)value[0]).getDeclaredField((String)value[1]);
			field.setAccessible(true);
			field.set(null, value[2]);
		}
	}

	/** Starts a map server; bytesPerSecond 0 serves at full speed. Returns its base URL. */
	public String serve(long bytesPerSecond) throws IOException {
		HttpServer http = MapServer.start(0, server, bytesPerSecond);
		servers.add(http);
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		for (HttpServer http : servers) {
			http.stop(0);
		}
		servers.clear();
	}

	/** Runs what the main looper holds now, as after a tap. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static File write(File root, String path, String content) throws IOException {
		return write(root, path, content.getBytes(StandardCharsets.UTF_8));
	}

	public static File write(File root, String path, byte[] content) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The maps of the test catalogue: area, name, config, and its files (target, content). */
	private static final String[][] MAPS = {
		{ "BASE", "Base map", "", "MAPS/BASE.MAP", "base map data" },
		{ "NORTH", "North", "OPTION NORTH, EXTRAMAP/NORTH.MAP", "EXTRAMAP/NORTH.MAP", "north map data", "EXTRAMAP/ROADS.DAT", "roads" },
		{ "SOUTH", "South", "OPTION SOUTH, EXTRAMAP/SOUTH.MAP", "EXTRAMAP/SOUTH.MAP", "south map data", "EXTRAMAP/ROADS.DAT", "roads" },
	};

	/**
	 * Writes the catalogue at server/maps/, its files on the server at base: BASE, the primary map, and NORTH list their files
	 * inline; SOUTH lists them at its own URL, with base and uri. extra is added to the catalogue's
	 * JSON. Returns the catalogue's URL.
	 */
	public String catalogue(String base, int tag, String extra) throws IOException {
		String maps = base + "maps/";
		// The catalogue names the first server started as the one to ask next time.
		String first = "http://127.0.0.1:" + servers.get(0).getAddress().getPort() + "/maps/";
		StringBuilder json = new StringBuilder("{\"servers\":[{\"url\":\"" + first + "\"}],\"maps\":[");
		for (String[] map : MAPS) {
			StringBuilder files = new StringBuilder();
			for (int i = 3; i < map.length; i += 2) {
				write(server, "maps/" + map[i], map[i + 1]);
				files.append(i > 3 ? "," : "").append("{\"name\":\"").append(map[i]).append("\",\"bytes\":").append(map[i + 1].length())
						.append(map[0].equals("SOUTH") ? ",\"uri\":\"" + map[i] + "\"}" : ",\"url\":\"" + maps + map[i] + "\",\"target\":\"" + map[i] + "\"}");
			}
			if (map[0].equals("SOUTH")) {
				write(server, "maps/south/index.json", "{\"base\":\"" + maps + "\",\"files\":[" + files + "]}");
			}
			json.append(map == MAPS[0] ? "" : ",").append(entry(map, tag, maps))
					.append(map[0].equals("SOUTH") ? "}" : ",\"files\":[" + files + "]}");
		}
		write(server, "maps/index.json", json.append("]").append(extra).append("}").toString());
		return maps;
	}

	private static String entry(String[] map, int tag, String maps) {
		return "{\"name\":\"" + map[1] + "\",\"area\":\"" + map[0] + "\",\"price\":\"0\",\"version\":\"1\",\"tag\":" + tag
				+ ",\"config\":\"" + map[2] + "\",\"url\":\"" + maps + (map[0].equals("SOUTH") ? "south/" : "")
				+ "\",\"size\":\"1KB\",\"bytes\":19,\"primary\":" + map[0].equals("BASE");
	}

	/**
	 * The SD card as the app leaves it after downloading the areas at the tag: their files in the
	 * map data folder, and profile.json naming the server and listing them.
	 */
	public void install(String maps, int tag, String... areas) throws IOException {
		StringBuilder json = new StringBuilder("{\"servers\":[{\"url\":\"" + maps + "\"}],\"maps\":[");
		for (String area : areas) {
			for (String[] map : MAPS) {
				if (map[0].equals(area)) {
					json.append(area == areas[0] ? "" : ",").append(entry(map, tag, maps)).append(",\"files\":[");
					for (int i = 3; i < map.length; i += 2) {
						write(data, map[i], map[i + 1]);
						json.append(i > 3 ? "," : "").append("{\"name\":\"").append(map[i]).append("\",\"bytes\":")
								.append(map[i + 1].length()).append(",\"url\":\"").append(maps).append(map[i])
								.append("\",\"target\":\"").append(map[i]).append("\"}");
					}
					json.append("]}");
				}
			}
		}
		write(data, "profile.json", json.append("]}").toString());
	}

	/** Runs the main looper, while real time passes, until the condition holds (10 s at most). */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The engine's log lines since the test began. */
	public static List<String> engine() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nativenavi")) {
			lines.add(item.msg);
		}
		return lines;
	}
}
