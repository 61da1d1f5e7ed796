/*
 * Keeps one data package current by downloading a zip into a cache file named from the prefix,
 * target version and total size, resuming with HTTP range requests, then unzipping it into the
 * local data directory. initTCDownloadTask rebuilds state from disk: it reads the installed
 * version from the "timestamp" file and either recovers progress from a matching cache file or
 * deletes a stale one. startDownloadTask runs the inner AsyncTask, which asks the subclass for a
 * URL, follows redirects, retries failures and reports through the listener whether the file is
 * complete. The caller then calls unzip, which installs the archive, records the new version and
 * removes the cache file.
 */
package com.tc.download2;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCUtil;
import com.tc.net.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public abstract class TCDownloadTask {

	private static final String TCDOWNLOAD_DIVIDER = "_";

	/**
	 * Both roots are concatenated directly with file names, so each must end with a path
	 * separator.
	 */
	private String cacheRoot;
	private String localDataRoot;

	private int upgradeTo;
	private long serverFileSize;

	private String dataPrefix;

	// US_201307171830_5123988
	private int current;

	long downloadedSize;
	/**
	 * Starts as serverFileSize, then is replaced by the size in a matching cache file name or by
	 * the size reported in a 206 response.
	 */
	long totalSize;

	private DownloadAsyncTask downloadAsyncTask;

	/**
	 * Besides marking a run in progress, clearing this flag is what stops the read loop in
	 * saveInputStream.
	 */
	boolean isDownloading;
	boolean isWaiting4Unzip;

	private TCDownloadService2.OnTCDownloadDoneListener onTaskDoneListener;

	/**
	 * One retry budget shared by every failure path, capped at 10 per run and reset in
	 * onPreExecute.
	 */
	private int timeoutCount;

	public TCDownloadTask(String cacheRoot, String dataPrefix, String localDataRoot, int upgradeTo, long serverFileSize) {
		this.cacheRoot = cacheRoot;
		this.dataPrefix = dataPrefix;
		this.localDataRoot = localDataRoot;
		this.upgradeTo = upgradeTo;
		this.serverFileSize = serverFileSize;
		initTCDownloadTask();
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public void setUpgradeTo(int upgradeTo) {
		this.upgradeTo = upgradeTo;
	}

	public int getCurrent() {
		return current;
	}

	public int getUpgradeTo() {
		return upgradeTo;
	}

	void setOnTaskDoneListener(TCDownloadService2.OnTCDownloadDoneListener listener) {
		this.onTaskDoneListener = listener;
	}

	void initTCDownloadTask() {
		isDownloading = false;
		isWaiting4Unzip = false;

		current = 0;
		// A missing or empty timestamp file leaves current at 0, which the other methods read as
		// nothing installed.
		String localTimeStampS = TCUtil.file2String(localDataRoot + dataPrefix + "timestamp").trim();
		if (!TextUtils.isEmpty(localTimeStampS)) {
			current = Integer.parseInt(localTimeStampS);
		}
		downloadedSize = 0;
		totalSize = serverFileSize;

		File cacheDir = new File(cacheRoot);
		if (cacheDir.exists()) {
			// Only the first cache file starting with dataPrefix is examined, because the return
			// below ends the scan.
			for (String fileName : cacheDir.list()) {
				if (fileName.startsWith(dataPrefix)) {
					// US_201307171830_5123988
					String[] prefix_latesttimestap_totalsize = fileName.split(TCDOWNLOAD_DIVIDER);

					// The split indices assume dataPrefix has no underscore, giving prefix,
					// version and size in that order.
					if (prefix_latesttimestap_totalsize[1].equals(String.valueOf(upgradeTo))) {
						// 已经开始下载该文件
						downloadedSize = new File(cacheRoot + fileName).length();
						totalSize = Long.parseLong(prefix_latesttimestap_totalsize[2]);
						// A full file of nonzero size means only unzip is left, so no request is
						// needed.
						if (downloadedSize == totalSize && totalSize != 0) {
							isWaiting4Unzip = true;
						}
					} else {
						// 下载的文件不是最新的，删除Cache里面的缓存
						TCUtil.deleteFile(cacheRoot + fileName);
					}
					return;
				}
			}
		}
	}

	boolean isDownloaded() {
		return current != 0;
	}

	boolean hasUpdate() {
		// A first install (current 0) is never reported as an update.
		return isDownloaded() && current != upgradeTo;
	}

	void unzip() {
		// The name is rebuilt from totalSize, so totalSize must still match the cache file's name;
		// on failure the file and flags stay so unzip can be called again.
		final String cachePath = cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize;
		if (TCUtil.unzip(cachePath, localDataRoot)) {
			// 更新成功
			current = upgradeTo;
			isWaiting4Unzip = false;
			TCUtil.inputStream2File(new ByteArrayInputStream(String.valueOf(current).getBytes()), localDataRoot + dataPrefix + "timestamp");
			TCUtil.deleteFile(cachePath);
		}
	}

	/**
	 * Returns the download URL; an empty or null result ends the run without a request.
	 */
	protected abstract String onDownload();

	/**
	 * 当无法下载当前版本的数据时，检查最新的版本
	 * 
	 * @return usually the latest timestamp
	 */
	protected abstract int onUpdateLatestTimeStamp();

	void startDownloadTask() {
		// executeOnExecutor runs onPreExecute on the calling thread before returning, so
		// isDownloading is already true and a second call here starts nothing.
		if (!isDownloading) {
			downloadAsyncTask = new DownloadAsyncTask();
			downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	void stopDownloadTask() {
		// Stopping deletes the partial file and resets state; release instead keeps it so a later
		// run can resume.
		if (isDownloading) {
			downloadAsyncTask.mCancel(true);
		}
	}

	void release() {
		if (isDownloading) {
			downloadAsyncTask.mCancel(false);
		}
		onTaskDoneListener = null;
	}

	private class DownloadAsyncTask extends AsyncTask<Void, Void, Void> {

		private HttpClient httpClient;
		private HttpGet httpGet;
		private HttpResponse httpResponse;

		private void mCancel(boolean isDeleteDownloadingData) {
			// cancel(true) interrupts the worker and also suppresses onPostExecute, so the
			// listener is not told about a stopped run.
			cancel(true);
			isDownloading = false;
			if (isDeleteDownloadingData) {
				TCUtil.deleteFile(cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize);
				initTCDownloadTask();
			}
			downloadAsyncTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDownloading = true;
			isWaiting4Unzip = false;
			timeoutCount = 0;// 每次重新触发下载之前，重置timeoutCount
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Resume from the bytes on disk: a stopped task may still have counted a chunk after its reset
			downloadedSize = new File(cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize).length();
			// With 5123988 expected and 2000000 on disk, download sends Range bytes=2000000-; a
			// complete file skips the request.
			if (downloadedSize == 0 || downloadedSize != totalSize) {
				download();
			}
			return null;
		}

		private void download() {
			if (isDownloading) {
				String downloadServer = onDownload();
				if (!TextUtils.isEmpty(downloadServer)) {
					download(downloadServer);
				}
			}
		}

		private void download(String url) {

			// 释放上一次请求的连接
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			httpClient = NetUtil.getHttpClient(url.startsWith("https://"));
			httpGet = new HttpGet(url);
			// Asks only for the bytes after what is already on disk.
			httpGet.addHeader("RANGE", "bytes=" + downloadedSize + "-");

			httpResponse = null;
			try {
				httpResponse = httpClient.execute(httpGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpResponse != null) {

				// 服务器响应正常
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
					try {
						InputStream inputStream = httpResponse.getEntity().getContent();
						// Content length is the remaining part, so 3123988 remaining plus 2000000
						// on disk gives 5123988; saveInputStream opens the file named with this
						// recomputed total.
						totalSize = httpResponse.getEntity().getContentLength() + downloadedSize;
						System.out.println("totalSizeReal:" + totalSize);
						saveInputStream(inputStream);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (SocketTimeoutException e) {
						if (timeoutCount < 10) {
							System.out.println("download SocketTimeoutException ==============try\t" + timeoutCount);
							timeoutCount++;
							download();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
					// 重定向，使用Location指向的地址继续下载
					Header[] headers = httpResponse.getHeaders("Location");
					if (headers != null && headers.length != 0) {
						// The last Location header is used, and redirects do not count against
						// timeoutCount.
						String newUrl = headers[headers.length - 1].getValue();
						download(newUrl);
					}
				} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PROCESSING) {
					if (timeoutCount < 10) {
						System.out.println("404 or 102\t ==============try\t" + timeoutCount);
						// On 404 or 102 the subclass may supply a newer version; 0 keeps the
						// current target, and a changed target changes the cache file name.
						int tempUpgradeTo = onUpdateLatestTimeStamp();
						if (tempUpgradeTo != 0) {
							upgradeTo = tempUpgradeTo;
						}
						timeoutCount++;
						download();
					}
				}

			} else {// httpResponse == null
				if (timeoutCount < 10) {
					System.out.println("download httpResponse == null ==============try\t" + timeoutCount);
					timeoutCount++;
					try {
						// A request with no response at all waits one second before retrying.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					download();
				}
			}
		}

		private void saveInputStream(InputStream inputStream) {
			try {
				// Mode rwd writes each chunk's content to the device before write returns, and the
				// seek appends after the bytes already present.
				RandomAccessFile randomAccessFile = new RandomAccessFile(cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize, "rwd");
				randomAccessFile.seek(downloadedSize);
				byte[] buffer = new byte[1024];
				int count = 0;
				while (isDownloading && !isCancelled() && inputStream != null && (count = inputStream.read(buffer, 0, 1024)) != -1) {
					randomAccessFile.write(buffer, 0, count);
					downloadedSize += count;
					System.out.println("==============" + downloadedSize + "/" + totalSize);
				}
				randomAccessFile.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				if (timeoutCount < 10) {
					System.out.println("saveInputStream SocketTimeoutException ==============try\t" + timeoutCount);
					timeoutCount++;
					download();
				}
			} catch (IOException e) {
				// A retry after a read failure resumes from downloadedSize, which already counts
				// the chunks written before the failure.
				if (timeoutCount < 10) {
					System.out.println("saveInputStream IOException ==============try\t" + timeoutCount);
					timeoutCount++;
					download();
				}
			} finally
			// 释放连接
			{
				// These fields may by now hold a nested retry's request and client, which are what
				// get released here.
				httpGet.abort();
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDownloading = false;
			// The listener receives true only when the counted bytes reach a nonzero total.
			if (downloadedSize == totalSize && totalSize != 0) {
				isWaiting4Unzip = true;
			}
			if (onTaskDoneListener != null) {
				onTaskDoneListener.onTCDownloadDone(isWaiting4Unzip);
			}
		}

	}
}
