/*
 * An AsyncTask of plain Objects whose cancel() also interrupts a running background step.
 */
package com.tc.yuanshi;

import android.os.AsyncTask;

public abstract class YSTask extends AsyncTask<Object, Object, Object> {

	public void cancel() {
		cancel(true);
	}
}
