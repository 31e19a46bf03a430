/*
 * Checks how ProfileManager.updateMultiMap edits MAPS/MultiMap.tab. A true flag puts the map's
 * config line first and a false flag removes it. Each line ends with CRLF, comment lines stay, and
 * the primary map gets no line.
 */
package com.bridera.download;

import static com.bridera.Fixture.read;
import static com.bridera.Fixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridera.Fixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

	@Rule
	public final Fixture fixture = new Fixture();

	private static MapPackage map(String area, String config, boolean primary) {
		// Name and area are both the given area.
		return new MapPackage(area, area, "0", "1", 1, config, "1KB", 1, "http://127.0.0.1:1/", primary);
	}

	@Test
	public void multiMapHoldsOneLineACountryTheNewestFirst() throws Exception {
		ProfileManager profile = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
		File multiMap = new File(fixture.data, "MAPS/MultiMap.tab");

		// The file does not exist yet, and the first call creates it.
		assertTrue(profile.updateMultiMap(map("SOUTH", "OPTION SOUTH, EXTRAMAP/SOUTH.MAP", false), true));
		assertEquals("OPTION SOUTH, EXTRAMAP/SOUTH.MAP\r\n", read(multiMap));

		// The old lower-case "north" line with extra spaces is replaced by the new NORTH line, so
		// the area matches regardless of case and spacing.
		write(fixture.data, "MAPS/MultiMap.tab", "OPTION SOUTH, EXTRAMAP/SOUTH.MAP\r\n; comment\r\nOPTION north , OLD.MAP\r\n");
		assertTrue(profile.updateMultiMap(map("NORTH", "OPTION NORTH, EXTRAMAP/NORTH.MAP", false), true));
		assertEquals("OPTION NORTH, EXTRAMAP/NORTH.MAP\r\nOPTION SOUTH, EXTRAMAP/SOUTH.MAP\r\n; comment\r\n", read(multiMap));

		// false removes SOUTH's line and keeps the comment.
		assertTrue(profile.updateMultiMap(map("SOUTH", "OPTION SOUTH, EXTRAMAP/SOUTH.MAP", false), false));
		assertEquals("OPTION NORTH, EXTRAMAP/NORTH.MAP\r\n; comment\r\n", read(multiMap));

		// The primary map has no line of its own.
		assertTrue(profile.updateMultiMap(map("BASE", "OPTION BASE, MAPS/BASE.MAP", true), true));
		assertEquals("OPTION NORTH, EXTRAMAP/NORTH.MAP\r\n; comment\r\n", read(multiMap));
	}
}
