/*
 * Reports whether the calling thread is the main thread by comparing it with the main Looper's
 * thread, taken either globally or from a Context.
 */
package com.dalnonix.commentconverter.util;

import android.content.Context;
import android.os.Looper;

/**
 * スレッドに関するユーティリティクラス
 */
public abstract class ThreadUtil {
	/**
	 * 呼び出されたスレッドがメインスレッドか否かを返す
	 */
	public static boolean isInMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	/**
	 * 呼び出されたスレッドがメインスレッドか否かを返す
	 */
	public static boolean isInMainThread(Context context) {
		return Thread.currentThread() == context.getMainLooper().getThread();
	}

}
