/*
 * Contract for URL-keyed downloads: look up a finished file, start one, or cancel one.
 * GameHttpDownloadProxy implements it, and GameBaseFacilityFactory hands out the shared instance.
 */
package com.tencent.mtt.game.base.interfaces;

import android.webkit.ValueCallback;

import java.io.File;

public interface IGameDownloadProxy
{
	/** Answers the file already downloaded for this URL, or null. */
	void checkFileDownloaded(String url, ValueCallback<File> callback);

	/** Downloads url into folder/fileName; false when it cannot be started. */
	boolean startDownload(String url, String fileName, String folder, IGameDownloadListener listener);

	/** Stops the download of this URL; no further events are reported for it. */
	void cancelDownload(String url);
}
