/*
 * Robolectric tests that open the comment viewer on XML files written to a cache folder, then
 * check the list it builds, the NG marking, search, jumping, the context menu, conversion and
 * playing. Each test writes a file and starts the activity through open or openAndWait. Loading
 * and dialogs arrive asynchronously, so the helpers wait for the list adapter or idle the main
 * looper before asserting. Dialog buttons are pressed through TestSupport.click. The activity, its
 * list and the folder are fields that the helpers share, and every test sets them again.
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
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnonix.commentconverter.util.CommentViewArrayItem;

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
public class CommentViewActivityTest {
	private Application app;
	/**
	 * Per-test input folder under the app cache; conversions write their output files beside the
	 * source here, as c2.xml and r2.xml show.
	 */
	private File dir;
	private CommentViewActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Reset first: several tests add entries to registries reached through getInstance, and
		// the expected NG types assume nothing is left over from another test.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		dir = new File(app.getCacheDir(), "view");
	}

	private void open(String name, String body) throws Exception {
		File file = write(new File(dir, name), body);
		Intent intent = new Intent(app, CommentViewActivity.class);
		// URLEncoder turns the space in "a b.xml" into '+', so the first test also checks that the
		// viewer's title shows the name with its space.
		intent.setData(Uri.parse("file://" + dir.getAbsolutePath() + "/" + java.net.URLEncoder.encode(file.getName(), "UTF-8")));
		// setup() runs the activity through create, start and resume; the comments then load
		// behind a wait dialog, which cancellingTheFirstLoadClosesTheViewer cancels straight after
		// open.
		activity = Robolectric.buildActivity(CommentViewActivity.class, intent).setup().get();
		list = activity.findViewById(R.id.list_view_comment);
	}

	private void openAndWait(String name, String body) throws Exception {
		open(name, body);
		// The tests treat a non-null adapter as the end of loading, so every row is present before
		// any assertion.
		waitFor(() -> list.getAdapter() != null);
	}

	/**
	 * Each adapter row is a CommentViewArrayItem carrying text, time, position, colour, size, user
	 * id and NG type.
	 */
	private CommentViewArrayItem item(int i) {
		return (CommentViewArrayItem) list.getAdapter().getItem(i);
	}

	/**
	 * Collects every row's text in adapter order, so order, filtering and counts can be compared
	 * as one array.
	 */
	private String[] texts() {
		String[] texts = new String[list.getAdapter().getCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = item(i).getText();
		}
		return texts;
	}

	private Dialog dialog() {
		// Menu and context handlers post their dialogs, so the looper is idled first or the latest
		// dialog would be an older one.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsCommentsInVposOrderWithTheirLook() throws Exception {
		// vpos is in hundredths of a second: 100 is 1 s, shown as 00:01, and 12345 is 123 s, shown
		// as 02:03; rows are sorted by vpos, not by their order in the file.
		openAndWait("a b.xml", "<packet><chat vpos=\"12345\" user_id=\"u1\" mail=\"shita big red\">late</chat>"
				+ "<chat vpos=\"100\" user_id=\"u2\" mail=\"ue small #00ff00\">early</chat>"
				+ "<chat vpos=\"200\" user_id=\"u3\" mail=\"black\">dark</chat></packet>");
		assertEquals("a b.xml", activity.getTitle().toString());
		assertArrayEquals(new String[] { "early", "dark", "late" }, texts());
		CommentViewArrayItem early = item(0), late = item(2);
		assertEquals("00:01", early.getTime());
		assertEquals("02:03", late.getTime());
		// Mail commands set the look: ue gives position 1 and shita 2, small gives size 12 and big
		// 26, and a colour name or a #rrggbb code gives an opaque ARGB value.
		assertEquals(1, early.getPos());
		assertEquals(2, late.getPos());
		assertEquals("u2", early.getUserId());
		assertEquals(0xff00ff00, early.getColor());
		assertEquals(0xffff0000, late.getColor());
		// Black is shown white on the dark list.
		assertEquals(0xffffffff, item(1).getColor());
		assertEquals(12, early.getSize());
		assertEquals(26, late.getSize());
		// The subtitle counts shown comments and NG ones inside full-width brackets, and the same
		// text also appears as a toast after loading.
		String subtitle = activity.getString(R.string.comment) + ":3［NG:0］";
		assertEquals(subtitle, activity.getActionBar().getSubtitle().toString());
		assertEquals(subtitle, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFileWithoutCommentsClosesAfterTheError() throws Exception {
		open("empty.xml", "<packet></packet>");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog error = (AlertDialog) dialog();
		assertEquals(activity.getString(R.string.message_not_found_comment_data), shadowOf(error).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void marksNgCommentsWithTheFirstReasonThatApplies() throws Exception {
		// With ng_word_length 10, the 17-character single line is expected to be marked while the
		// two-line text, 14 characters in all, is not; under share_ng_level 3 a score of -1000 is
		// marked and -999 is not.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ng_word_length", "10")
				.putString("share_ng_level", "3").commit();
		NgIdRegistry.getInstance(app).addData("badId");
		NgWordRegistry.getInstance(app).addData("spam");
		NgCommandRegistry.getInstance(app).addData("pink");
		openAndWait("ng.xml", "<packet>"
				+ "<chat vpos=\"1\" user_id=\"badId\">spam by an NG id</chat>"
				+ "<chat vpos=\"2\" user_id=\"u\" mail=\"PINK\">spam</chat>"
				+ "<chat vpos=\"3\" user_id=\"u\" mail=\"PINK\">pink</chat>"
				+ "<chat vpos=\"4\" user_id=\"u\">far too long line</chat>"
				+ "<chat vpos=\"5\" user_id=\"u\">long\nascii art</chat>"
				+ "<chat vpos=\"6\" user_id=\"u\" score=\"-1000\">disliked</chat>"
				+ "<chat vpos=\"7\" user_id=\"u\" score=\"-999\">fine</chat></packet>");
		int[] types = new int[7];
		for (int i = 0; i < 7; i++) {
			types[i] = item(i).getNgType();
		}
		// One type per comment: the NG id wins over the word in the first; "spam" sent with PINK
		// gives the word type 1 ahead of the command; "pink" alone matches the command
		// case-insensitively, giving 6; the long line gives 3 and score -1000 gives 7.
		assertArrayEquals(new int[] { 2, 1, 6, 3, 0, 7, 0 }, types);
		// An NG row shows a placeholder naming its reason instead of its own text.
		assertEquals(activity.getString(R.string.ng_comment) + "（" + activity.getString(R.string.pref_title_ng_id) + "）", item(0).getText());
		// Two of the seven comments stay visible, so the subtitle reads 2 shown and 5 NG.
		assertEquals(activity.getString(R.string.comment) + ":2［NG:5］", activity.getActionBar().getSubtitle().toString());
	}

	@Test
	public void marksSharedNgFromTheScores() throws Exception {
		// The c form: user 7 averages 6 (NG id at 5), a single score of 5 is an NG comment.
		openAndWait("share.xml", "<packet><base d=\"1000\"/>"
				+ "<c p=\"1,0,1,7,6,'0'\">first</c><c p=\"2,0,2,7,6,'0'\">second</c>"
				+ "<c p=\"3,0,3,8,5,'0'\">scored</c><c p=\"4,0,4,8,-3,'0'\">kept</c></packet>");
		assertArrayEquals(new int[] { 4, 4, 5, 0 }, new int[] { item(0).getNgType(), item(1).getNgType(), item(2).getNgType(), item(3).getNgType() });
	}

	@Test
	public void searchesByWordAndIdAndBackClearsTheSearch() throws Exception {
		openAndWait("s.xml", "<packet><chat vpos=\"1\" user_id=\"u1\">hello</chat>"
				+ "<chat vpos=\"2\" user_id=\"u2\">hello again</chat><chat vpos=\"3\" user_id=\"u2\">bye</chat></packet>");
		// The word search narrows the list in place to the comments containing "hello".
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search_comment_word));
		((EditText) dialog().findViewById(R.id.text_ng_word)).setText("hello");
		click(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new String[] { "hello", "hello again" }, texts());

		// Row 1 of the filtered list is "hello again" by u2; searches stack, so the id search
		// keeps u2's comments among the word matches and "bye" stays hidden.
		TestSupport.longPress(list, 1);
		activity.onContextItemSelected(new RoboMenuItem(R.id.menu_search_comment_id));
		assertEquals("u2", ((EditText) dialog().findViewById(R.id.text_ng_id)).getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new String[] { "hello again" }, texts());

		// Back while a search is active is consumed and clears it, bringing back all three
		// comments without closing the viewer.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(3, texts().length);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void jumpsToTheNumberClampedToTheList() throws Exception {
		StringBuilder body = new StringBuilder("<packet>");
		for (int i = 1; i <= 60; i++) {
			body.append("<chat vpos=\"").append(i).append("\" user_id=\"u\">c").append(i).append("</chat>");
		}
		openAndWait("many.xml", body.append("</packet>").toString());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_comment_jump));
		Dialog jump = dialog();
		EditText no = jump.findViewById(R.id.text_comment_no);
		// The dialog starts at 1; minus at 1 and plus at 60 leave the number alone, and plus on an
		// empty field gives 1.
		assertEquals("1", no.getText().toString());
		jump.findViewById(R.id.button_minus).performClick();
		assertEquals("1", no.getText().toString());
		no.setText("60");
		jump.findViewById(R.id.button_plus).performClick();
		assertEquals("60", no.getText().toString());
		no.setText("");
		jump.findViewById(R.id.button_plus).performClick();
		assertEquals("1", no.getText().toString());
		// 500 is past the end, so the jump goes to comment 60, index 59, which the list then shows
		// as its last visible row.
		no.setText("500");
		click(AlertDialog.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(59, list.getLastVisiblePosition());
		// An empty number jumps nowhere.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_comment_jump));
		((EditText) dialog().findViewById(R.id.text_comment_no)).setText("");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(59, list.getLastVisiblePosition());
	}

	@Test
	public void contextMenuAddsAndReleasesNgEntries() throws Exception {
		openAndWait("n.xml", "<packet><chat vpos=\"1\" user_id=\"u1\">hello</chat><chat vpos=\"2\" user_id=\"u2\">world</chat></packet>");
		// A long press picks the row the context menu acts on; the NG-word dialog is prefilled
		// with that row's text, "hello".
		TestSupport.longPress(list, 0);
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_ng_word));
		assertEquals("hello", ((EditText) dialog().findViewById(R.id.text_ng_word)).getText().toString());
		// Confirming stores the word and re-marks the list at once, so row 0 becomes type 1
		// without reloading.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, item(0).getNgType());
		assertTrue(NgWordRegistry.getInstance(app).checkDuplicateData("hello"));

		TestSupport.longPress(list, 1);
		// Adding u2 as an NG id marks row 1 as type 2; the next selection reuses the same row.
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_ng_id));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, item(1).getNgType());
		// The same id again is a duplicate.
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_ng_id));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.message_duplicate_data), ShadowToast.getTextOfLatestToast());

		// Releasing the id clears row 1 back to 0 and removes u2 from the registry.
		TestSupport.longPress(list, 1);
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_ng_id_delete));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, item(1).getNgType());
		assertFalse(NgIdRegistry.getInstance(app).checkDuplicateData("u2"));

		// After the release the registry is empty, so these 100 ids fill it; the next add is
		// refused with the max-data toast straight from the menu selection, with no button
		// pressed.
		for (int i = 0; i < 100; i++) {
			NgIdRegistry.getInstance(app).addData("id" + i);
		}
		activity.onContextItemSelected(new RoboMenuItem(R.string.context_menu_ng_id));
		assertEquals(activity.getString(R.string.message_max_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void convertsThenReloadsAndCancellingKeepsTheViewerOpen() throws Exception {
		// Enough comments that a conversion is still running when it is cancelled.
		StringBuilder body = new StringBuilder("<packet>");
		for (int i = 0; i < 5000; i++) {
			body.append("<chat vpos=\"").append(i).append("\" user_id=\"u\">comment ").append(i).append("</chat>");
		}
		openAndWait("c.xml", body.append("</packet>").toString());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_convert));
		AlertDialog name = (AlertDialog) dialog();
		((EditText) shadowOf(name).getView()).setText("c2");
		click(AlertDialog.BUTTON_POSITIVE);
		// Both the output file and the completion toast must appear before the test goes on.
		waitFor(() -> new File(dir, "c2.xml").exists() && ShadowToast.showedToast(activity.getString(R.string.message_comment_convert_complete)));

		// The viewer reloads behind its wait dialog.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A second conversion is started and its progress dialog cancelled at once; unlike a
		// cancelled first load, this reports the cancel and leaves the viewer open.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_convert));
		click(AlertDialog.BUTTON_POSITIVE);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.message_comment_convert_cancel)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aReportedConversionKeepsItsFileWhenFinishedRightAway() throws Exception {
		// The converter is driven directly here, without the viewer activity.
		File source = write(new File(dir, "r.xml"), "<packet><chat vpos=\"1\" user_id=\"u\">hi</chat></packet>");
		MessageConverter converter = new MessageConverter(PreferenceManager.getDefaultSharedPreferences(app));
		converter.setPath(source.getAbsolutePath());
		converter.setFileName("r2.xml");
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		converter.setEventListener(new MessageConverter.EventListener() {
			public void onFinished(MessageConverter sender) {
				// The caller finishes the converter as soon as it hears of success.
				new Thread(sender::finish).start();
				// Spins until the other thread's finish has set mIsFinish, so finish has run while
				// the converter is still inside its success callback.
				while (!sender.mIsFinish) {
					Thread.yield();
				}
				done.countDown();
			}

			public void onOccurredError(MessageConverter sender, String message) {
			}

			public void onOccurredError_not_found(MessageConverter sender, String message) {
			}
		});
		converter.startConvert();
		assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
		// finish is called once more after the callback, and the output file must survive both
		// calls.
		converter.finish();
		assertTrue(new File(dir, "r2.xml").isFile());
	}

	@Test
	public void cancellingTheFirstLoadClosesTheViewer() throws Exception {
		open("c.xml", "<packet><chat vpos=\"1\" user_id=\"u1\">hello</chat></packet>");
		// The wait dialog is cancelled before loading ends; on the first load that closes the
		// viewer.
		dialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playStartsThePlayerWithThisFile() throws Exception {
		// vpos 6100 is 61 seconds, so the test waits until the player's time label reads 01:01.
		openAndWait("p.xml", "<packet><chat vpos=\"6100\" user_id=\"u1\">hello</chat></packet>");
		PlayerService player = TestSupport.bindPlayer();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_play));
		final android.widget.TextView playTime = TestSupport.playerView(player, R.id.label_play_time);
		waitFor(() -> "01:01".equals(playTime.getText().toString()));
	}
}
