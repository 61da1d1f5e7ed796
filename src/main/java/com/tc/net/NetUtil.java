/*
 * Builds a fresh HttpClient on each call, with fixed timeouts and http/https schemes, and signs
 * request parameters through one shared YSRequester. The ys.server property is read on every
 * getHttpClient call, so setting it affects only clients made afterwards.
 */
package com.tc.net;

import com.tc.yuanshi.YSRequester;

import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Every HTTP request of the app gets its client here. The system property ys.server (host:port)
 * routes all requests to that server over plain HTTP, keeping their paths.
 */
public class NetUtil {
	/**
	 * One signer shared by all calls; toMd5 and addMd5AndTime both delegate to it.
	 */
	private static final YSRequester SIGNER = new YSRequester();

	public static HttpClient getHttpClient(boolean https) {
		HttpParams params = new BasicHttpParams();
		// 10 seconds to connect and 20 seconds between reads, in milliseconds.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// A thread-safe connection manager lets one client serve requests from several threads.
		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
		final String server = System.getProperty("ys.server");
		if (server != null) {
			client.setRoutePlanner(new HttpRoutePlanner() {
				@Override
				public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
					// Every request goes to this server over plain http, whatever its target host
					// or scheme. The property must be host:port; for example "localhost:8080"
					// gives host localhost and port 8080.
					String[] host_port = server.split(":");
					return new HttpRoute(new HttpHost(host_port[0], Integer.parseInt(host_port[1]), "http"));
				}
			});
		}
		return client;
	}

	public static String toMd5(String string) {
		return SIGNER.toMd5(string);
	}

	/**
	 * Signs the parameters as YSRequester does, then adds m and t.
	 */
	public static void addMd5AndTime(String t, Map<String, Object> parameters) {
		// The signature is taken over the map before m and t are added, with t passed in
		// separately.
		parameters.put(YSRequester.M_PARAM, SIGNER.getMd5(t, parameters));
		parameters.put(YSRequester.T_PARAM, t);
	}
}
