/*
 * Robolectric tests of FileUtil's static helpers against files in a cache folder. They cover type
 * detection from an xml or hdp file that shares a movie file's base name, reading movie ids,
 * copying, moving, reading, writing and deleting files, little-endian readers over streams and
 * RandomAccessFile, and folder sorting. Each test writes its inputs with TestSupport.write and
 * checks the values returned.
 */
package com.dalnonix.commentconverter;

import static com.dalnonix.commentconverter.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalnonix.commentconverter.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	private File dir;

	@Before
	public void setUp() {
		dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "files");
		// Created up front so that written files and the names built by path() land in an existing
		// folder.
		dir.mkdirs();
	}

	private String path(String name) {
		return new File(dir, name).getAbsolutePath();
	}

	@Test
	public void xmlAndHdpTypesComeFromTheirMarkers() throws Exception {
		String[][] xml = { { "<packet><chat/></packet>", "1" }, { "<x><information></information></x>", "2" },
				{ "<view_counter id=\"334\"/>", "4" }, { "<movie_id_momoiro>1</movie_id_momoiro>", "6" },
				{ "<packet><movie_id_nico>sm1</movie_id_nico></packet>", "13" } };
		for (String[] c : xml) {
			write(new File(dir, "m.xml"), c[0]);
			// The path given is the .flv name, but the type comes from m.xml with the same base
			// name, which each pass overwrites.
			assertEquals(c[0], Integer.parseInt(c[1]), FileUtil.getXmlFileType(path("m.flv")));
		}
		new File(dir, "m.xml").delete();
		assertEquals(FileUtil.FILE_TYPE_UNKNOW, FileUtil.getXmlFileType(path("m.flv")));

		// The same marker gives 3 on its own but 1 when the text opens with a movie tag, and text
		// with no marker gives 0.
		String[][] hdp = { { " <movie><x/>http://www.nosub.tv/wp-content/", "1" },
				{ "a http://www.nosub.tv/wp-content/ b", "3" }, { "http://static.fc2.com/saymove/js/", "5" },
				{ "http://momovideo.net/public/", "7" }, { "http://up.b9dm.com/index.php/", "8" },
				{ "http://www.anitube.se/video/", "9" }, { "<kissanime_movie_id>", "10" },
				{ "\"url_encoded_fmt_stream_map\"", "11" }, { "http://static.fc2.com/video/js_smartphone_new/", "12" },
				{ "<nicovideo_thumb_response>", "14" }, { "local_file=/a.mp4", "15" }, { "nothing", "0" } };
		for (String[] c : hdp) {
			write(new File(dir, "m.hdp"), c[0]);
			assertEquals(c[0], Integer.parseInt(c[1]), FileUtil.getHdpFileType(path("m.flv")));
		}
	}

	@Test
	public void movieIdsComeFromTheXmlOrElseTheHdp() throws Exception {
		// The leading byte order mark must not stop the tag from being found.
		write(new File(dir, "a.xml"), "\uFEFF<packet><movie_id_nico>sm9</movie_id_nico></packet>");
		assertEquals("sm9", FileUtil.getMovieId(path("a.flv"), FileUtil.FILE_TYPE_NICO));
		// An unescaped ampersand after the tag must not stop the view_counter id from being read.
		write(new File(dir, "b.xml"), "<x><view_counter id=\"334\"/>a & b</x>");
		assertEquals("334", FileUtil.getMovieId(path("b.flv"), FileUtil.FILE_TYPE_SAYMOVE));
		// The id is still found when the lines after it use a <>-separated format that is not XML.
		write(new File(dir, "c.xml"), "header<movie_id_momoiro>77</movie_id_momoiro>\r\nu<>x<>1<>t\n");
		assertEquals("77", FileUtil.getMovieId(path("c.flv"), FileUtil.FILE_TYPE_MOMOIRO));

		// For these types the id comes from the hdp: the number in a canonical watch link, a
		// comeid query in og:url, a video_id script value, or a movie tag's id attribute.
		write(new File(dir, "d.hdp"), "<link rel=\"canonical\" href=\"http://www.nosub.tv/watch/123.html\" />");
		assertEquals("123", FileUtil.getMovieId(path("d.flv"), FileUtil.FILE_TYPE_NOSUB_HDP));
		write(new File(dir, "e.hdp"), "<meta property=\"og:url\" content=\"http://say-move.org/comeplay.php?comeid=45\" />");
		assertEquals("45", FileUtil.getMovieId(path("e.flv"), FileUtil.FILE_TYPE_SAYMOVE_HDP));
		write(new File(dir, "f.hdp"), "var params = {}; params['video_id'] = '678';");
		assertEquals("678", FileUtil.getMovieId(path("f.flv"), FileUtil.FILE_TYPE_MOMOIRO_HDP));
		write(new File(dir, "g.hdp"), "<movie id=\"9\"/>");
		assertEquals("9", FileUtil.getMovieId(path("g.flv"), FileUtil.FILE_TYPE_DALNONIX));
		// Without an xml file these types have no id.
		write(new File(dir, "h.hdp"), "<movie id=\"9\"/>");
		assertEquals("", FileUtil.getMovieId(path("h.flv"), FileUtil.FILE_TYPE_B9DM_HDP));
	}

	@Test
	public void filesAreCopiedMovedReadWrittenAndDeleted() throws Exception {
		FileUtil.writeFile(path("src.txt"), "hello");
		write(new File(dir, "dst.txt"), "a much longer old text");
		// The copy replaces the longer existing text entirely, so the destination ends up exactly
		// "hello".
		FileUtil.copyFile(new File(dir, "src.txt"), new File(dir, "dst.txt"));
		assertEquals("hello", FileUtil.readFile(path("dst.txt")));
		new File(dir, "sub").mkdirs();
		FileUtil.moveFile(new File(dir, "dst.txt"), new File(dir, "sub/moved.txt"));
		assertFalse(new File(dir, "dst.txt").exists());
		assertEquals("hello", FileUtil.readFile(path("sub/moved.txt")));

		write(new File(dir, "sub/a.hdp"), "http://up.b9dm.com/index.php/");
		write(new File(dir, "sub/b.hdp"), "http://www.anitube.se/video/");
		// Deleting by type removes only the hdp files of that type, and type 0 removes every file
		// in the folder, moved.txt included.
		FileUtil.allDeleteFile(new File(dir, "sub"), FileUtil.FILE_TYPE_B9DM_HDP);
		assertFalse(new File(dir, "sub/a.hdp").exists());
		assertTrue(new File(dir, "sub/b.hdp").exists());
		FileUtil.allDeleteFile(new File(dir, "sub"), 0);
		assertEquals(0, new File(dir, "sub").listFiles().length);
	}

	@Test
	public void readersTakeWholeBuffersAndLittleEndianNumbers() throws Exception {
		byte[] data = { 0x34, 0x12, 0x01, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		// Low byte first, 0x34 then 0x12 give 0x1234, the four bytes 01 00 00 00 give 1, and 0xff
		// reads as 255, not -1.
		assertEquals(0x1234, FileUtil.readShortLE(in));
		assertEquals(1, FileUtil.readIntLE(in));
		assertEquals(0xff, FileUtil.readByte(in));
		byte[] rest = new byte[3];
		// A filled buffer returns its length; after that the stream is empty and readByte throws
		// EOFException.
		assertEquals(3, FileUtil.readComplete(in, rest));
		try {
			FileUtil.readByte(in);
			fail();
		} catch (EOFException expected) {
		}
		// An early end gives -1, not the count read.
		assertEquals(-1, FileUtil.readComplete(new ByteArrayInputStream(data), new byte[11]));

		File file = new File(dir, "le.bin");
		java.nio.file.Files.write(file.toPath(), data);
		// The RandomAccessFile versions read the same bytes the same way, and a second
		// readComplete past the end gives -1.
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			assertEquals(0x1234, FileUtil.readShortLE(raf));
			assertEquals(1, FileUtil.readIntLE(raf));
			assertEquals(0xff, FileUtil.readByte(raf));
			byte[] b = new byte[3];
			assertEquals(3, FileUtil.readComplete(raf, b));
			assertEquals(-1, FileUtil.readComplete(raf, b));
		}
		// Four 0xff bytes read as the int -1.
		assertEquals(-1, FileUtil.readIntLE(new ByteArrayInputStream(new byte[] { -1, -1, -1, -1 })));
	}

	@Test
	public void sortsPutFoldersFirstAndOrderByNameDateOrSize() throws Exception {
		File sorted = new File(dir, "sort");
		// B.xml is the largest and oldest, a.xml the smallest and newest, c.xml lies between; the
		// capital B checks that name order ignores case.
		write(new File(sorted, "B.xml"), "12345").setLastModified(1000000000000L);
		write(new File(sorted, "a.xml"), "1").setLastModified(3000000000000L);
		write(new File(sorted, "c.xml"), "123").setLastModified(2000000000000L);
		new File(sorted, "z").mkdirs();
		// Kinds 0 to 5 sort by name ascending and descending, date newest and oldest first, and
		// size largest and smallest first; the folder z leads in every order.
		String[][] expected = { { "z", "a.xml", "B.xml", "c.xml" }, { "z", "c.xml", "B.xml", "a.xml" },
				{ "z", "a.xml", "c.xml", "B.xml" }, { "z", "B.xml", "c.xml", "a.xml" },
				{ "z", "B.xml", "c.xml", "a.xml" }, { "z", "a.xml", "c.xml", "B.xml" } };
		for (int kind = 0; kind < 6; kind++) {
			File[] files = FileUtil.fileSort(sorted.getAbsolutePath(), kind);
			String[] names = new String[files.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = files[i].getName();
			}
			assertArrayEquals("kind " + kind, expected[kind], names);
		}
	}
}
