/*
 * Draws nothing of its own: each onDraw hands the canvas to the callback set last, and with none
 * set the view stays empty.
 */
package com.dalnonix.commentconverter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A transparent view that hands its canvas to the callback on every draw.
 */
public class MessageView extends View {
	public interface Callback {
		void drawMessageView(MessageView messageView, Canvas canvas);
	}

	private Callback mCallback;

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Read once into a local, so the null check and the call see the same callback.
		Callback callback = mCallback;
		if (callback != null) {
			callback.drawMessageView(this, canvas);
		}
	}
}
