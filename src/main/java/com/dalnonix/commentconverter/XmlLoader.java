/*
 * Base for loaders that read a response stream as UTF-8 text and build data from it, running
 * either as a Runnable posted to a caller's Handler or on a dedicated thread. mIsFinish is the
 * shared stop flag: the read loop checks it, waitForNetworkError wakes on it through mSync, and
 * finish sets it before waiting for the worker. Subclasses supply parsing, cookie handling,
 * network shutdown and the error and finish callbacks.
 */
package com.dalnonix.commentconverter;

import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.CookieStore;

public abstract class XmlLoader
implements Runnable, XmlLoaderInterface
{

	/**
	 * finish waits this long for the thread to stop on its own before calling shutdownNetwork.
	 */
	private static final long WAIT_FINISH_WITHOUT_SHUTDOWN_MS = 3 * 1000;
	private static final int WAIT_FOR_NETWORK_ERROR = 3 * 1000;
	protected static final int NETWORK_IO_RETRY_COUNT = 3;

	private Thread mThread = null;
	protected boolean mIsStarted = false;
	/**
	 * Volatile because the worker reads it while other threads set it.
	 */
	protected volatile boolean mIsFinish = false;
	protected final Object mSync = new Object();
	protected int mNetworkIORetryCount;
	/**
	 * Weak so the loader does not keep the Handler alive; if it is gone when startLoad runs, a
	 * thread is used instead.
	 */
	private WeakReference<Handler> mRefHandler = null;

	protected abstract boolean readAndCreateData(InputStream in) throws IOException;
	protected abstract CookieStore getCookieStore();
	protected abstract void setCookieStore(CookieStore cookieStore);
	protected abstract void shutdownNetwork();
	protected abstract void dispatchOnOccurredError(String message);
	protected abstract void dispatchOnFinished();
	protected abstract boolean createDataFromXml(String xml);

	protected XmlLoader()
	{
	}

	protected XmlLoader(Handler handler)
	{
		mRefHandler = new WeakReference<Handler>(handler);
	}

	@Override
	public void startLoad()
	{
		// Calls while already started are ignored until finish resets the flag.
		if (mIsStarted == false)
		{
			mIsStarted = true;
			mIsFinish = false;

			Handler handler = null;
			if(mRefHandler == null)
			{
				handler = null;
			}
			else
			{
				handler = mRefHandler.get();
			}
			if (handler == null)
			{
				// No handler available: run on a dedicated thread
				String threadName = getClass().getSimpleName();
				// getSimpleName is empty for anonymous subclasses, so such a thread keeps its
				// default name.
				if (TextUtils.isEmpty(threadName))
				{
					mThread = new Thread(this);
				}
				else
				{
					mThread = new Thread(this, threadName);
				}
				mThread.start();
			}
			else
			{
				handler.post(this);
			}
		}
	}

	public boolean isStarted()
	{
		return mIsStarted;
	}

	/**
	 * Blocks the caller: waits up to three seconds, then shuts the network down and joins without
	 * limit, retrying after interrupts. A loader posted to a Handler has no thread to wait for.
	 */
	public void finish()
	{
		setFinish();
		Thread thread = mThread;
		if (thread != null)
		{
			try
			{
				thread.join(WAIT_FINISH_WITHOUT_SHUTDOWN_MS);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			if (thread.isAlive())
			{
				shutdownNetwork();
				while (true)
				{
					try
					{
						thread.join();
						break;
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			mThread = null;
		}
		mIsStarted = false;
	}

	@Override
	public void finishAsync(ExecutorService excutor, final CallbackMessage<Void,Void> callback)
	{
		// When already finishing, completion is reported at once; otherwise the flag is set here,
		// before the blocking finish runs on the executor, so reads stop as early as possible.
		if(mIsFinish)
		{
			if(callback != null)
			{
				callback.sendMessageSuccess(null);
			}
			return;
		}

		setFinish();
		excutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				finish();
				if(callback != null)
				{
					callback.sendMessageSuccess(null);
				}
			}
		});
	}

	@Override
	public void finishAsync(ExecutorService excutor, final CountDownLatch latch)
	{
		if(mIsFinish)
		{
			latch.countDown();
			return;
		}

		setFinish();
		excutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				finish();
				latch.countDown();
			}
		});
	}

	protected String readEntityAndDecode(InputStream inDownload) throws IOException
	{
		return readEntityAndDecodeDefault(inDownload);
	}

	private String readEntityAndDecodeDefault(InputStream inDownload) throws IOException
	{
		String xmlBody;
		InputStreamReader inReader = null;
		try
		{
			try
			{
				inReader = new InputStreamReader(inDownload, "UTF-8");

				StringBuilder bufferXml = new StringBuilder();
				char[] buffer = new char[4 * 1024];
				// Reads 4096-char chunks until end of stream or until the finish flag is set, in
				// which case the text read so far is returned.
				while(mIsFinish == false)
				{
					int written = inReader.read(buffer, 0, buffer.length);
					if(written < 0)
					{
						break;
					}
					bufferXml.append(buffer, 0, written);
				}
				xmlBody = bufferXml.toString();
			}
			catch (OutOfMemoryError e)
			{
				// An OutOfMemoryError from a large body becomes an IOException, so callers treat
				// it as a read failure.
				throw new IOException(e.getMessage());
			}
		}
		finally
		{
			if (inReader != null)
			{
				try
				{
					inReader.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}

		return xmlBody;
	}

	private void setFinish()
	{
		synchronized (mSync)
		{
			mIsFinish = true;
			mSync.notifyAll();
		}
	}

	/**
	 * Pauses up to three seconds unless already finishing; the notifyAll in setFinish ends the
	 * wait early.
	 */
	protected void waitForNetworkError()
	{
		synchronized (mSync)
		{
			if (mIsFinish == false)
			{
				try
				{
					mSync.wait(WAIT_FOR_NETWORK_ERROR);
				}
				catch (InterruptedException e1)
				{
				}
			}
		}
	}
}
