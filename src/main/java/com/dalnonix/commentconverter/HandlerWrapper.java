package com.dalnonix.commentconverter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler on the main thread that hands each message to its callback. The callback is held
 * weakly, so the handler keeps no activity or service alive. release() drops pending messages and
 * the callback.
 */
public class HandlerWrapper extends Handler {
	private WeakReference<Handler.Callback> mCallback;

	public HandlerWrapper(Handler.Callback callback) {
		super(Looper.getMainLooper());
		mCallback = new WeakReference<Handler.Callback>(callback);
	}

	@Override
	public void handleMessage(Message msg) {
		Handler.Callback callback = mCallback.get();
		if (callback != null) {
			callback.handleMessage(msg);
		}
	}

	public void release() {
		removeCallbacksAndMessages(null);
		mCallback.clear();
	}
}
