/*
 * Abstract service holding the map of download groups, starting new groups only while fewer than
 * three are downloading or unzipping. Groups call makeLimitedTaskDowning when their state changes;
 * it counts busy groups, then starts unpaused groups marked waiting until the count reaches three.
 * Scheduling runs only between onCreate and onDestroy, which releases and clears every group.
 */
package com.tc.download2;

import android.app.Service;

import java.util.HashMap;
import java.util.Map.Entry;

public abstract class TCDownloadService2 extends Service {

	public static interface OnTCDownloadDoneListener {

		public void onTCDownloadDone(boolean isOK);
	}

	/**
	 * 同时只有3个下载并行任务
	 */
	private final static int DOWNLOAD_NUM_LIMITED = 3;
	private boolean isRunning;

	/**
	 * Must be set before scheduling runs, since it is iterated without a null check.
	 */
	public HashMap<String, TCDownloadData2> downloadDataHashMap;

	public static interface OnInitTCDownloadListener {
		public void onInitTCDownload(boolean isOK);
	}

	public abstract void initTCDownload(OnInitTCDownloadListener onInitTCDownloadListener);

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
	}

	protected void makeLimitedTaskDowning() {
		if (isRunning) {
			int downloadingCount = 0;
			for (Entry<String, TCDownloadData2> entry : downloadDataHashMap.entrySet()) {
				if (entry.getValue().isDownloading() || entry.getValue().isUnzipping()) {
					downloadingCount++;
				}
			}

			if (downloadingCount < DOWNLOAD_NUM_LIMITED) {
				for (Entry<String, TCDownloadData2> entry : downloadDataHashMap.entrySet()) {
					if (!entry.getValue().isDownloading() && !entry.getValue().isUnzipping()) {
						if (!entry.getValue().isPaused() && entry.getValue().isWaiting()) {
							entry.getValue().startDownloadTasks();
							// A started group counts as busy at once; with one busy group, at most
							// two more are started.
							downloadingCount++;
							if (downloadingCount == DOWNLOAD_NUM_LIMITED) {
								return;
							}
						}
					}
				}
			}
		}
	}

	private void clearTCDownloadDatas() {
		for (Entry<String, TCDownloadData2> entry : downloadDataHashMap.entrySet()) {
			entry.getValue().release();
		}
		downloadDataHashMap.clear();
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		clearTCDownloadDatas();
		System.out.println("===========download_serveice destroyed");
		super.onDestroy();
	}
}
