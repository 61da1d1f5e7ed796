/*
 * Tracks one group of download tasks under a local root and acts as the completion listener of
 * each task. start creates a Cache directory that marks the group as waiting, then asks the
 * service to schedule. The service calls startDownloadTasks, which starts one pending task at a
 * time, and each task's completion re-enters through onTCDownloadDone to start the next. When the
 * remaining tasks all wait for unzip, the outer listener is told. doUnzip, when called, extracts
 * them in the background, deletes the cache and reschedules. The isPaused and isUnzipping flags
 * and the cache directory are the state the service reads to pick groups.
 */
package com.tc.download2;

import android.os.AsyncTask;

import com.tc.TCUtil;
import com.tc.download2.TCDownloadService2.OnTCDownloadDoneListener;
import com.tc.yuanshi.YSApplication;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class TCDownloadData2 implements OnTCDownloadDoneListener {

	protected final static String CACHE_DIR = "Cache/";
	protected ArrayList<TCDownloadTask> tcDownloadTasks;
	private final static String FIRST_SIZE = "firstSize";
	private TCDownloadService2 tcDownloadService2;
	private OnTCDownloadDoneListener onTCDownloadDoneListener;
	private String localDataRoot;
	/**
	 * Total bytes of the group's first download, kept in the firstSize file under the root; 0
	 * means not yet known.
	 */
	private long firstSize;

	private boolean isPaused;
	private boolean isUnzipping;

	public TCDownloadData2(String localDataRoot, TCDownloadService2 tcDownloadService) {
		this.localDataRoot = localDataRoot;
		tcDownloadService2 = tcDownloadService;
		isPaused = true;
		isUnzipping = false;
	}

	public void init(ArrayList<TCDownloadTask> tcDownloadTasks, OnTCDownloadDoneListener onTCDownloadDoneListener) {
		this.tcDownloadTasks = tcDownloadTasks;
		this.onTCDownloadDoneListener = onTCDownloadDoneListener;

		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.setOnTaskDoneListener(this);
			}
		}
		try {
			// Unparsable file content gives 0, which falls back to the current total size without
			// writing the file.
			firstSize = Long.parseLong(TCUtil.file2String(localDataRoot + FIRST_SIZE));
		}
		catch (NumberFormatException e) {
			firstSize = 0;
		}
		if (firstSize == 0) {
			firstSize = getTotalSize();
		}
	}

	public long getFirstSize() {
		return firstSize;
	}

	public boolean isDownloaded() {

		boolean isDownloaded = true;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				isDownloaded &= tcDownloadTask.isDownloaded();
			}
		}
		return isDownloaded;
	}

	public boolean isDownloading() {

		boolean isDownloading = false;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				isDownloading = isDownloading || tcDownloadTask.isDownloading;
			}
		}
		return isDownloading;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public boolean isUnzipping() {
		return isUnzipping;
	}

	/**
	 * The Cache directory is created by start and deleted after unzip or stop, so it marks a group
	 * that wants scheduling.
	 */
	public boolean isWaiting() {
		return TCUtil.dirExists(localDataRoot + CACHE_DIR);
	}

	public boolean hasUpdate() {
		boolean hasUpdate = false;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				hasUpdate |= tcDownloadTask.hasUpdate();
			}
		}
		return hasUpdate;
	}

	public long getDownloadedSize() {
		long downloadedSize = 0;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				downloadedSize += tcDownloadTask.downloadedSize;
			}
		}
		return downloadedSize;
	}

	/**
	 * Sums the sizes of tasks that are missing or have an update, or of all tasks if none are
	 * pending. For example, tasks of 10 and 20 bytes with only the first pending give 10; with
	 * none pending they give 30.
	 */
	public long getTotalSize() {
		long pendingSize = 0, allSize = 0;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				if (!tcDownloadTask.isDownloaded() || tcDownloadTask.hasUpdate()) {
					pendingSize += tcDownloadTask.totalSize;
				}
				allSize += tcDownloadTask.totalSize;
			}
		}
		return pendingSize == 0 ? allSize : pendingSize;
	}

	public void start() {
		isPaused = false;
		// While tasks are running or unzipping, only the pause flag changes; otherwise the cache
		// marker is created so the scheduler can pick this group within its limit.
		if (!isDownloading() && !isUnzipping) {
			addIn();
			tcDownloadService2.makeLimitedTaskDowning();
		}
	}

	private void addIn() {
		TCUtil.mkDir(localDataRoot + CACHE_DIR);
	}

	void startDownloadTasks() {
		if (!isDownloading() && !isUnzipping) {
			if (tcDownloadTasks != null) {
				doDownloadTasks();
			}
		}
	}

	@Override
	public void onTCDownloadDone(boolean isOK) {
		// A successful task moves on to the next pending one; a failure pauses the whole group.
		if (isOK) {
			doDownloadTasks();
		} else {
			setAllDone();
		}
	}

	private void doDownloadTasks() {
		// Stops at a running task, or starts the first pending task not waiting for unzip. The
		// flag ends true only when the loop finishes without a break and some task waits for
		// unzip. For example, [waiting, done] gives true, while [waiting, pending] starts the
		// second task and gives false.
		boolean isAllWaiting4Unzip = false;
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			if (tcDownloadTask.isDownloading) {
				isAllWaiting4Unzip = false;
				break;
			} else if (!tcDownloadTask.isDownloaded() || tcDownloadTask.hasUpdate()) {
				if (!tcDownloadTask.isWaiting4Unzip) {
					isAllWaiting4Unzip = false;
					tcDownloadTask.startDownloadTask();
					break;
				}
			}

			if (tcDownloadTask.isWaiting4Unzip) {
				isAllWaiting4Unzip = true;
			}
		}

		isUnzipping = isAllWaiting4Unzip;
		if (isUnzipping && onTCDownloadDoneListener != null) {
			onTCDownloadDoneListener.onTCDownloadDone(true);
		}
	}

	public void doUnzip() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
					if (tcDownloadTask.isWaiting4Unzip) {
						tcDownloadTask.unzip();
					}
				}

				TCUtil.deleteDir(localDataRoot + CACHE_DIR);

				((YSApplication) tcDownloadService2.getApplication()).indexOsmMap();
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Only a group whose size was still 0 records the total now, rewriting the
				// firstSize file so a later init reads it back.
				if (firstSize == 0) {
					firstSize = getTotalSize();
					TCUtil.deleteFile(localDataRoot + FIRST_SIZE);
					TCUtil.inputStream2File(new ByteArrayInputStream(String.valueOf(firstSize).getBytes()),
					        localDataRoot + FIRST_SIZE);
				}
				isUnzipping = false;
				// Pausing the group frees its slot so the service can start another waiting group.
				setAllDone();
				tcDownloadService2.makeLimitedTaskDowning();
			}

		}.execute();
	}

	public void setAllDone() {
		isPaused = true;
		tcDownloadService2.makeLimitedTaskDowning();
	}

	public void delete() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.stopDownloadTask();
			}
		}

		// Tasks are stopped before the whole root is removed, then each task is reset.
		TCUtil.deleteDir(localDataRoot);
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.initTCDownloadTask();
			}
		}
		isPaused = true;
	}

	public void stop() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.stopDownloadTask();
			}
			// Removing the cache marker keeps the scheduler from restarting this group until start
			// is called again.
			TCUtil.deleteDir(localDataRoot + CACHE_DIR);
		}
		isPaused = true;
		tcDownloadService2.makeLimitedTaskDowning();
	}
	
	public void release() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.release();
			}
			// A running unzip still reads the tasks and the service; once the service is destroyed, it
			// schedules nothing.
			if (!isUnzipping) {
				tcDownloadTasks.clear();
			}
		}
		if (!isUnzipping) {
			tcDownloadService2 = null;
		}
		isPaused = true;
	}

	/**
	 * Returns the largest upgradeTo among the tasks, or 0 when none is positive; the task list
	 * must not be null here.
	 */
	protected int getLatestTime() {
		int latestTime = 0;
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			if (tcDownloadTask.getUpgradeTo() > latestTime) {
				latestTime = tcDownloadTask.getUpgradeTo();
			}
		}
		return latestTime;
	}
}
