package com.tellenix.eldorado.util;

import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

import com.tellenix.eldorado.JNIUtils;

/**
 * For debug builds: an HTTP client that goes through a debugging proxy, set by the debug keys
 * "proxyhost" and "proxyport" (default localhost:8888).
 */
public class ProxyHttpClientFactory
{
	public static HttpClient createClient()
	{
		String host = JNIUtils.debugGetDebugKey("proxyhost");
		String port = JNIUtils.debugGetDebugKey("proxyport");
		HttpHost proxy = new HttpHost(TextUtils.isEmpty(host) ? "localhost" : host, TextUtils.isEmpty(port) ? 8888 : Integer.parseInt(port));

		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		return client;
	}
}
