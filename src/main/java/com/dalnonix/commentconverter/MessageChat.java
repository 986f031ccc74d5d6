package com.dalnonix.commentconverter;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * One comment. Its commands, words split by spaces, give its position (ue 1, shita 2, otherwise
 * naka 0), size (big 0, small 2, otherwise medium 1) and colour (-1, white, when none is given).
 * Time is vpos (1/100 s) on the 512x384 screen that MessageChatController maps onto the view: a
 * naka comment is due at its vpos and crosses from the right edge until it has left the left edge
 * in ComApplication's comment speed; ue and shita comments stand centred for 300.
 */
public class MessageChat {
	private static final int SCREEN_WIDTH = 512;
	private static final int SCREEN_HEIGHT = 384;
	private static final int FIXED_DURATION = 300;

	private static final String[] COLOR_NAMES = { "white", "red", "pink", "orange", "yellow",
			"green", "cyan", "blue", "purple", "black" };
	private static final int[] COLOR_VALUES = { 0xffffffff, 0xffff0000, 0xffff8080, 0xffffc000,
			0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffc000ff, 0xff000000 };

	private static final Comparator<MessageChat> VPOS_COMPARATOR = new Comparator<MessageChat>() {
		@Override
		public int compare(MessageChat lhs, MessageChat rhs) {
			return Integer.compare(lhs.mVpos, rhs.mVpos);
		}
	};

	private String mMail;
	private int mVpos;
	private String mUserId;
	private int mScore;
	private String mText;
	private int mNgType = 0;
	private int mPos = 0;
	private int mFontSizeType = 1;
	private int mColor = -1;
	private boolean mMySend = false;

	// Set when the comment comes on screen.
	private String[] mLines;
	private int mFontSize;
	private int mLineHeight;
	private float mWidth;
	private int mHeight;
	private int mY;
	private float mBaseline;

	public MessageChat(int groupId, String commands, int vpos, int no, long date, String userId, int score) {
		mMail = commands;
		mVpos = vpos;
		mUserId = userId;
		mScore = score;
		if (commands != null) {
			for (String command : commands.toLowerCase(Locale.US).split(" ")) {
				if ("ue".equals(command)) {
					mPos = 1;
				} else if ("shita".equals(command)) {
					mPos = 2;
				} else if ("big".equals(command)) {
					mFontSizeType = 0;
				} else if ("small".equals(command)) {
					mFontSizeType = 2;
				} else {
					mColor = parseColor(command, mColor);
				}
			}
		}
	}

	/**
	 * A colour name, "#rrggbb" or "#aarrggbb" gives an opaque colour; anything else keeps color.
	 */
	private static int parseColor(String command, int color) {
		if (command.startsWith("#") && (command.length() == 7 || command.length() == 9)) {
			try {
				return (int) Long.parseLong(command.substring(1), 16) | 0xff000000;
			} catch (NumberFormatException e) {
				return color;
			}
		}
		for (int i = 0; i < COLOR_NAMES.length; i++) {
			if (COLOR_NAMES[i].equals(command)) {
				return COLOR_VALUES[i];
			}
		}
		return color;
	}

	public static Comparator<MessageChat> getVposComparator() {
		return VPOS_COMPARATOR;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getMail() {
		return mMail;
	}

	public int getScore() {
		return mScore;
	}

	public int getNgType() {
		return mNgType;
	}

	public void setNgType(int ngType) {
		mNgType = ngType;
	}

	public int getVpos() {
		return mVpos;
	}

	public int getColor() {
		return mColor;
	}

	public int getFontSizeType() {
		return mFontSizeType;
	}

	public int getPos() {
		return mPos;
	}

	public void setMySendComment() {
		mMySend = true;
	}

	private int getDuration() {
		return (mPos == 0) ? ComApplication.getCommentSpeed() : FIXED_DURATION;
	}

	public boolean isDisplayedTiming(int vpos) {
		return vpos >= mVpos;
	}

	public boolean isRemovedTiming(int vpos) {
		return vpos > mVpos + getDuration();
	}

	/**
	 * Measures the text at its size, a line per newline.
	 */
	public void prepareAdd(MessageChatController controller, Paint paint, int vpos) {
		switch (mFontSizeType) {
		case 0:
			mFontSize = ComApplication.getFontSizeBig();
			break;
		case 2:
			mFontSize = ComApplication.getFontSizeSmall();
			break;
		default:
			mFontSize = ComApplication.getFontSizeMedium();
			break;
		}
		mLineHeight = mFontSize + (int) (mFontSize * 0.2);
		mLines = String.valueOf(mText).split("\n", -1);
		paint.setTextSize(mFontSize);
		mWidth = 0;
		for (String line : mLines) {
			mWidth = Math.max(mWidth, paint.measureText(line));
		}
		mHeight = mLineHeight * mLines.length;
	}

	private float getLeft(int vpos) {
		return SCREEN_WIDTH - (SCREEN_WIDTH + mWidth) * (vpos - mVpos) / getDuration();
	}

	private boolean overlapsY(int y, int height) {
		return y < mY + mHeight && mY < y + height;
	}

	/**
	 * Whether this naka comment, coming on at vpos, catches up with other while both are on screen.
	 * Its left edge minus the other's right edge changes linearly, so the ends of that time decide.
	 */
	private boolean meetsNaka(MessageChat other, int vpos) {
		int end = Math.min(mVpos + getDuration(), other.mVpos + other.getDuration());
		return getLeft(vpos) < other.getLeft(vpos) + other.mWidth
				|| getLeft(end) < other.getLeft(end) + other.mWidth;
	}

	private int fitOrRandom(int y, Random random) {
		if (y >= 0 && y + mHeight <= SCREEN_HEIGHT) {
			return y;
		}
		return random.nextInt(Math.max(1, SCREEN_HEIGHT - mHeight + 1));
	}

	/** The highest place where it meets no running naka comment. */
	public int computeNakaNextY(int vpos, List<MessageChat> runningNaka, Random random) {
		int y = 0;
		boolean moved = true;
		while (moved && y + mHeight <= SCREEN_HEIGHT) {
			moved = false;
			for (MessageChat other : runningNaka) {
				if (other.overlapsY(y, mHeight) && meetsNaka(other, vpos)) {
					y = other.mY + other.mHeight;
					moved = true;
				}
			}
		}
		return fitOrRandom(y, random);
	}

	/** From the top down, the first place free of the running ue comments. */
	public int computeUeNextY(List<MessageChat> runningUe, Random random) {
		int y = 0;
		boolean moved = true;
		while (moved && y + mHeight <= SCREEN_HEIGHT) {
			moved = false;
			for (MessageChat other : runningUe) {
				if (other.overlapsY(y, mHeight)) {
					y = other.mY + other.mHeight;
					moved = true;
				}
			}
		}
		return fitOrRandom(y, random);
	}

	/** From the bottom up, the first place free of the running shita comments. */
	public int computeShitaNextY(List<MessageChat> runningShita, Random random) {
		int y = SCREEN_HEIGHT - mHeight;
		boolean moved = true;
		while (moved && y >= 0) {
			moved = false;
			for (MessageChat other : runningShita) {
				if (other.overlapsY(y, mHeight)) {
					y = other.mY - mHeight;
					moved = true;
				}
			}
		}
		return fitOrRandom(y, random);
	}

	/**
	 * Places the comment; paint still has its size from prepareAdd and gives the first baseline.
	 */
	public void setY(int y, Paint paint) {
		mY = y;
		mBaseline = y + (mLineHeight - (paint.descent() - paint.ascent())) / 2 - paint.ascent();
	}

	public void addNakaOrder(List<MessageChat> chats) {
		addOrder(chats, 1);
	}

	public void addUeOrder(List<MessageChat> chats) {
		addOrder(chats, 1);
	}

	public void addShitaOrder(List<MessageChat> chats) {
		addOrder(chats, -1);
	}

	/** Inserts by place, top down for direction 1 and bottom up for -1. */
	private void addOrder(List<MessageChat> chats, int direction) {
		int i = 0;
		while (i < chats.size() && (chats.get(i).mY - mY) * direction <= 0) {
			i++;
		}
		chats.add(i, this);
	}

	public void draw(int vpos, Canvas canvas, Paint paint, MessageChatController controller) {
		if (canvas == null || mLines == null) {
			return;
		}
		float x = (mPos == 0) ? getLeft(vpos) : (SCREEN_WIDTH - mWidth) / 2;
		paint.setTextSize(mFontSize);
		paint.setColor(mColor);
		for (int i = 0; i < mLines.length; i++) {
			canvas.drawText(mLines[i], x, mBaseline + i * mLineHeight, paint);
		}
		if (mMySend) {
			Paint.Style style = paint.getStyle();
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(x, mY, x + mWidth, mY + mHeight, paint);
			paint.setStyle(style);
		}
	}
}
