/*
 * Receives the progress and result of one resource package task: download and unzip steps with
 * percent progress, then the cache-ready and finished calls, or onError. The calls come from
 * worker threads, so an implementation that touches views must hand the work to the main thread.
 */
package com.tencent.mtt.game.internal.h5game.cache;

/**
 * What an H5 game resource package task reports while it fetches, checks and unpacks a package.
 * Callbacks arrive on the task's worker threads.
 */
public interface GameCacheFetchListener
{
	/** The package of this version is in the cache (its files are checked next). */
	void onGameCacheReady(int version);

	/** The package of this version is ready and its files passed the SHA-1 check. */
	void onTaskFinished(int version);

	/** The task stopped; the code is one of the task's error codes. */
	void onError(int errorCode);

	void onStartDownload();

	/** Download progress in percent. */
	void onDownloadProgress(int progress);

	/** The zip is on disk (downloaded or reused). */
	void onDownloadFinished();

	void onStartUnzip();

	/** Unzip progress in percent. */
	void onUnzipProgress(int progress);

	void onUnzipFinished();
}
