/*
 * Sends one request through the caller's client and returns its response unchanged, so connection
 * settings and timeouts come from that client, such as one built by Util.createHttpClient.
 */
package com.dalnonix.commentconverter;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs the loaders' HTTP requests.
 */
@SuppressWarnings("deprecation")
public class HttpManager {
	public static HttpResponse executeWrapper(DefaultHttpClient httpClient, HttpUriRequest request)
			throws IOException, ClientProtocolException {
		return httpClient.execute(request);
	}
}
