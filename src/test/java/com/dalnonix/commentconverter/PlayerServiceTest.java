/*
 * Plays comment files through PlayerService and checks its windows as time passes. The checks
 * cover the start countdown, seek bar and time labels, the pause, seek and comment switch buttons,
 * hiding and showing the controller, NG filtering and the AA font. play writes the file, binds the
 * service through TestSupport and starts it with the file's URI via PlayerServiceContext. playing
 * then waits until the pause button is enabled, which the countdown test shows is not yet so
 * during the countdown. advance is how every test lets playback move, and it also draws the
 * comment view at each step.
 */
package com.dalnonix.commentconverter;

import static com.dalnonix.commentconverter.TestSupport.waitFor;
import static com.dalnonix.commentconverter.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerServiceTest {
	private Application app;
	private PlayerService service;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	/** Plays the file the way the viewer and the list do, through PlayerServiceContext. */
	private void play(String body) throws Exception {
		File file = write(new File(app.getCacheDir(), "play.xml"), body);
		// Binding comes first so service is set before the start intent is sent and the views are
		// looked up from it.
		service = TestSupport.bindPlayer();
		Intent intent = new Intent(app, PlayerService.class).setData(Uri.parse("file://" + file.getAbsolutePath()));
		PlayerServiceContext.getInstance(app).startService(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playing() throws Exception {
		final ImageButton pause = view(R.id.button_pause);
		waitFor(() -> pause.isEnabled());
	}

	private <T extends View> T view(int id) {
		return TestSupport.playerView(service, id);
	}

	/**
	 * Lets time pass: the player keeps time by the wall clock, its handler by the looper's clock,
	 * so the looper's clock follows the wall clock; and the screen draws the comment window as it
	 * refreshes.
	 */
	private void advance(long ms) throws InterruptedException {
		long start = System.currentTimeMillis();
		long looperStart = SystemClock.uptimeMillis();
		long elapsed = 0;
		while (elapsed < ms) {
			Thread.sleep(10);
			elapsed = System.currentTimeMillis() - start;
			// This is how far the looper's clock lags the wall clock. After 50 ms of wall time
			// with the looper 30 ms past its start, it idles 20 ms; a looper already ahead idles
			// 0, never a negative span.
			long behind = looperStart + elapsed - SystemClock.uptimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
			drawn();
		}
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private RecordingCanvas drawn() {
		RecordingCanvas canvas = new RecordingCanvas();
		view(R.id.message_view).draw(canvas);
		return canvas;
	}

	private int icon(int id) {
		// Gives the resource id of the button's drawable, which tells the play icon from the pause
		// icon.
		return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loadsCountsDownThenPlays() throws Exception {
		// A start timer of 2 makes the text view count 2, then 1, then clear once playback begins.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_start_timer", "2").commit();
		StringBuilder body = new StringBuilder("<packet>");
		for (int i = 0; i < 4000; i++) {
			body.append("<chat vpos=\"").append(i).append("\">c</chat>");
		}
		play(body.append("<chat vpos=\"6100\">last</chat></packet>").toString());
		assertEquals(app.getString(R.string.message_preparing_comment), text(R.id.player_textview));
		waitFor(() -> "2".equals(text(R.id.player_textview)));
		assertFalse(view(R.id.button_pause).isEnabled());
		advance(1000);
		assertEquals("1", text(R.id.player_textview));
		advance(1000);
		assertEquals("", text(R.id.player_textview));
		assertTrue(view(R.id.seek_bar).isEnabled());
		// The last comment at vpos 6100 sets the length: 6100 times 10 ms is 61000, shown as
		// 01:01.
		assertEquals(61000, ((SeekBar) view(R.id.seek_bar)).getMax());
		assertEquals("01:01", text(R.id.label_play_time));
		assertEquals(android.R.drawable.ic_media_pause, icon(R.id.button_pause));
		advance(2500);
		// 2.5 seconds of play shows as 00:02, since the label counts whole seconds.
		assertEquals("00:02", text(R.id.label_playing_time));
	}

	@Test
	public void aFileWithoutCommentsStopsThePlayer() throws Exception {
		play("<packet></packet>");
		waitFor(() -> app.getString(R.string.message_not_found_comment_data).equals(ShadowToast.getTextOfLatestToast()));
		// With no comments the service shows the not-found toast and stops itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theControllerPausesSeeksAndTurnsCommentsOff() throws Exception {
		play("<packet><chat vpos=\"100\">hello</chat><chat vpos=\"6100\">last</chat></packet>");
		playing();
		advance(3500);
		assertNotNull(drawn().find("hello"));
		((ToggleButton) view(R.id.button_comment_onoff)).setChecked(false);
		// With the comment switch off the view draws no text; switching it back on brings hello
		// back.
		assertTrue(drawn().texts.isEmpty());
		((ToggleButton) view(R.id.button_comment_onoff)).setChecked(true);
		assertNotNull(drawn().find("hello"));

		view(R.id.button_pause).performClick();
		assertEquals(android.R.drawable.ic_media_play, icon(R.id.button_pause));
		advance(1000);
		// While paused, a further second leaves the time at the 3 seconds already played.
		assertEquals("00:03", text(R.id.label_playing_time));
		// The seek interval is 1 s; rewinding goes back a second more.
		view(R.id.button_ff).performClick();
		advance(400);
		assertEquals("00:04", text(R.id.label_playing_time));
		view(R.id.button_rew).performClick();
		advance(400);
		assertEquals("00:02", text(R.id.label_playing_time));
		view(R.id.button_from_begin).performClick();
		advance(400);
		// From the start returns to 00:00, and the second pause click resumes play.
		assertEquals("00:00", text(R.id.label_playing_time));
		view(R.id.button_pause).performClick();
		assertEquals(android.R.drawable.ic_media_pause, icon(R.id.button_pause));

		SeekBar seekBar = view(R.id.seek_bar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(30000);
		// While the thumb is dragged the text view shows the target time; it is cleared once play
		// resumes after the drag ends.
		assertEquals("00:30", text(R.id.player_textview));
		listener.onStopTrackingTouch(seekBar);
		view(R.id.button_pause).performClick();
		advance(1000);
		assertEquals("", text(R.id.player_textview));
		assertEquals("00:30", text(R.id.label_playing_time));
	}

	@Test
	public void theControllerHidesShowsAndCloses() throws Exception {
		play("<packet><chat vpos=\"100\">hello</chat></packet>");
		playing();
		View controller = view(R.id.button_pause).getRootView();
		view(R.id.button_minimize).performClick();
		assertEquals(View.INVISIBLE, controller.getVisibility());

		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		View tab = null;
		// The tab is the window root that is a TextView labelled with the comment on/off string,
		// and each touch down on it toggles the controller.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (root instanceof TextView && app.getString(R.string.button_comment_onoff).equals(((TextView) root).getText().toString())) {
				tab = root;
			}
		}
		long now = SystemClock.uptimeMillis();
		tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.VISIBLE, controller.getVisibility());
		tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.INVISIBLE, controller.getVisibility());

		// The notification's broadcast shows it; it hides itself after six seconds.
		app.sendBroadcast(new Intent("com.dalnonix.commentconverter.PLAYER_NOTIFICATION_ACTION"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, controller.getVisibility());
		// Five seconds after the broadcast the controller still shows, and by 6.5 seconds it is
		// hidden, which brackets the six-second auto-hide.
		advance(5000);
		assertEquals(View.VISIBLE, controller.getVisibility());
		advance(1500);
		assertEquals(View.INVISIBLE, controller.getVisibility());

		view(R.id.button_close).performClick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// onDestroy is called directly so the test can check that it removes every window the
		// service added.
		service.onDestroy();
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
	}

	@Test
	public void withoutAutoHideTheControllerStays() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("controller_auto_hide", false).commit();
		play("<packet><chat vpos=\"100\">hello</chat></packet>");
		playing();
		// Seven seconds is past the six-second auto-hide, yet the controller stays visible with
		// the preference off.
		advance(7000);
		assertEquals(View.VISIBLE, view(R.id.button_pause).getRootView().getVisibility());
	}

	@Test
	public void ngCommentsAreNotDrawnAndTheAaFontIsUsed() throws Exception {
		// The main screen extracts the font.
		Robolectric.buildActivity(MainActivity.class).setup();
		final File ttf = new File(app.getFilesDir(), "mspgothic.ttf");
		// The player is only started once the font file has grown past 300000 bytes.
		waitFor(() -> ttf.length() > 300000);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("aa_optimisation", true).commit();
		NgWordRegistry.getInstance(app).addData("spam");
		play("<packet><chat vpos=\"100\">spam here</chat><chat vpos=\"100\">hello</chat></packet>");
		playing();
		advance(1500);
		RecordingCanvas canvas = drawn();
		// The comment holding the NG word spam is not drawn while hello is, and hello's typeface
		// is the one measured below.
		assertNull(canvas.find("spam here"));
		Paint paint = new Paint();
		paint.setTypeface(canvas.find("hello").typeface);
		// The font is monospaced.
		assertEquals(paint.measureText("iiii"), paint.measureText("WWWW"), 0.01f);
	}
}
