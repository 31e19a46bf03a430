/*
 * Receives progress and completion notices from a DownloadWorker.
 */
package com.bridera.download;

public interface DownloadWorkerListener {
	void onNotify(DownloadWorker worker);
}
