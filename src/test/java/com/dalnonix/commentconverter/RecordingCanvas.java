/*
 * Keeps each drawText call as a Text entry and counts drawRect calls in frames. Each Text copies
 * the paint's size, colour and typeface at the moment of the call, since the same paint may be
 * changed for later text. find returns the first text drawn with the given string, or null when
 * there is none.
 */
package com.dalnonix.commentconverter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/** A canvas that notes each text and frame drawn on it, at the place given before its matrix. */
public class RecordingCanvas extends Canvas {
	public static class Text {
		public final String text;
		public final float x, y, size;
		public final int color;
		public final Typeface typeface;

		Text(String text, float x, float y, Paint paint) {
			this.text = text;
			this.x = x;
			this.y = y;
			this.size = paint.getTextSize();
			this.color = paint.getColor();
			this.typeface = paint.getTypeface();
		}
	}

	public final List<Text> texts = new ArrayList<Text>();
	public int frames = 0;

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		texts.add(new Text(text, x, y, paint));
	}

	@Override
	public void drawRect(float left, float top, float right, float bottom, Paint paint) {
		frames++;
	}

	public Text find(String text) {
		for (Text t : texts) {
			if (t.text.equals(text)) {
				return t;
			}
		}
		return null;
	}
}
