/*
 * Runs FileUtility on real files in a temporary folder under Robolectric. It checks that move
 * merges a source folder into an existing target, replacing files with the same name and keeping
 * the others, and moves a file into a folder, failing for a missing source. It also checks that
 * readfile keeps text whose two-byte character spans a read boundary.
 */
package com.bridera.utility;

import static com.bridera.Fixture.read;
import static com.bridera.Fixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void moveMergesAFolderIntoItsTargetAndAFileIntoAFolder() throws Exception {
		File root = folder.getRoot();
		write(root, "src/a.txt", "new a");
		write(root, "src/sub/b.txt", "b");
		write(root, "dest/a.txt", "old a");
		write(root, "dest/c.txt", "c");

		// dest/a.txt takes src's copy, while dest/c.txt, which src lacks, stays as it was.
		assertTrue(FileUtility.move(new File(root, "src").getPath(), new File(root, "dest").getPath(), true));
		assertEquals("new a", read(new File(root, "dest/a.txt")));
		assertEquals("b", read(new File(root, "dest/sub/b.txt")));
		assertEquals("c", read(new File(root, "dest/c.txt")));
		assertFalse(new File(root, "src").exists());

		// The target "other" does not exist yet, and the moved file ends up inside a folder of
		// that name, as other/c.txt.
		assertTrue(FileUtility.move(new File(root, "dest/c.txt").getPath(), new File(root, "other").getPath(), true));
		assertEquals("c", read(new File(root, "other/c.txt")));
		assertFalse(FileUtility.move(new File(root, "missing").getPath(), new File(root, "other").getPath(), true));
	}

	@Test
	public void readfileKeepsACharacterThatCrossesTwoReads() throws Exception {
		// "é" takes two bytes, the 1024th and the 1025th: one read of 1024 bytes ends between them.
		String text = "a".repeat(1023) + "é";
		assertEquals(text, FileUtility.readfile(write(folder.getRoot(), "text.txt", text).getPath()));
	}
}
