/*
 * Drives the settings screen under Robolectric by opening it the way a user would, from a row of
 * the main screen. The tests read preference summaries and feed values through each preference's
 * own change listener. They also check that a saved setting changes how the comment viewer marks
 * comments, and that the preference tree links to the three Ng setting screens.
 */
package com.dalnonix.commentconverter;

import static com.dalnonix.commentconverter.TestSupport.waitFor;
import static com.dalnonix.commentconverter.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.dalnonix.commentconverter.util.CommentViewArrayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {
	private Application app;
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		// Clears the held instances of the registries and the player context, so each test builds
		// its own state instead of reusing one left by an earlier test.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Position 2 is the main list's third row, and clicking it only records an intent; the
		// next line takes that intent so the settings activity starts with what a real launch
		// would pass.
		shadowOf((ListView) main.findViewById(R.id.list_view_main)).performItemClick(2);
		controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		settings = controller.get();
	}

	private String summary(String key) {
		// String.valueOf turns a null summary into the text "null" instead of throwing, so a
		// missing summary fails as an ordinary assertion mismatch.
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	/** What the preference's own editor does on OK. */
	private boolean enter(String key, String value) {
		EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
		// The listener alone decides whether the value is taken. The text is stored only when it
		// accepts, so a refused value leaves the saved setting and its summary as they were.
		boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
		if (accepted) {
			preference.setText(value);
		}
		return accepted;
	}

	@Test
	public void summariesShowTheValuesAndEmptyNumbersAreRefused() throws Exception {
		assertEquals("5000", summary("comment_count"));
		assertEquals("24 px", summary("comment_font_size_medium"));
		assertEquals("5 or more", summary("share_ng_id"));
		assertEquals("Off", summary("share_ng_level"));
		assertEquals("Middle", summary("player_position"));
		assertEquals("0 seconds", summary("player_start_timer"));
		// Compared with the resource text rather than a literal, so the check does not depend on
		// the wording of the string resources.
		assertEquals(settings.getString(R.string.radio_button_optimisation_disabled), summary("aa_optimisation"));

		for (String key : new String[] { "comment_font_size_medium", "comment_font_size_big", "comment_font_size_small" }) {
			// Font sizes refuse zero as well as an empty value.
			assertFalse(enter(key, ""));
			assertFalse(enter(key, "0"));
		}
		// For these three keys only the empty value is checked; other values are not exercised
		// here.
		for (String key : new String[] { "share_ng_id", "share_ng_word", "ng_word_length" }) {
			assertFalse(enter(key, ""));
		}
		assertTrue(enter("comment_font_size_big", "40"));
		// Once accepted and stored, the summary shows the new value with its unit, so "40" reads
		// as "40 px".
		assertEquals("40 px", summary("comment_font_size_big"));
		assertTrue(enter("lawn_mowers_string", ""));
		// An empty value is accepted for this key, and its summary then shows the resource text
		// instead of staying blank.
		assertEquals(settings.getString(R.string.pref_lawn_mowers_delete), summary("lawn_mowers_string"));

		// Writes the setting straight to shared preferences, bypassing the screen; commit finishes
		// the write before the activity is paused and resumed, so the changed summary shows that
		// summaries are refreshed on resume.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("aa_optimisation", true).commit();
		controller.pause().resume();
		assertEquals(settings.getString(R.string.radio_button_optimisation_enabled), summary("aa_optimisation"));
	}

	@Test
	public void aChangedSettingChangesWhatTheViewerReads() throws Exception {
		// The accepted value is stored by setText in the default preferences, where the viewer
		// built below reads it.
		assertTrue(enter("ng_word_length", "5"));
		// Two comments of 5 and 4 characters, one on each side of the length just set.
		File file = write(new File(app.getCacheDir(), "len.xml"),
				"<packet><chat vpos=\"1\">short</chat><chat vpos=\"2\">four</chat></packet>");
		Intent intent = new Intent(app, CommentViewActivity.class).setData(Uri.parse("file://" + file.getAbsolutePath()));
		final ListView list = Robolectric.buildActivity(CommentViewActivity.class, intent).setup().get()
				.findViewById(R.id.list_view_comment);
		// The list gets its adapter only after the file has been loaded; waitFor idles the main
		// looper between checks for up to ten seconds.
		waitFor(() -> list.getAdapter() != null);
		// With the length at 5, the 5-character "short" gets type 3 and the 4-character "four"
		// gets 0, which shows the viewer applies the saved setting.
		assertEquals(3, ((CommentViewArrayItem) list.getAdapter().getItem(0)).getNgType());
		assertEquals(0, ((CommentViewArrayItem) list.getAdapter().getItem(1)).getNgType());
	}

	@Test
	public void entriesOpenTheThreeNgScreens() {
		List<String> targets = new ArrayList<String>();
		collectIntents(settings.getPreferenceScreen(), targets);
		// The collected list is the failure message, so a failing run shows which screens were
		// found.
		assertTrue(targets.toString(), targets.contains(NgWordSettingActivity.class.getName())
				&& targets.contains(NgIdSettingActivity.class.getName())
				&& targets.contains(NgCommandSettingActivity.class.getName()));
	}

	/**
	 * Walks the preference tree depth first, adding a group's own target before those of its
	 * children. Any intent found must name its component, since its class name is read directly.
	 */
	private static void collectIntents(Preference preference, List<String> targets) {
		if (preference.getIntent() != null) {
			targets.add(preference.getIntent().getComponent().getClassName());
		}
		// PreferenceScreen and categories are both PreferenceGroups, so nested categories are
		// searched too.
		if (preference instanceof android.preference.PreferenceGroup) {
			android.preference.PreferenceGroup group = (android.preference.PreferenceGroup) preference;
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				collectIntents(group.getPreference(i), targets);
			}
		}
	}
}
