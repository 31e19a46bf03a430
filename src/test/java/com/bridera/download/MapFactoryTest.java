/*
 * Parses catalogue JSON into MapPackage and MapFile objects through MapFactory. It checks required
 * fields, defaults, URL encoding, how each file's URL and target are found, and the refusal of
 * paths that climb out of their folder. The JSON uses single quotes, which org.json accepts.
 */
package com.bridera.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapFactoryTest {

	/**
	 * Left open so each test appends its own fields and the closing brace.
	 */
	private static final String MAP = "{'name':'North','price':'0','version':'1.0','tag':3,'url':'http://h/north map/',"
			+ "'size':'1KB','bytes':100";

	@Test
	public void packagesKeepTheirFieldsAndDefaultAreaConfigAndPrimary() throws Exception {
		MapPackage map = MapFactory.createMapPackage(new JSONObject(MAP + ",'area':'NORTH','config':'OPTION NORTH, X','primary':true}"));
		assertEquals("North", map.name);
		assertEquals("NORTH", map.area);
		assertEquals("OPTION NORTH, X", map.config);
		assertEquals(3, map.tag);
		assertEquals(100, map.bytes);
		assertTrue(map.primary);
		// The space in the URL comes back as %20.
		assertEquals("http://h/north%20map/", map.url);
		// Without a files key, files stays null rather than empty.
		assertNull(map.files);

		map = MapFactory.createMapPackage(new JSONObject(MAP + "}"));
		assertEquals("", map.area);
		assertEquals("", map.config);
		assertFalse(map.primary);

		try {
			MapFactory.createMapPackage(new JSONObject("{'name':'North'}"));
			fail("a package without price, version, tag, url, size or bytes");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void filesTakeTheirUrlOrBasePlusUriAndTheUriAsTarget() throws Exception {
		// Only the second file, which has uri and no url, takes base in front of it.
		MapPackage map = MapFactory.createMapPackage(new JSONObject(MAP + ",'base':'http://h/maps/','files':["
				+ "{'name':'a','bytes':1,'url':'http://other/a.dat','target':'MAPS/A.DAT','tag':2,'type':'map'},"
				+ "{'name':'b','bytes':2,'uri':'EXTRAMAP/B.DAT'}]}"));
		assertEquals(2, map.files.length);
		assertEquals("http://other/a.dat", map.files[0].url);
		assertEquals("MAPS/A.DAT", map.files[0].target);
		assertEquals(2, map.files[0].tag);
		assertEquals("http://h/maps/EXTRAMAP/B.DAT", map.files[1].url);
		assertEquals("EXTRAMAP/B.DAT", map.files[1].target);
		assertArrayEquals(new long[] { 1, 2 }, new long[] { map.files[0].bytes, map.files[1].bytes });
	}

	@Test
	public void targetsThatClimbAboveTheirFolderAreRefused() throws Exception {
		// In Java source the third string holds double backslashes, which JSON turns into single
		// ones, so backslash separators are checked as well.
		for (String target : new String[] { "../escape", "MAPS/../../escape", "MAPS\\\\..\\\\..\\\\escape" }) {
			try {
				MapFactory.createMapFile("", new JSONObject("{'name':'a','bytes':1,'target':'" + target + "'}"));
				fail(target);
			} catch (JSONException expected) {
			}
		}
		// Two dots inside a name climb nowhere and are allowed, and a uri alone also becomes the
		// target.
		assertEquals("MAPS/a..b", MapFactory.createMapFile("", new JSONObject("{'name':'a','bytes':1,'uri':'MAPS/a..b'}")).target);
	}
}
