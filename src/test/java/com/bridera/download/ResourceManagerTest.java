/*
 * Checks where ResourceManager finds UI strings: files under UI/ in the map data folder, the most
 * locale-specific first, come before the app's own resources. Strings that the catalogue lists
 * with a newer tag than the local file are downloaded before the entry screen shows them.
 * Fixture.restart between lookups clears the cached singleton, so each lookup reads the files
 * again.
 */
package com.bridera.download;

import static com.bridera.Fixture.until;
import static com.bridera.Fixture.write;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.Button;

import com.bridera.Fixture;
import com.bridera.R;
import com.bridera.ngmnav.EntryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {

	@Rule
	public final Fixture fixture = new Fixture();

	private String label() throws Exception {
		fixture.restart();
		Application app = RuntimeEnvironment.getApplication();
		return ResourceManager.getInstance().getString(app, R.string.label_nav, "label_nav");
	}

	@Test
	public void stringsComeFromTheMostSpecificFileThenTheApp() throws Exception {
		fixture.restart();
		// Under the test's default locale, en_US, the lookup tries strings_en_US.dat, then
		// strings_en.dat, then strings.dat, then R.string.label_nav.
		File us = write(fixture.data, "UI/strings_en_US.dat", "label_nav=US");
		File en = write(fixture.data, "UI/strings_en.dat", "label_nav=EN");
		File any = write(fixture.data, "UI/strings.dat", "label_nav=ANY");
		assertEquals("US", label());
		us.delete();
		assertEquals("EN", label());
		en.delete();
		assertEquals("ANY", label());
		any.delete();
		assertEquals("Navigator", label());
	}

	private String entryLabel(String local) throws Exception {
		fixture.restart();
		String server = "tag=2\nlabel_open_downloader=Maps of the server\n";
		write(fixture.server, "maps/UI/strings.dat", server);
		String maps = fixture.serve(0) + "maps/";
		// The catalogue lists strings at tag 2 with the same byte count as the server's file, and
		// extra is spliced into the catalogue JSON.
		fixture.catalogue(maps.replace("maps/", ""), 1, ",\"resources\":{\"strings\":{\"tag\":2,\"bytes\":" + server.length()
				+ ",\"files\":[{\"name\":\"strings\",\"bytes\":" + server.length() + ",\"url\":\"" + maps
				+ "UI/strings.dat\",\"target\":\"UI/strings.dat\"}]}}");
		fixture.install(maps, 1, "BASE");
		write(fixture.data, "UI/strings.dat", local);
		ProfileManager profile = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
		// The entry screen is built only after the profile has initialised.
		until(profile::isInitialized);
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		return ((Button)entry.findViewById(R.id.openDownloader)).getText().toString();
	}

	@Test
	public void newerStringsOfTheCatalogueAreDownloadedAndShown() throws Exception {
		// Local tag 1 is older than 2, so the server's file replaces it.
		assertEquals("Maps of the server", entryLabel("tag=1\nlabel_open_downloader=Old maps\n"));
		fixture.stop();
		// Local tag 2 matches the catalogue's, so the local label stays.
		assertEquals("Local maps", entryLabel("tag=2\nlabel_open_downloader=Local maps\n"));
	}
}
