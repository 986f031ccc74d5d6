/*
 * Loads comment files through MessageLoader and checks the chats it returns for each input form.
 * The forms are a packet of c entries with a d user table, playTime and message pairs, a line form
 * with a movie id header, and packets of chat entries. load writes the body to the cache, points
 * the loader at it with a file URL, and waits on a latch for the listener before reading getChats.
 * The NG test also sets registries on the loader before loading, and calls finish before loading
 * again.
 */
package com.dalnonix.commentconverter;

import static com.dalnonix.commentconverter.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageLoaderTest {
	private Application app;
	private MessageLoader loader;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		loader = new MessageLoader();
	}

	private List<MessageChat> load(String body) throws Exception {
		File file = write(new File(app.getCacheDir(), "m.xml"), body);
		loader.setUrl("file://" + file.getAbsolutePath());
		loader.setCommentGetTo(1);
		final CountDownLatch done = new CountDownLatch(1);
		// Either callback releases the latch, so a failed load shows up as wrong chats rather than
		// as a timeout.
		loader.setEventListener(new MessageLoaderInterface.EventListener() {
			@Override
			public void onFinished(MessageLoaderInterface info) {
				done.countDown();
			}

			@Override
			public void onOccurredError(MessageLoaderInterface info, String error) {
				done.countDown();
			}
		});
		loader.startLoad();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return loader.getChats();
	}

	private static String[] texts(List<MessageChat> chats) {
		String[] texts = new String[chats.size()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = chats.get(i).getText();
		}
		return texts;
	}

	@Test
	public void readsTheCFormWithItsUserTable() throws Exception {
		List<MessageChat> chats = load("<packet><base d=\"100\"/>"
				+ "<c p=\"a,0,1,3,0,'0','ue red'\">x</c><c p=\"5,0,2,4,0,'0'\">y</c>"
				+ "<d n=\"3\" u=\"alice\"/><d n=\"4\"u=\"bob\"/></packet>");
		// Chats come back ordered by vpos, so y at 5 precedes x at 10, and the fourth field's
		// number picks the user from the d entries: 3 gives alice, 4 gives bob.
		assertArrayEquals(new String[] { "y", "x" }, texts(chats));
		assertEquals(5, chats.get(0).getVpos());
		assertEquals("bob", chats.get(0).getUserId());
		MessageChat x = chats.get(1);
		assertEquals(10, x.getVpos());
		assertEquals("alice", x.getUserId());
		// The ue red command gives pos 1 and opaque red, and this form reports comment type 1.
		assertEquals(1, x.getPos());
		assertEquals(0xffff0000, x.getColor());
		assertEquals(1, loader.getCommentType());
	}

	@Test
	public void readsMessagesAtTheirPlayTime() throws Exception {
		List<MessageChat> chats = load("<xml><playTime>3.7</playTime>"
				+ "<message fontsize=\"30\" color=\"16711680\" mode=\"2\">m1</message><playTime>5</playTime>"
				+ "<message fontsize=\"20\" color=\"16777215\" mode=\"4\">m2</message></xml>");
		// playTime counts as whole seconds times 100: 3.7 gives vpos 300 and 5 gives 500.
		assertArrayEquals(new String[] { "m1", "m2" }, texts(chats));
		MessageChat m1 = chats.get(0), m2 = chats.get(1);
		// fontsize 30 maps to type 0 and 20 to type 2. color 16711680 becomes 0xffff0000 and
		// 16777215 becomes -1, both with full alpha. mode 2 gives pos 1 and mode 4 gives pos 2.
		assertArrayEquals(new int[] { 300, 0, 0xffff0000, 1 },
				new int[] { m1.getVpos(), m1.getFontSizeType(), m1.getColor(), m1.getPos() });
		assertArrayEquals(new int[] { 500, 2, -1, 2 },
				new int[] { m2.getVpos(), m2.getFontSizeType(), m2.getColor(), m2.getPos() });
	}

	@Test
	public void readsTheLineForm() throws Exception {
		List<MessageChat> chats = load("<movie_id_momoiro>42</movie_id_momoiro>\r\n"
				+ "userA<>x<>12<>line one<>shita\nuserB<>x<>3<>two\nuserC<>x<>4<>unfinished");
		// The third field times 100 is the vpos, so two at 300 sorts before line one; the last
		// line, with no closing newline, is not returned.
		assertArrayEquals(new String[] { "two", "line one" }, texts(chats));
		assertEquals(300, chats.get(0).getVpos());
		assertEquals("userA", chats.get(1).getUserId());
		// A fifth field, when present, is the command: shita gives pos 2, and lines without it are
		// still read.
		assertEquals(2, chats.get(1).getPos());
		assertEquals("42", loader.getMovieId());
	}

	@Test
	public void undoesEscapesAndMowsLawns() throws Exception {
		loader.setLawnMowersEnable(true);
		loader.setLawnMowersString("w");
		List<MessageChat> chats = load("<packet><chat vpos=\"1\">&amp;lt;3 &amp;amp; &amp;#65;&amp;#x42;&amp;#9999999; lolｗｗW</chat></packet>");
		// Escapes still present after XML parsing are undone, while the out-of-range numeric
		// reference is kept as written. The run of full-width and upper-case w characters
		// collapses into the single lawn string.
		assertEquals("<3 & AB&#9999999; lolw", chats.get(0).getText());
	}

	@Test
	public void dropsWhatTheNgListsAndLimitsHide() throws Exception {
		NgIdRegistry ids = NgIdRegistry.getInstance(app);
		NgWordRegistry words = NgWordRegistry.getInstance(app);
		NgCommandRegistry commands = NgCommandRegistry.getInstance(app);
		ids.addData("badId");
		ids.setAutoAdd(true);
		words.addData("spam");
		// The NG command pink also matches the upper-case mail PINK.
		commands.addData("pink");
		loader.setNgIdRegistry(ids);
		loader.setNgWordRegistry(words);
		loader.setNgCommandRegistry(commands);
		loader.setShareNgLevel(3);
		List<MessageChat> chats = load("<packet>"
				+ "<chat vpos=\"1\" user_id=\"badId\">by an NG id</chat>"
				+ "<chat vpos=\"2\" user_id=\"spammer\">spam</chat>"
				+ "<chat vpos=\"3\" user_id=\"u\" mail=\"PINK\">pink</chat>"
				+ "<chat vpos=\"4\" user_id=\"u\">a line of thirty characters....</chat>"
				+ "<chat vpos=\"5\" user_id=\"u\">a line of thirty characters...\nand one more</chat>"
				+ "<chat vpos=\"6\" user_id=\"u\" score=\"-1000\">disliked</chat>"
				+ "<chat vpos=\"7\" user_id=\"u\">fine</chat></packet>");
		// At share level 3, the single 31-character line and the comment scored -1000 are dropped.
		// The comment whose first line is 30 characters, followed by a second line, is kept.
		assertArrayEquals(new String[] { "a line of thirty characters...\nand one more", "fine" }, texts(chats));
		// The author of an NG word became an NG id, and it was saved.
		assertTrue(ids.checkDuplicateData("spammer"));

		// The line form drops an NG word too.
		loader.finish();
		// finish runs first so the same loader can load again; here the trailing newline makes the
		// last line complete.
		chats = load("<movie_id_momoiro>1</movie_id_momoiro>\r\nspammer2<>x<>1<>spam\nu<>x<>2<>fine\n");
		assertArrayEquals(new String[] { "fine" }, texts(chats));
	}
}
