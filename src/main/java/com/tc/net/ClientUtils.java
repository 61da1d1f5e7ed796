/*
 * Turns the application's GET helper into a raw response stream for callers that only hold a
 * Context.
 */
package com.tc.net;

import android.content.Context;

import com.tc.yuanshi.YSApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;

public class ClientUtils {
	/**
	 * GET with the parameters as query; the body stream, or null on failure.
	 */
	public static InputStream clientGet(Context context, String url, Map<String, Object> parameters) {
		// The application context must be a YSApplication, or this cast throws.
		HttpEntity entity = ((YSApplication) context.getApplicationContext()).clientGet(url, parameters);
		try {
			return entity == null ? null : entity.getContent();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
