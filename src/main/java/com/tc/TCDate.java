/*
 * Formats a stored millisecond instant as an HTTP date string in GMT.
 */
package com.tc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in time written as an HTTP date, e.g. for If-Modified-Since.
 */
public class TCDate {
	private final long millis;

	public TCDate(long millis) {
		this.millis = millis;
	}

	public String toGMTString() {
		// Locale.US keeps day and month names in English whatever the device locale is.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}
}
