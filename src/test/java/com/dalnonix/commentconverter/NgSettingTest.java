/*
 * Drives the three NG setting screens, for words, ids and commands, through one shared flow. The
 * add button opens a dialog whose positive button stores the entry; row clicks open an edit dialog
 * whose positive button replaces and neutral button deletes. The all-delete button asks for
 * confirmation, and the menu exports or imports a JSON conf file through a file picker. Screen
 * gathers what differs between the screens, so every test runs the same steps over all three. open
 * must come first, since it sets the activity and list fields the other helpers read.
 */
package com.dalnonix.commentconverter;

import static com.dalnonix.commentconverter.TestSupport.click;
import static com.dalnonix.commentconverter.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NgSettingTest {
	private Application app;
	private File dir;

	/** One of the three screens: its activity, its dialog's field, its file and its list. */
	private abstract class Screen {
		final Class<? extends Activity> activity;
		final int field;
		final String conf;

		Screen(Class<? extends Activity> activity, int field, String conf) {
			this.activity = activity;
			this.field = field;
			this.conf = conf;
		}

		/**
		 * Returns the live list of the screen's registry, looked up on each call, so after
		 * TestSupport.resetSingletons it reads whatever instance getInstance gives next.
		 */
		abstract List<String> registry();
	}

	private final Screen words = new Screen(NgWordSettingActivity.class, R.id.text_ng_word, "NGWORD.conf") {
		List<String> registry() {
			return NgWordRegistry.getInstance(app).getList();
		}
	};
	private final Screen ids = new Screen(NgIdSettingActivity.class, R.id.text_ng_id, "NGID.conf") {
		List<String> registry() {
			return NgIdRegistry.getInstance(app).getList();
		}
	};
	private final Screen commands = new Screen(NgCommandSettingActivity.class, R.id.text_ng_command, "NGCOMMAND.conf") {
		List<String> registry() {
			return NgCommandRegistry.getInstance(app).getList();
		}
	};

	private Activity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		dir = new File(app.getCacheDir(), "ng");
		dir.mkdirs();
		// Exports are written to this folder, and the import picker starts its listing here.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("filer_default_path", dir.getAbsolutePath()).commit();
	}

	private void open(Screen screen) {
		activity = Robolectric.buildActivity(screen.activity).setup().get();
		list = activity.findViewById(R.id.listViewNg);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((String) list.getAdapter().getItem(i));
		}
		return rows;
	}

	private void enter(Screen screen, String text, int button) {
		// The dialog only exists after the main looper runs, so idle comes before the latest
		// dialog's field is read.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) ShadowDialog.getLatestDialog().findViewById(screen.field)).setText(text);
		click(button);
	}

	private void add(Screen screen, String text) {
		activity.findViewById(R.id.button_ng_add).performClick();
		enter(screen, text, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void eachScreenAddsEditsAndDeletesAndKeepsItsList() throws Exception {
		for (Screen screen : new Screen[] { words, ids, commands }) {
			open(screen);
			add(screen, "Foo");
			// Commands are stored lower-cased; words and ids keep their case.
			String foo = (screen == commands) ? "foo" : "Foo";
			assertEquals(Arrays.asList(foo), rows());
			// Blank input and an entry already present are turned away with a toast rather than
			// stored.
			add(screen, "  ");
			assertEquals(activity.getString(R.string.message_no_input_data), ShadowToast.getTextOfLatestToast());
			add(screen, foo);
			assertEquals(activity.getString(R.string.message_duplicate_data), ShadowToast.getTextOfLatestToast());
			add(screen, "Baz");

			// Clicking row 0 and pressing OK replaces Foo with Bar in place, and the neutral
			// button on row 1 deletes Baz.
			shadowOf(list).performItemClick(0);
			enter(screen, "Bar", AlertDialog.BUTTON_POSITIVE);
			String bar = (screen == commands) ? "bar" : "Bar";
			String baz = (screen == commands) ? "baz" : "Baz";
			assertEquals(Arrays.asList(bar, baz), rows());
			shadowOf(list).performItemClick(1);
			enter(screen, baz, AlertDialog.BUTTON_NEUTRAL);
			assertEquals(Arrays.asList(bar), rows());

			// A new process reads the saved list.
			TestSupport.resetSingletons();
			open(screen);
			assertEquals(Arrays.asList(bar), rows());
			assertEquals(Arrays.asList(bar), screen.registry());

			// After confirming all-delete and resetting the singletons the registry is still
			// empty, so the clearing was saved as well.
			activity.findViewById(R.id.button_ng_all_delete).performClick();
			click(AlertDialog.BUTTON_POSITIVE);
			assertTrue(rows().isEmpty());
			TestSupport.resetSingletons();
			assertTrue(screen.registry().isEmpty());
		}
	}

	@Test
	public void aFullListTakesNoMore() throws Exception {
		for (Screen screen : new Screen[] { words, ids, commands }) {
			for (int i = 0; i < 100; i++) {
				screen.registry().add("e" + i);
			}
			open(screen);
			// Clearing earlier toasts ensures the full-list toast checked next comes from this add
			// click, shown instead of a dialog once 100 entries exist.
			ShadowToast.reset();
			activity.findViewById(R.id.button_ng_add).performClick();
			assertEquals(activity.getString(R.string.message_max_data), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void exportsAndImportsTheConfFile() throws Exception {
		for (Screen screen : new Screen[] { words, ids, commands }) {
			screen.registry().addAll(Arrays.asList("a", "b"));
			open(screen);
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export));
			click(AlertDialog.BUTTON_POSITIVE);
			String exported = new String(Files.readAllBytes(new File(dir, screen.conf).toPath()), "UTF-8");
			// The export writes the entries in order as an array under the key registory.
			assertEquals("{\"registory\":[\"a\",\"b\"]}", exported);

			write(new File(dir, "in/" + screen.conf), "{\"registory\":[\"b\",\"c\"]}");
			write(new File(dir, "in/other.conf"), "{\"registory\":[\"x\"]}");
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import));
			AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
			// The picker lists the parent entry, folders and only files named like this screen's
			// conf, so other.conf and the other screens' exports left in the folder are not shown.
			assertEquals(Arrays.asList("../", "in", screen.conf), texts(files));
			shadowOf(files).clickOnItem(1);
			AlertDialog in = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(Arrays.asList("../", screen.conf), texts(in));
			shadowOf(in).clickOnItem(1);
			// Importing b and c into a and b skips the duplicate b and appends c.
			assertEquals(Arrays.asList("a", "b", "c"), rows());
			assertEquals(activity.getString(R.string.message_import_complete), ShadowToast.getTextOfLatestToast());

			// Importing stops at 100 entries.
			for (int i = 0; i < 96; i++) {
				screen.registry().add("e" + i);
			}
			// Three entries plus 96 makes 99, so of x1, x2 and x3 only x1 fits, as the hundredth
			// entry.
			write(new File(dir, "in/" + screen.conf), "{\"registory\":[\"x1\",\"x2\",\"x3\"]}");
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import));
			// The first click enters the in folder and the second picks the conf file.
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
			assertEquals(100, screen.registry().size());
			assertEquals("x1", screen.registry().get(99));
		}
	}

	/**
	 * Reads the label of each FilerArrayItem listed in a picker dialog.
	 */
	private static List<String> texts(AlertDialog dialog) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			texts.add(((FilerArrayItem) dialog.getListView().getAdapter().getItem(i)).getText());
		}
		return texts;
	}
}
