package com.dalnonix.commentconverter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What the host does between runs of the app: a fresh process has no singletons yet, and work on
 * other threads reaches the main looper only when the run lets it.
 */
public class TestSupport {
	public static void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { NgWordRegistry.class, NgIdRegistry.class,
				NgCommandRegistry.class, PlayerServiceContext.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out");
	}

	public static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	/** Presses a button of the dialog on top and lets its click run. */
	public static void click(int which) {
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds PlayerService and registers its binder, the part of binding that the system does.
	 */
	public static PlayerService bindPlayer() {
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PlayerService.class), service.onBind(null));
		return service;
	}

	/** A view of the player's overlay windows, as the window manager holds them. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T playerView(PlayerService service, int id) {
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			View view = root.findViewById(id);
			if (view != null) {
				return (T) view;
			}
		}
		return null;
	}

	/** Opens the context menu of a list row as a long press would. */
	public static void longPress(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(row);
	}

}
