/*
 * Checks FileUtil's four date and size comparators on ties: two empty files and two folders, all
 * with the same modification time. Each comparator must return 0 for the file pair and for the
 * folder pair, so ties stay consistent during a sort.
 */
package com.dalnonix.commentconverter.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Comparator;

/** The list's date and size sorts: what ties compares equal both ways, so a sort can't fail. */
public class FileSortTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void equalDatesSizesAndFolderPairsCompareEqual() throws Exception {
		File[] pair = { folder.newFile("a.xml"), folder.newFile("b.xml"), folder.newFolder("c"), folder.newFolder("d") };
		for (File file : pair) {
			// Setting one shared time makes the dates equal, and the files are empty, so their
			// sizes are equal too.
			file.setLastModified(1000000000000L);
		}
		for (Comparator<File> sort : new Comparator[] { new FileUtil.FileSortDateAsc(), new FileUtil.FileSortDateDesc(),
				new FileUtil.FileSortSizeAsc(), new FileUtil.FileSortSizeDesc() }) {
			assertEquals(0, sort.compare(pair[0], pair[1]));
			assertEquals(0, sort.compare(pair[2], pair[3]));
		}
	}
}
