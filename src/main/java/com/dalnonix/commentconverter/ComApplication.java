package com.dalnonix.commentconverter;

import android.app.Application;

/**
 * The application. It holds the comment font sizes and speed that PlayerService sets from the
 * preferences and MessageChat reads while drawing.
 */
public class ComApplication extends Application {
	private static int sFontSizeBig = 32;
	private static int sFontSizeMedium = 24;
	private static int sFontSizeSmall = 16;
	/** How long a naka comment takes to cross the screen, in vpos (1/100 s). */
	private static int sCommentSpeed = 400;

	public static int getFontSizeBig() {
		return sFontSizeBig;
	}

	public static void setFontSizeBig(int size) {
		sFontSizeBig = size;
	}

	public static int getFontSizeMedium() {
		return sFontSizeMedium;
	}

	public static void setFontSizeMedium(int size) {
		sFontSizeMedium = size;
	}

	public static int getFontSizeSmall() {
		return sFontSizeSmall;
	}

	public static void setFontSizeSmall(int size) {
		sFontSizeSmall = size;
	}

	public static int getCommentSpeed() {
		return sCommentSpeed;
	}

	public static void setCommentSpeed(int speed) {
		sCommentSpeed = speed;
	}
}
