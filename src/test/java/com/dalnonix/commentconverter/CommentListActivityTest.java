/*
 * Drives the comment list screen under Robolectric, reached the way a user reaches it, through the
 * main screen's first entry. setUp resets shared singletons. It then fills a cache folder with two
 * comment files of set times and sizes, a text file and an empty subfolder, and saves that folder
 * as the default filer path before the list opens. Each test acts through menus, dialogs and list
 * clicks, then checks rows by the adapter's FilerArrayItem text, files on disk, started intents,
 * preferences and toasts.
 */
package com.dalnonix.commentconverter;

import static com.dalnonix.commentconverter.TestSupport.click;
import static com.dalnonix.commentconverter.TestSupport.waitFor;
import static com.dalnonix.commentconverter.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalnonix.commentconverter.util.FilerArrayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommentListActivityTest {
	/**
	 * The first chat is "hello" at vpos 100 in ue from u1. The second, "bad word" at vpos 50, is
	 * the one the NG word test expects to be dropped.
	 */
	private static final String TWO_CHATS = "<packet><chat vpos=\"100\" user_id=\"u1\" mail=\"ue\">hello</chat>"
			+ "<chat vpos=\"50\" user_id=\"u2\">bad word</chat></packet>";

	private Application app;
	private File dir;
	private CommentListActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		dir = new File(app.getCacheDir(), "comments");
		// b gets the later modification time, while the trailing XML comment makes a larger, so
		// ordering by time and ordering by size differ.
		write(new File(dir, "b.xml"), TWO_CHATS).setLastModified(2000000000000L);
		write(new File(dir, "a.xml"), TWO_CHATS + "<!-- larger -->").setLastModified(1000000000000L);
		write(new File(dir, "notes.txt"), "x");
		new File(dir, "sub").mkdirs();
		// commit writes before it returns, so the list reads this folder as soon as it opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("filer_default_path", dir.getAbsolutePath()).commit();

		// The main screen's first entry opens the list.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf((ListView) main.findViewById(R.id.list_view_main)).performItemClick(0);
		// Under Robolectric the click only records the intent, so the list activity is built from
		// that intent to get its data and extras.
		Intent intent = shadowOf(app).getNextStartedActivity();
		activity = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
		list = activity.findViewById(R.id.list_view_main);
	}

	private String[] rows() {
		String[] texts = new String[list.getAdapter().getCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = ((FilerArrayItem) list.getAdapter().getItem(i)).getText();
		}
		return texts;
	}

	private int row(String text) {
		return java.util.Arrays.asList(rows()).indexOf(text);
	}

	@Test
	public void browsesFoldersAndOpensXmlFiles() throws Exception {
		// The parent entry reads ".." plus the folder path, folders come before files, .xml names
		// lose their extension, and notes.txt is not listed.
		assertArrayEquals(new String[] { ".." + dir.getAbsolutePath(), "sub", "a", "b" }, rows());
		// Row 2 is file a, and its info is the modification time in the form yyyy/MM/dd HH:mm.
		assertTrue(((FilerArrayItem) list.getAdapter().getItem(2)).getInfo().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));

		shadowOf(list).performItemClick(row("b"));
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(CommentViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("file://" + new File(dir, "b.xml").getAbsolutePath(), viewer.getDataString());

		shadowOf(list).performItemClick(row("sub"));
		// The empty folder shows only its parent entry, and clicking that entry returns to the
		// four rows.
		assertArrayEquals(new String[] { ".." + new File(dir, "sub").getAbsolutePath() }, rows());
		shadowOf(list).performItemClick(0);
		assertEquals(4, rows().length);
	}

	@Test
	public void sortsByTheChosenKindAndSavesIt() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
		// Idling the main looper runs posted dialog and spinner work before the next step reads
		// its result.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinner_sort_kind)).setSelection(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Size kind 4: the larger file first.
		assertArrayEquals(new String[] { ".." + dir.getAbsolutePath(), "sub", "a", "b" }, rows());
		// Spinner position 2 is stored as kind "4", so positions and stored kinds are different
		// numbers.
		assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString("comment_list_sort_kind", ""));

		write(new File(dir, "c.xml"), TWO_CHATS + "<!-- the largest of all files -->");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		// After a refresh, the new file c, larger than a, takes row 2, right after the parent
		// entry and sub.
		assertEquals("c", rows()[2]);
	}

	@Test
	public void deletesCheckedFilesOrAllAfterConfirmation() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// Nothing checked: the choice opens again.
		click(AlertDialog.BUTTON_NEUTRAL);
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(again != choice && again.isShowing());
		// Checking the first file (a) and pressing neutral again leads to a confirmation, whose
		// positive button deletes it.
		shadowOf(again).clickOnItem(0);
		click(AlertDialog.BUTTON_NEUTRAL);
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(dir, "a.xml").exists());
		assertArrayEquals(new String[] { ".." + dir.getAbsolutePath(), "sub", "b" }, rows());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
		// Positive on the choice and again on the confirmation removes the remaining comment file,
		// while notes.txt is left alone.
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(dir, "b.xml").exists());
		assertTrue(new File(dir, "notes.txt").exists());
		assertEquals(activity.getString(R.string.message_complete_delete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuViewsPlaysMovesAndDeletes() throws Exception {
		TestSupport.longPress(list, row("a"));
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_comment_viewer));
		assertEquals("file://" + new File(dir, "a.xml").getAbsolutePath(),
				shadowOf(app).getNextStartedActivity().getDataString());

		// The player is bound first, so its view can be read once playback starts.
		PlayerService player = TestSupport.bindPlayer();
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_play));
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The service gets the file when it is bound: its end time is the last comment's.
		final android.widget.TextView playTime = TestSupport.playerView(player, R.id.label_play_time);
		// waitFor polls because the service loads the file asynchronously, and vpos 100 is 1 s,
		// shown as 00:01.
		waitFor(() -> "00:01".equals(playTime.getText().toString()));

		// Choosing the folder the file is in moves nothing.
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_move));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(dir, "a.xml").exists());
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_move));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
		// The two rows are the parent entry and sub, since the folder dialog lists folders only.
		assertEquals(2, folders.getListView().getAdapter().getCount());
		// Tapping sub reopens the dialog there, and OK then moves a.xml into it.
		shadowOf(folders).clickOnItem(1);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(dir, "sub/a.xml").exists());
		assertArrayEquals(new String[] { ".." + dir.getAbsolutePath(), "sub", "b" }, rows());

		TestSupport.longPress(list, row("b"));
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_delete));
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(dir, "b.xml").exists());
	}

	@Test
	public void convertsWithTheNgListsOrReportsNoComments() throws Exception {
		NgWordRegistry.getInstance(activity).addData("bad");
		TestSupport.longPress(list, row("a"));
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_convert));
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) shadowOf(name).getView()).setText("a2");
		click(AlertDialog.BUTTON_POSITIVE);
		final File out = new File(dir, "a2.xml");
		// Conversion finishes asynchronously, so the test waits for the completion toast before
		// reading the file.
		waitFor(() -> activity.getString(R.string.message_comment_convert_complete).equals(ShadowToast.getTextOfLatestToast()));
		String written = new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(written, written.contains(">hello</chat>") && !written.contains("bad word"));

		write(new File(dir, "empty.xml"), "<packet></packet>");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		TestSupport.longPress(list, row("empty"));
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_convert));
		// A packet with no chats ends in an error dialog reporting that no comment data was found.
		click(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> activity.getString(R.string.message_not_found_comment_data).equals(
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
	}
}
