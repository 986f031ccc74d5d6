/*
 * Contract for a loader that is started with startLoad and later ended either synchronously with
 * finish or asynchronously on a given executor, with completion reported through a callback or a
 * CountDownLatch; it also gets and sets an HttpClient CookieStore.
 */
package com.dalnonix.commentconverter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.CookieStore;

public interface XmlLoaderInterface {
	/**
	 * ロードを開始
	 */
	public void startLoad();
	
	/**
	 * 設定したexecutorを使用して非同期で終了処理を行う
	 */
	public void finishAsync(ExecutorService executor, CallbackMessage<Void, Void> callback);

	/**
	 * 設定したexecutorを使用して非同期で終了処理を行う
	 * @param latch 終了したことが通知される
	 */
	public void finishAsync(ExecutorService executor, CountDownLatch latch);
	
	/**
	 * 時間のかかる処理をすべて終了する。同期動作で行う。
	 */
	public void finish();
	
	/**
	 * CookieStoreを返す
	 */
	public CookieStore getCookie();
	
	public void setCookie(CookieStore cookie);
}
