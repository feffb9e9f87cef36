/*
 * Downloads URLs over HTTP, keyed by URL. startDownload registers a Download thread in mRunning.
 * The thread streams the body into a .tmp file, renames it into place, then calls finish, which
 * under the proxy's lock drops the running entry and records the completed file for
 * checkFileDownloaded. cancelDownload removes the entry and flags the thread, and finish then
 * suppresses the final completed or failed event.
 */
package com.tencent.mtt.game.base;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.interfaces.IGameDownloadListener;
import com.tencent.mtt.game.base.interfaces.IGameDownloadProxy;
import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads over HTTP, one worker thread per download, into folder/fileName (through a ".tmp" file,
 * so the named file appears only when complete). Events are reported on the worker thread; a
 * cancelled download reports nothing more.
 */
class GameHttpDownloadProxy implements IGameDownloadProxy
{
	private static final String TAG = "GameHttpDownloadProxy";
	/**
	 * Applies to connecting and to each read separately, so a stalled read fails after 15 seconds
	 * and ends in onDownloadFailed.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Maps each URL to its in-flight download and is guarded by this; finish or cancelDownload
	 * removes the entry.
	 */
	private final Map<String, Download> mRunning = new HashMap<String, Download>();
	/**
	 * Kept only in memory, so files downloaded by an earlier process are not known here.
	 */
	private final Map<String, File> mCompleted = new HashMap<String, File>();

	@Override
	public void checkFileDownloaded(String url, ValueCallback<File> callback)
	{
		File file;
		synchronized (this)
		{
			file = mCompleted.get(url);
		}
		// The callback runs synchronously on the caller's thread, outside the lock, and gets null
		// when the URL never completed.
		callback.onReceiveValue(file);
	}

	@Override
	public synchronized boolean startDownload(String url, String fileName, String folder, IGameDownloadListener listener)
	{
		// A second start for a URL that is already running is refused, and its listener gets no
		// events.
		if (mRunning.containsKey(url))
		{
			return false;
		}
		Download download = new Download(url, new File(folder, fileName), listener);
		mRunning.put(url, download);
		// Started while the lock is still held, so the thread's synchronized finish cannot run
		// before the entry is in mRunning.
		download.start();
		return true;
	}

	@Override
	public synchronized void cancelDownload(String url)
	{
		Download download = mRunning.remove(url);
		if (download != null)
		{
			// The flag is set before interrupting; the read loop sees it at its next check, and
			// finish then stays silent.
			download.mCancelled = true;
			download.interrupt();
		}
	}

	/** Ends a download; false when it was cancelled (then nothing more is reported). */
	private synchronized boolean finish(Download download, boolean completed)
	{
		if (download.mCancelled)
		{
			// Leaves mRunning alone: cancelDownload already removed this download, and the URL may
			// since belong to a new one.
			return false;
		}
		mRunning.remove(download.mUrl);
		if (completed)
		{
			mCompleted.put(download.mUrl, download.mFile);
		}
		return true;
	}

	private class Download extends Thread
	{
		final String mUrl;
		final File mFile;
		final IGameDownloadListener mListener;
		volatile boolean mCancelled;

		Download(String url, File file, IGameDownloadListener listener)
		{
			super("GameDownload");
			mUrl = url;
			mFile = file;
			mListener = listener;
		}

		@Override
		public void run()
		{
			// Reported before connecting, so a download that fails still sends start and then
			// failed.
			mListener.onDownloadStart(mUrl);
			// For example, folder/game.zip is written as folder/game.zip.tmp until it is complete.
			File tmpFile = new File(mFile.getPath() + ".tmp");
			boolean completed = false;
			try
			{
				fetch(tmpFile);
				// fetch returns normally when cancelled mid-stream, so the flag is checked again
				// here to keep a partial file from being renamed into place.
				completed = !mCancelled && GameFileUtils.renameTo(tmpFile, mFile);
			} catch (IOException e)
			{
				GameLogUtils.d(TAG, "download " + mUrl + " failed: " + e);
			}
			// After a successful rename the temporary file no longer exists; on every other path
			// this removes the partial file.
			tmpFile.delete();
			if (!finish(this, completed))
			{
				return;
			}
			if (completed)
			{
				mListener.onDownloadCompleted(mUrl, mFile.getParent(), mFile.getName());
			} else
			{
				mListener.onDownloadFailed(mUrl);
			}
		}

		private void fetch(File tmpFile) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			try
			{
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				int status = connection.getResponseCode();
				// Any status but 200, 206 included, throws here and ends as onDownloadFailed.
				if (status != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + status);
				}
				// This is -1 when the length is unknown; percent then stays -1, never exceeds
				// lastPercent, and no progress is reported.
				long total = connection.getContentLength();
				// The result of mkdirs is ignored; a folder that cannot be made shows up as a
				// FileNotFoundException from FileOutputStream, which is an IOException.
				tmpFile.getParentFile().mkdirs();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(tmpFile);
				try
				{
					byte[] buffer = new byte[8192];
					long done = 0;
					int lastPercent = -1;
					int read;
					// The flag is checked before each read, so a cancel ends the loop quietly and
					// leaves a partial file.
					while (!mCancelled && (read = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, read);
						done += read;
						// With total 20000 and reads that fill the 8192-byte buffer, the percents
						// are 40, 81 and 100. A percent is reported only when it rises, so there
						// are at most 101 progress events.
						int percent = total > 0 ? (int) (done * 100 / total) : -1;
						if (percent > lastPercent)
						{
							lastPercent = percent;
							if (!mCancelled)
							{
								mListener.onDownloadProgress(mUrl, percent);
							}
						}
					}
				} finally
				{
					out.close();
					in.close();
				}
			} finally
			{
				// Runs even when the status check throws.
				connection.disconnect();
			}
		}
	}
}
