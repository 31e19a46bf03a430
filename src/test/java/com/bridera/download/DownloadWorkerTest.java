/*
 * Runs DownloadWorker synchronously against the Fixture's loopback map server, then checks the
 * files it leaves in the map data folder and the package's counters. Each test writes the server's
 * copy under server/ and builds MapFile and MapPackage objects pointing at it. It passes a local
 * package, or null, as what is already installed. The last test goes through MapDownloadService
 * instead.
 */
package com.bridera.download;

import static com.bridera.Fixture.read;
import static com.bridera.Fixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridera.Fixture;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {

	@Rule
	public final Fixture fixture = new Fixture();
	private String base;

	@Before
	public void setUp() throws Exception {
		base = fixture.serve(0);
	}

	/**
	 * The byte count is the content's length, which equals its bytes for these ASCII strings, and
	 * url and target both take the same relative path.
	 */
	private MapFile file(String target, String content, int tag) throws Exception {
		write(fixture.server, target, content);
		return new MapFile(target, tag, content.length(), base + target, target, null);
	}

	private MapPackage map(MapFile... files) {
		MapPackage map = new MapPackage("North", "NORTH", "0", "1", 1, "", "1KB", 0, base, false);
		map.files = files;
		return map;
	}

	/**
	 * Traced: whole.dat has 4 bytes of 4, so it stays, and partial.dat has 3 of 8, so it fetches
	 * 5. longer.dat has 24 of 5 and is replaced. newer.dat's local tag 2 equals the remote's, so
	 * it stays, while older.dat's tag 1 is below 2, so it is fetched. empty.dat has 0 bytes and is
	 * still created.
	 */
	@Test
	public void wholeFilesAreSkippedPartialOnesResumedLongerOnesFetchedAgain() throws Exception {
		write(fixture.data, "whole.dat", "kept");
		write(fixture.data, "partial.dat", "XYZ");
		write(fixture.data, "longer.dat", "longer than the server's");
		write(fixture.data, "newer.dat", "newer");
		write(fixture.data, "older.dat", "older");
		MapPackage local = map(new MapFile("newer.dat", 2, 5, null, "newer.dat", null),
				new MapFile("older.dat", 1, 5, null, "older.dat", null));
		MapPackage remote = map(file("whole.dat", "abcd", 0), file("partial.dat", "abcdefgh", 0),
				file("longer.dat", "short", 0), file("newer.dat", "fresh", 2), file("older.dat", "fresh", 2),
				file("empty.dat", "", 0));

		new DownloadWorker(remote, local).run();

		assertEquals("kept", read(new File(fixture.data, "whole.dat")));
		// Resumed with a Range request: the bytes on disk stay, the rest comes from the server.
		assertEquals("XYZdefgh", read(new File(fixture.data, "partial.dat")));
		assertEquals("short", read(new File(fixture.data, "longer.dat")));
		assertEquals("newer", read(new File(fixture.data, "newer.dat")));
		assertEquals("fresh", read(new File(fixture.data, "older.dat")));
		assertTrue(new File(fixture.data, "empty.dat").isFile());
		assertTrue(remote.complete);
		// All six files count as complete, the skipped ones too.
		assertEquals(6, remote.completeQty);
		assertEquals(remote.bytes, remote.completeBytes);
	}

	@Test
	public void targetsOutsideTheMapFolderAreRefused() throws Exception {
		MapFile outside = file("escape.dat", "escape", 0);
		// The target is changed after the server's copy was written, so only the path check can
		// keep the file out.
		outside.target = "../escape.dat";
		MapPackage remote = map(outside, file("inside.dat", "inside", 0));

		new DownloadWorker(remote, null).run();

		assertFalse(new File(fixture.sdcard, "escape.dat").exists());
		assertEquals("inside", read(new File(fixture.data, "inside.dat")));
		assertEquals(1, remote.completeQty);
	}

	@Test
	public void aServerThatIgnoresTheRangeGivesTheWholeFileAnew() throws Exception {
		// This server answers every request with 200 and all 8 bytes. The test expects them
		// written over the 3 on disk, not after them, which would read "abcabcdefgh".
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		whole.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 8);
			exchange.getResponseBody().write("abcdefgh".getBytes());
			exchange.close();
		});
		whole.start();
		try {
			write(fixture.data, "partial.dat", "abc");
			MapPackage remote = map(new MapFile("partial.dat", 0, 8, "http://127.0.0.1:" + whole.getAddress().getPort() + "/", "partial.dat", null));

			new DownloadWorker(remote, null).run();

			assertEquals("abcdefgh", read(new File(fixture.data, "partial.dat")));
			assertEquals(8, remote.completeBytes);
		} finally {
			whole.stop(0);
		}
	}

	@Test
	public void cancellingAMapThatIsNotDownloadingLeavesTheOthersRunning() throws Exception {
		// One byte every 125 ms: the download is still running when the cancel comes.
		base = fixture.serve(8);
		MapPackage north = map(file("NORTH.MAP", "north map data", 0));
		// South has no files and was never started, so cancelling it has nothing to stop.
		MapPackage south = map();
		south.area = "SOUTH";
		MapDownloadService service = Robolectric.buildService(MapDownloadService.class).create().get();

		service.downloadMap(north, null);
		service.cancelMap(south);

		Fixture.until(() -> north.complete);
		assertEquals("north map data", read(new File(fixture.data, "NORTH.MAP")));
	}
}
