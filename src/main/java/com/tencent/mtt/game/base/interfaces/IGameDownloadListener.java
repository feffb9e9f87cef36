/*
 * Callbacks for one download: start, then percent progress, then completed or failed.
 * GameHttpDownloadProxy calls them on its worker thread.
 */
package com.tencent.mtt.game.base.interfaces;

/** Events of one download; the first argument is the download URL. */
public interface IGameDownloadListener
{
	void onDownloadStart(String url);

	/** progress in percent */
	void onDownloadProgress(String url, int progress);

	/** The file is complete at folder/fileName. */
	void onDownloadCompleted(String url, String folder, String fileName);

	void onDownloadFailed(String url);
}
