/*
 * Robolectric tests of the start screen: its three-entry list, the version dialog that appears
 * only on first start, the font file extracted from an asset zip, and a long press opening its
 * entry once. Work that finishes later is awaited by polling the font file's size or by idling the
 * main looper.
 */
package com.dalnonix.commentconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsThreeEntriesShowsVersionOnceAndExtractsFont() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		ListView list = activity.findViewById(R.id.list_view_main);
		assertEquals(3, list.getAdapter().getCount());
		String[] texts = { activity.getString(R.string.comment_file),
				activity.getString(R.string.convert_sub_file), activity.getString(R.string.setting) };
		for (int i = 0; i < 3; i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.icon_view_text)).getText().toString());
		}

		// The version dialog shows on the first start only; the menu shows it again.
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first != null && first.isShowing());
		first.dismiss();
		// A second activity shows no new dialog, so the latest dialog is still the first one.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertSame(first, ShadowDialog.getLatestDialog());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_version_info));
		assertNotSame(first, ShadowDialog.getLatestDialog());

		// The font is the zip's first entry, written as mspgothic.ttf.
		File ttf = new File(activity.getFilesDir(), "mspgothic.ttf");
		long expected;
		try (InputStream is = activity.getAssets().open("msgothic.zip");
				ZipInputStream zis = new ZipInputStream(is)) {
			zis.getNextEntry();
			// The expected size is the uncompressed length of the zip's first entry.
			expected = zis.readAllBytes().length;
		}
		// The file may still be being written, so its size is polled up to 100 times at 50 ms,
		// about 5 seconds in all.
		for (int i = 0; i < 100 && ttf.length() != expected; i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, ttf.length());
	}

	@Test
	public void aLongPressOpensItsEntryOnce() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.list_view_main);
		ShadowLooper.idleMainLooper();
		// Row 2 is the setting entry, laid out once the main looper has been idled.
		View row = list.getChildAt(2);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Two seconds of looper time pass the long-press timeout before the finger lifts.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Exactly one activity is started, so the long press and the release do not both open the
		// entry.
		assertNotNull(Shadows.shadowOf(activity).getNextStartedActivity());
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
	}
}
