/*
 * Two HTTP helpers: a GET that returns the response body as a string and a minimal URL fix-up that
 * only replaces spaces.
 */
package com.bridera.utility;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class HttpUtility {
	/**
	 * 提交HTTP请求 
	 */
	public static String httpGET(String url, boolean noCache)
	{
		String result = null;
		try {
			Log.i(HttpUtility.class.getSimpleName(), url);
			HttpGet request = new HttpGet(url);
			if (noCache)
				request.addHeader("Cache-Control", "no-cache");
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			// Only status 200 yields a body; any other status or any exception returns null.
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
				result = EntityUtils.toString(response.getEntity());
			// Each call has its own client: its connections are closed, read or not.
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * url编码
	 */
	public static String encodeUrl(String url)
	{
		String result = null;
		if (null != url)
		{
			// Only spaces are encoded, for example "a b.txt" becomes "a%20b.txt"; other characters
			// pass unchanged and null stays null.
			if (url.contains(" "))
			{
				result = url.replace(" ", "%20");
				Log.w(HttpUtility.class.getSimpleName(), "Encode url: " + url + " => " + result);
			}
			else
			{
				result = new String(url);
			}
		}
		return result;
	}
}
