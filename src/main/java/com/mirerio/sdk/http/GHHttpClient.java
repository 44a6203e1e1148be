package com.mirerio.sdk.http;

import com.mirerio.sdk.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GHHttpClient {

	/**
	 * Sends a GET, trying up to {@code tries} times until the server answers 200.
	 *
	 * @param keepResponse whether the caller wants the answer's body
	 * @param tries how many attempts at most (at least one is made)
	 * @param timeoutMilliseconds connect and read timeout; 0 or less keeps the client's default
	 * @return the body, trimmed, when asked for and the server answered 200; null otherwise
	 */
	public static String httpGet(String url, boolean keepResponse, int tries, int timeoutMilliseconds) {
		HttpParams params = new BasicHttpParams();
		if (timeoutMilliseconds > 0) {
			HttpConnectionParams.setConnectionTimeout(params, timeoutMilliseconds);
			HttpConnectionParams.setSoTimeout(params, timeoutMilliseconds);
		}
		int attempt = 0;
		do {
			attempt++;
			try {
				HttpResponse response = new DefaultHttpClient(params).execute(new HttpGet(url));
				String body = EntityUtils.toString(response.getEntity());
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return keepResponse ? body.trim() : null;
				}
				Logger.w("http get " + url + " answered " + response.getStatusLine());
			} catch (Exception e) {
				Logger.w("http get " + url + " failed: " + e);
			}
		} while (attempt < tries);
		return null;
	}
}
