/*
 * Tests subtitle conversion from choosing a file to playing the result. setUp writes one set of
 * two captions as SRT and ASS, adds SCC and STL versions made by the subtitle library, and saves
 * that folder as the file chooser's default path. choose goes through the main screen's file list
 * and confirm dialog. The tests check the written XML in each format, then open the result in the
 * list, viewer and player. They also cancel a long run, expect an error dialog for an unreadable
 * file, and call Convert directly to show how a pending cancel and a failed read behave.
 */
package com.dalnonix.commentconverter;

import static com.dalnonix.commentconverter.TestSupport.click;
import static com.dalnonix.commentconverter.TestSupport.waitFor;
import static com.dalnonix.commentconverter.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dalnonix.commentconverter.util.FilerArrayItem;
import com.dalnonix.commentconverter.util.subtitleFile.Convert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import subtitleFile.FormatSRT;
import subtitleFile.TimedTextObject;

@RunWith(RobolectricTestRunner.class)
public class SubtitleConvertTest {
	/**
	 * The first caption starts at 1.5 s and spans two lines; the second starts at 62 s and carries
	 * markup, an ampersand and quotes to test escaping.
	 */
	private static final String SRT = "1\r\n00:00:01,500 --> 00:00:03,000\r\nHello\r\nsecond line\r\n\r\n"
			+ "2\r\n00:01:02,000 --> 00:01:04,000\r\n<b>Bye</b> & \"you\"\r\n\r\n";
	/**
	 * The same captions in ASS, where \N breaks a line and 0:00:01.50 is 1.5 s; the second caption
	 * has no markup here.
	 */
	private static final String ASS = "[Script Info]\nScriptType: v4.00+\n\n[V4+ Styles]\n"
			+ "Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n"
			+ "Style: Default,Arial,20,&H00FFFFFF,&H000000FF,&H00000000,&H00000000,0,0,0,0,100,100,0,0,1,2,2,2,10,10,10,1\n\n"
			+ "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
			+ "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,Hello\\Nsecond line\n"
			+ "Dialogue: 0,0:01:02.00,0:01:04.00,Default,,0,0,0,,Bye & \"you\"\n";

	private Application app;
	private File dir;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		dir = new File(app.getCacheDir(), "subs");
		write(new File(dir, "a.srt"), SRT);
		write(new File(dir, "b.ass"), ASS);
		// SCC and STL files are made with the subtitle library's own writers.
		TimedTextObject tto = new FormatSRT().parseFile("a.srt", new ByteArrayInputStream(SRT.getBytes("UTF-8")));
		// toSCC gives lines that are joined with CRLF, and toSTL gives bytes that are written
		// unchanged.
		write(new File(dir, "c.scc"), String.join("\r\n", tto.toSCC()));
		try (FileOutputStream fos = new FileOutputStream(new File(dir, "d.stl"))) {
			fos.write(tto.toSTL());
		}
		// The text file and the subfolder test the chooser's filtering: the folder is listed and
		// notes.txt is not.
		write(new File(dir, "notes.txt"), "x");
		new File(dir, "sub").mkdirs();
		// commit ensures the path is saved before MainActivity is built, so the chooser opens in
		// this folder.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("filer_default_path", dir.getAbsolutePath()).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Chooses the file in the main screen's subtitle list and answers the confirm dialog. */
	private AlertDialog choose(String name, boolean flowing) {
		// Position 1 of the main list opens the subtitle file chooser.
		shadowOf((ListView) main.findViewById(R.id.list_view_main)).performItemClick(1);
		AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
		int count = files.getListView().getAdapter().getCount();
		StringBuilder listed = new StringBuilder();
		int index = -1;
		for (int i = 0; i < count; i++) {
			String text = ((FilerArrayItem) files.getListView().getAdapter().getItem(i)).getText();
			listed.append(text).append(' ');
			if (text.equals(name)) {
				index = i;
			}
		}
		// The listing is checked before any click, so a missing name fails here instead of
		// clicking at index -1.
		assertEquals("../ sub a.srt b.ass c.scc d.stl ", listed.toString());
		shadowOf(files).clickOnItem(index);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The proposed output name drops the last four characters, so "a.srt" becomes "a"; every
		// name used here has a three-letter extension.
		assertEquals(name.substring(0, name.length() - 4), ((EditText) confirm.findViewById(R.id.text_file_name)).getText().toString());
		// radio_button_pos_shita is preselected; a flowing run switches to radio_button_pos_normal
		// instead.
		assertTrue(((RadioButton) confirm.findViewById(R.id.radio_button_pos_shita)).isChecked());
		if (flowing) {
			((RadioButton) confirm.findViewById(R.id.radio_button_pos_normal)).setChecked(true);
		}
		click(AlertDialog.BUTTON_POSITIVE);
		return confirm;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	@Test
	public void convertsEachFormatAtItsCaptionTimes() throws Exception {
		// vpos is in hundredths of a second, so 1.5 s gives 150 and 62 s gives 6200. The SCC and
		// STL files come back one or two hundredths earlier after going through those formats.
		String[][] expected = { { "a.srt", "150", "6200" }, { "b.ass", "150", "6200" },
				{ "c.scc", "149", "6200" }, { "d.stl", "148", "6196" } };
		for (String[] e : expected) {
			// Clears earlier toasts so the last file's completion message cannot satisfy this
			// file's wait.
			ShadowToast.reset();
			choose(e[0], false);
			waitFor(() -> main.getString(R.string.message_comment_convert_complete).equals(ShadowToast.getTextOfLatestToast()));
			// The output sits beside the input and is named by its first letter, so "c.scc" gives
			// "c.xml".
			String xml = read(e[0].substring(0, 1) + ".xml");
			assertTrue(xml, xml.startsWith("<packet>\n<chat mail=\"shita\" vpos=\"" + e[1] + "\" "));
			assertTrue(xml, xml.contains("no=\"1\" user_id=\"\">Hello\nsecond line</chat>\n"));
			assertTrue(xml, xml.contains("vpos=\"" + e[2] + "\" "));
			// Markup in a caption is text: it is escaped like the rest.
			assertTrue(xml, !e[0].equals("a.srt") || xml.contains("&lt;b&gt;Bye&lt;/b&gt;"));
			// Each format must escape the ampersand and the quotes and close the packet after the
			// second chat.
			assertTrue(xml, xml.contains(" no=\"2\" user_id=\"\">") && xml.contains("Bye") && xml.contains(" &amp; &quot;you&quot;</chat>\n</packet>"));
		}
		// The chosen folder stays saved as the default path after all four conversions.
		assertEquals(dir.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app).getString("filer_default_path", ""));
	}

	@Test
	public void theConvertedFileListsViewsAndPlays() throws Exception {
		choose("a.srt", false);
		waitFor(() -> new File(dir, "a.xml").length() > 0 && ShadowToast.getTextOfLatestToast() != null);

		// Row 0 of the main list opens the list of converted files, where "a.xml" is shown as "a".
		shadowOf((ListView) main.findViewById(R.id.list_view_main)).performItemClick(0);
		CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		ListView rows = list.findViewById(R.id.list_view_main);
		int row = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if ("a".equals(((FilerArrayItem) rows.getAdapter().getItem(i)).getText())) {
				row = i;
			}
		}
		shadowOf(rows).performItemClick(row);
		Intent viewerIntent = shadowOf(app).getNextStartedActivity();
		CommentViewActivity viewer = Robolectric.buildActivity(CommentViewActivity.class, viewerIntent).setup().get();
		final ListView comments = viewer.findViewById(R.id.list_view_comment);
		waitFor(() -> comments.getAdapter() != null);
		com.dalnonix.commentconverter.util.CommentViewArrayItem first =
				(com.dalnonix.commentconverter.util.CommentViewArrayItem) comments.getAdapter().getItem(0);
		assertEquals("Hello\nsecond line", first.getText());
		// Times show as whole minutes and seconds, so 1.5 s reads "00:01" and 62 s reads "01:02".
		assertEquals("00:01", first.getTime());
		assertEquals(2, first.getPos());
		assertEquals("01:02", ((com.dalnonix.commentconverter.util.CommentViewArrayItem) comments.getAdapter().getItem(1)).getTime());

		// The player is built and registered before play is chosen, so the viewer's bind reaches
		// this service.
		PlayerService player = TestSupport.bindPlayer();
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_play));
		final android.widget.TextView playTime = TestSupport.playerView(player, R.id.label_play_time);
		// Play time reaching "01:02", the second comment's time, shows that playback ran through
		// the converted file.
		waitFor(() -> "01:02".equals(playTime.getText().toString()));
	}

	@Test
	public void cancellingStopsAndABadFileGivesTheError() throws Exception {
		StringBuilder big = new StringBuilder();
		// 20000 captions make the conversion long enough to cancel while it runs.
		for (int i = 0; i < 20000; i++) {
			big.append(i + 1).append("\r\n00:00:").append(String.format("%02d", i % 60))
					.append(",000 --> 00:00:59,000\r\nline ").append(i).append("\r\n\r\n");
		}
		write(new File(dir, "a.srt"), big.toString());
		choose("a.srt", true);
		// The latest dialog, the one left showing after confirming, is cancelled, and idling lets
		// its cancel handling run and show the toast.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.message_comment_convert_cancel), ShadowToast.getTextOfLatestToast());
		// The partial output is removed after the conversion stops, so its absence is polled
		// rather than checked once.
		waitFor(() -> !new File(dir, "a.xml").exists());

		write(new File(dir, "a.srt"), "this is no subtitle\n");
		choose("a.srt", true);
		// The error shows as an AlertDialog whose message is the resource text for a subtitle file
		// that could not be converted.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& main.getString(R.string.message_fail_comment_convert_subfile).equals(
						String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		assertFalse(new File(dir, "a.xml").exists());
	}

	@Test
	public void convertWritesFlowingCommentsAndStopsWhenCancelled() throws Exception {
		// Mode 0 writes comments with an empty mail attribute, still at vpos 150.
		Convert.start(new File(dir, "a.srt").getAbsolutePath(), new File(dir, "out.xml").getAbsolutePath(), 0);
		assertTrue(read("out.xml").contains("<chat mail=\"\" vpos=\"150\" "));

		// A cancel made before a start makes that start throw InterruptedException and write no
		// output.
		Convert.cancel();
		try {
			Convert.start(new File(dir, "b.ass").getAbsolutePath(), new File(dir, "out2.xml").getAbsolutePath(), 1);
			fail("not cancelled");
		} catch (InterruptedException expected) {
		}
		assertFalse(new File(dir, "out2.xml").exists());
		// A file that can't be read leaves an earlier output alone.
		write(new File(dir, "bad.srt"), "this is no subtitle\n");
		try {
			Convert.start(new File(dir, "bad.srt").getAbsolutePath(), new File(dir, "out.xml").getAbsolutePath(), 0);
			fail("converted");
		} catch (java.io.IOException expected) {
		}
		assertTrue(new File(dir, "out.xml").exists());
		// The cancel was used up: the next conversion runs.
		Convert.start(new File(dir, "b.ass").getAbsolutePath(), new File(dir, "out2.xml").getAbsolutePath(), 1);
		assertTrue(new File(dir, "out2.xml").exists());
	}
}
