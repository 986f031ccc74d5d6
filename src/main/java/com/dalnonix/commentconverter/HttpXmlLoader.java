/*
 * Downloads an XML document over HTTP, or reads a local copy when createRequest gives no request,
 * and passes the stream to readAndCreateData, then reports through dispatchOnFinished or
 * dispatchOnOccurredError. run drives the work: each pass calls loadMain with its own
 * DefaultHttpClient, and loadMain returns true only when a network error still has retries left,
 * so run builds another client and tries again. Cookies from a successful download are kept in
 * mCookieStore and installed on each later client. Every client asks for gzip and unpacks gzip
 * responses transparently.
 */
package com.dalnonix.commentconverter;

import android.os.Handler;

import com.dalnonix.commentconverter.util.FileUtil;
import com.dalnonix.commentconverter.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
abstract public class HttpXmlLoader extends XmlLoader {
	private DefaultHttpClient mHttpClient;
	/**
	 * Holds the stream being read so the finally block in loadMain can tell whether it still has
	 * to close it; see the getAndSet there.
	 */
	private AtomicReference<InputStream> mInDownload = new AtomicReference<InputStream>();
	private CookieStore mCookieStore = null;

	/**
	 * Set by the fallback shutdown thread in shutdownNetwork and waited for through mWaitObj.
	 */
	private boolean mShutdown = false;
	private Object mWaitObj = new Object();
	
	
	protected HttpXmlLoader() {
		super();
	}
	
	protected HttpXmlLoader(Handler handler) {
		super(handler);
	}

	@Override
	public void run() {
		mHttpClient = createHttpClient();
		// Starts from an empty cookie jar, then installs any cookies saved from an earlier
		// successful download.
		mHttpClient.getCookieStore().clear();
		if (mCookieStore != null) {
			mHttpClient.setCookieStore(mCookieStore);
		}
		
		// Retry budget shared by every pass of the loop below; loadMain decrements it on network
		// failures and restores it once a response arrives.
		mNetworkIORetryCount = NETWORK_IO_RETRY_COUNT;
		
		// loadMain returns false when the work is finished or has failed for good, and true only
		// to ask for another attempt after a retryable error.
		while (!mIsFinish) {
			if (!loadMain()) {
				break;
			}
			if (!mIsFinish) {
				// A fresh client is needed for each attempt because loadMain's finally block shuts
				// the current one down and clears mHttpClient. It gets the saved cookies too.
				mHttpClient = createHttpClient();
				if (mCookieStore != null) {
					mHttpClient.setCookieStore(mCookieStore);
				}
			}
		}
	}

	@Override
	protected void shutdownNetwork() {
		if (mHttpClient != null) {
			try {
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			} catch (Exception e) {
				// If shutting down the connection manager throws, a second thread repeats the
				// shutdown while this thread waits on mWaitObj up to ten times 100 ms, about one
				// second, or until that thread sets mShutdown and notifies.
				synchronized (mWaitObj) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								mHttpClient.getConnectionManager().shutdown();
							} finally {
								mHttpClient = null;
								mShutdown = true;
								
								synchronized (mWaitObj) {
									mWaitObj.notifyAll();
								}
							}
						}
					}).start();
					
					int cnt = 0;
					while(cnt < 10 && !mShutdown) {
						try {
							// wait releases mWaitObj, which lets the shutdown thread enter its own
							// synchronized block to notify.
							mWaitObj.wait(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							break;
						}
						++cnt;
					}
				}
			}
		}
	}
	
	private boolean loadMain() {
		DefaultHttpClient httpClient = mHttpClient;
		
		InputStream inDownload = null;
		HttpEntity entityInput = null;
		
		try {
			// A null request selects the local file branch below instead of the network.
			HttpUriRequest request = createRequest();
			if (request != null) {
				// request
				HttpResponse response = HttpManager.executeWrapper(httpClient, request);
	
				// status
				StatusLine status = response.getStatusLine();
				// Any response, whatever its status, restores the full retry budget; only failures
				// before a response use it up.
				mNetworkIORetryCount = NETWORK_IO_RETRY_COUNT;
	
				int nHttpStatus = status.getStatusCode();
	
				// 通信成功
				if (nHttpStatus == HttpStatus.SC_OK) {
					entityInput = response.getEntity();
					inDownload = entityInput.getContent();
					mInDownload.set(inDownload);
					
					boolean isReadOk = readAndCreateData(inDownload);
					
					if (isReadOk) {
						// Cookies are kept only after the data was read successfully, so the next
						// client reuses them.
						mCookieStore = httpClient.getCookieStore();
						dispatchOnFinished();
					} else {
						dispatchOnOccurredError(getXmlParseErrorString());
						return false;
					}
	
				} else {
					// リトライしない
					String message = "HTTP Status Code: " + nHttpStatus;
					dispatchOnOccurredError(message);
					return false;
				}
			} else {
				inDownload = readLocalXml();	// ローカルのxmlファイルを読み込む
				if(inDownload != null){
					mInDownload.set(inDownload);
					boolean isReadOk = readAndCreateData(inDownload);

					if (isReadOk) {
						dispatchOnFinished();
					} else {
						dispatchOnOccurredError(getXmlParseErrorString());
						return false;
					}
				} else {
					String message = "Read File Error!";
					dispatchOnOccurredError(message);
					return false;
				}
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException and UnsupportedEncodingException are subclasses of
			// IOException, so catching them first keeps them out of the retry branch below.
			String message = e.toString();
			dispatchOnOccurredError(message);

			// リトライしない
			return false;
		} catch (UnsupportedEncodingException e) {
			String message = e.toString();
			dispatchOnOccurredError(message);
			
			// リトライしない
		} catch (ClientProtocolException e) {
			String message = e.toString();
			// リトライ回数が残っていれば待機して再試行
			mNetworkIORetryCount--;
			// With a budget of 2, the first two failures leave 1 and 0 and retry after
			// waitForNetworkError; the third drops it to -1 and reports the error.
			if (mNetworkIORetryCount >= 0) {
				waitForNetworkError();
				return true;
			}
			dispatchOnOccurredError(message);
		} catch (IOException e) { 
			String message = e.toString();
			mNetworkIORetryCount--;
			if (mNetworkIORetryCount >= 0) {
				waitForNetworkError();
				return true;
			}
			dispatchOnOccurredError(message);
		} catch (IllegalStateException e) {
			String message = e.toString();
			mNetworkIORetryCount--;
			if (mNetworkIORetryCount >= 0) {
				waitForNetworkError();
				return true;
			}
			dispatchOnOccurredError(message);
		} finally {
			if (entityInput != null) {
				try {
					// Draining the entity releases its connection before the connection manager is
					// shut down.
					entityInput.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			shutdownNetwork();
			
			if (inDownload != null) {
				// The stream is closed only if mInDownload still held it, so whichever code clears
				// the reference first does the closing.
				if (mInDownload.getAndSet(null) != null) {
					FileUtil.closeIgnoreException(inDownload);
				}
			}
		}

		// Reached after an error that is not retried or has run out of retries was reported; run
		// then stops.
		return false;
	}


	private DefaultHttpClient createHttpClient() {
		DefaultHttpClient httpClient = Util.createHttpClient();
		// Adds gzip only when the request does not already name an accepted encoding.
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                if (!request.containsHeader("Accept-Encoding")) {
                	request.addHeader("Accept-Encoding", "gzip");
                }
            }
		});

		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                final HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return;
                }
                
                final Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
	                final HeaderElement[] codecs = ceheader.getElements();
	                // A gzip element swaps in a wrapper, so later calls to getContent yield
	                // decompressed bytes.
	                for (final HeaderElement codec : codecs) {
	                    if ("gzip".equalsIgnoreCase(codec.getName())) {
	                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
	                    }
	                }
                }
            }
        });
		
		return httpClient;
	}
	
	@Override
	protected CookieStore getCookieStore() {
		return mCookieStore;
	}
	
	@Override
	protected void setCookieStore(CookieStore cookieStore) {
		mCookieStore = cookieStore;
	}
	
	protected abstract HttpUriRequest createRequest();
	protected abstract String getXmlParseErrorString();
	protected abstract InputStream readLocalXml() throws FileNotFoundException;
	protected abstract void writeLocalXml(String target, String buf);
	
	private static class GzipDecompressingEntity extends HttpEntityWrapper {
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException {
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// The decompressed size is not known in advance, so -1 marks the length as unknown.
			return -1;
		}
	}
}
