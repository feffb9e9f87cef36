/*
 * Runs one engine load as a chain of steps. start picks local install, installed package or the
 * server; askServer and onNewestPackage either load the installed package or ask the listener and
 * download; installDownloaded checks the md5 and moves the zip in place; loadInstalled creates the
 * engine. Every path that ends the load calls GamePlayerEngineManager.onLoadEnded. The shared
 * state is mStopped, which stop sets once and deliver checks on the main thread so late callbacks
 * are dropped, and mDownloading, guarded by this, which stops download from running twice and
 * tells stop whether to cancel.
 */
package com.tencent.mtt.game.internal.gameplayer.gameengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.GameBaseFacilityFactory;
import com.tencent.mtt.game.base.interfaces.IGameDownloadListener;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;
import com.tencent.mtt.game.base.utils.GameApnUtils;
import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.internal.gameplayer.GameEngineInfo;
import com.tencent.mtt.game.internal.gameplayer.utils.GameInternalUtils;
import com.tencent.mtt.game.internal.h5game.cache.H5GameCacheUtils;
import com.tencent.smtt.gameengine.IGameEngine;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One load of one engine (see GamePlayerEngineManager): asks the server, downloads, installs and
 * creates the engine. The work runs on GamePlayerAsyncWorkThread and the download proxy's thread;
 * the listener hears of it on the main thread, and hears nothing more once the load is stopped.
 */
public class GamePlayerEngineDownloader
{
	/** What the listener is told before a download: its size in bytes and the network (1 Wi-Fi, 2 mobile, 3 unknown). */
	public static class GameEngineDownloadInfo
	{
		public long mDownloadSize;
		public int mDownloadType;
	}

	private static final String TAG = "GamePlayerEngineDownloader";

	private final Context mContext;
	private final GameEngineInfo mInfo;
	private final IGamePlayerEngineLoadListener mListener;
	/**
	 * All listener calls except onPrepair and a stop's report go through this handler in deliver.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because stop writes it on the caller's thread while the worker, the download
	 * proxy's thread and the main thread read it.
	 */
	private volatile boolean mStopped;
	/**
	 * Guarded by this; it is true from the check-and-set in download until endDownload or stop
	 * clears it.
	 */
	private boolean mDownloading;

	GamePlayerEngineDownloader(Context context, String engineName, IGamePlayerEngineLoadListener listener)
	{
		mContext = context;
		mInfo = new GameEngineInfo(engineName);
		mListener = listener;
	}

	void start(final int loadType)
	{
		// Runs synchronously on the caller's thread, before the name check, so even a nameless
		// load reports onPrepair first.
		mListener.onPrepair(mInfo);
		if (TextUtils.isEmpty(mInfo.mName))
		{
			// a run config without engineName
			fail(-1, 0);
			return;
		}
		// Computed on the caller's thread. It is null when loadType is 2 but no local path is
		// configured, and then the else branch below sends the load to askServer exactly as
		// loadType 0 would.
		final String localPath = loadType == 2 ? getLocalPackagePath() : null;
		GamePlayerAsyncWorkThread.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				// A stop made before the worker runs drops the whole load, and no ending callback
				// is ever delivered.
				if (mStopped)
				{
					return;
				}
				if (localPath != null)
				{
					installLocal(localPath);
				} else if (loadType == 1)
				{
					loadInstalled();
				} else
				{
					askServer();
				}
			}
		});
	}

	/** A running download is cancelled, and reported as onDownloadFail(-2) when report. */
	void stop(boolean report)
	{
		boolean wasDownloading;
		// The flags are read and cleared under the lock, so a download starting at the same moment
		// either sees mStopped or is seen here as running and gets cancelled.
		synchronized (this)
		{
			mStopped = true;
			wasDownloading = mDownloading;
			mDownloading = false;
		}
		if (wasDownloading)
		{
			// Cancels by the same mInfo.mUrl that download passed to startDownload.
			GameBaseFacilityFactory.getInstance().getDownloadProxy().cancelDownload(mInfo.mUrl);
			if (report)
			{
				// Called directly on the caller's thread rather than through deliver, because
				// deliver would drop these calls now that mStopped is true.
				mListener.onDownloadStop(mInfo);
				mListener.onDownloadFail(mInfo, -2, 0);
			}
		}
	}

	/** The path useLocalEngine set for this engine; versions "<family>-v<n>" share the family's, as GamePlayer.run looks them up. */
	private String getLocalPackagePath()
	{
		// Strips a trailing "-v" plus digits before the lookup, so "foo-v12" finds the path set
		// for "foo", and "foo" finds its own.
		String path = GameEngineInfo.sLocalEnginePaths != null ? GameEngineInfo.sLocalEnginePaths.get(mInfo.mName.replaceFirst("-v\\d+$", "")) : null;
		return TextUtils.isEmpty(path) ? null : path;
	}

	private void askServer()
	{
		// null means no readable package is installed; the request then sends "" as the version.
		final String installedVersion = GamePlayerEngineManager.getInstalledVersion(mContext, mInfo.mName);
		JSONObject request = new JSONObject();
		try
		{
			request.put("engineName", mInfo.mName);
			request.put("version", installedVersion != null ? installedVersion : "");
		} catch (JSONException e)
		{
			// put throws only for a null name or a non-finite number, and neither can occur here
			// because start already rejected an empty name.
			throw new IllegalStateException(e);
		}
		GameWupRequestProxy.requestEngineInfo(request, false, new IGameRequestCallback<JSONObject, JSONObject>()
		{
			@Override
			public void onServiceNotAvailable(JSONObject request)
			{
				// The service could not be reached at all, so there is no HTTP status and
				// extraErrCode is 0.
				onServerUnreachable(installedVersion, 0);
			}

			@Override
			public void onRequestFailed(JSONObject request, int httpStatus, String message)
			{
				onServerUnreachable(installedVersion, httpStatus);
			}

			@Override
			public void onResponseFailed(JSONObject request, int code, String msg)
			{
				GameLogUtils.d(TAG, "engineInfo " + mInfo.mName + " failed: " + code + " " + msg);
				// The server answered with an error code, so the load fails even when a package is
				// installed, unlike the unreachable cases.
				fail(-1, code);
			}

			@Override
			public void onReceivedResult(JSONObject request, JSONObject response)
			{
				if (response == null)
				{
					fail(-1, 0);
				} else
				{
					onNewestPackage(response, installedVersion);
				}
			}
		});
	}

	/** Without the server, an installed package still runs. */
	private void onServerUnreachable(String installedVersion, int extraErrCode)
	{
		// Only an unreachable server falls back to the installed package; with nothing installed,
		// the HTTP status or 0 becomes extraErrCode.
		if (installedVersion != null)
		{
			loadInstalled();
		} else
		{
			fail(-1, extraErrCode);
		}
	}

	private void onNewestPackage(JSONObject rsp, String installedVersion)
	{
		// optString gives "" and optLong gives 0 for a missing key, so a sparse response leaves
		// empty fields and no nulls.
		mInfo.mShowName = rsp.optString("showName");
		mInfo.mUrl = rsp.optString("url");
		mInfo.mMd5 = rsp.optString("md5");
		mInfo.mTotalSize = rsp.optLong("size");
		// An installed package that is not older than the server's is loaded without a download.
		// For example, installed "1.10" against server "1.9" compares 10 with 9 numerically and
		// stays. A missing server version "" makes "".compareTo lose to any non-empty part, so the
		// installed package is kept.
		if (installedVersion != null && compareVersions(installedVersion, rsp.optString("version")) >= 0)
		{
			loadInstalled();
			return;
		}
		// A missing size of 0 always passes this check.
		if (GameFileUtils.getDataFreeSpace(mContext) < mInfo.mTotalSize)
		{
			fail(-10, 0);
			return;
		}
		final GameEngineDownloadInfo downloadInfo = new GameEngineDownloadInfo();
		downloadInfo.mDownloadSize = mInfo.mTotalSize;
		downloadInfo.mDownloadType = GameApnUtils.isWifiMode() ? 1 : GameApnUtils.isNetworkAvailable() ? 2 : 3;
		// The listener is asked on the main thread; if the load is stopped first, it is never
		// asked and the load ends with no callback.
		deliver(new Runnable()
		{
			@Override
			public void run()
			{
				// Both the callback answer and a false return lead to download. If the listener
				// does both, the mDownloading check in download lets only the first one start.
				boolean wait = mListener.shouldWaitBeforeDownload(downloadInfo, new ValueCallback<Boolean>()
				{
					@Override
					public void onReceiveValue(Boolean startDownload)
					{
						// A null answer is treated like false and declines, ending with fail(-2,
						// 0).
						if (startDownload != null && startDownload.booleanValue())
						{
							download();
						} else
						{
							fail(-2, 0);
						}
					}
				});
				if (!wait)
				{
					download();
				}
			}
		});
	}

	private void download()
	{
		// The check and the set happen under the same lock that stop uses, so a second call, or a
		// call after stop, returns without starting anything.
		synchronized (this)
		{
			if (mStopped || mDownloading)
			{
				return;
			}
			mDownloading = true;
		}
		deliver(new Runnable()
		{
			@Override
			public void run()
			{
				mListener.onDownloadStart(mInfo);
			}
		});
		String folder = new File(GamePlayerEngineManager.getEnginesFolder(mContext), "download").getPath();
		// nanoTime makes the name unique, so two downloads of the same engine never write to the
		// same file.
		String fileName = mInfo.mName + "-" + System.nanoTime() + ".zip";
		boolean started = GameBaseFacilityFactory.getInstance().getDownloadProxy().startDownload(mInfo.mUrl, fileName, folder, new IGameDownloadListener()
		{
			@Override
			public void onDownloadStart(String url)
			{
			}

			@Override
			public void onDownloadProgress(String url, final int progress)
			{
				// Negative progress values are not forwarded.
				if (progress >= 0)
				{
					deliver(new Runnable()
					{
						@Override
						public void run()
						{
							mListener.onDownloadProgress(mInfo, progress);
						}
					});
				}
			}

			@Override
			public void onDownloadCompleted(String url, String folder, String fileName)
			{
				// Cleared first, so a stop that arrives after completion neither cancels the
				// finished download nor reports onDownloadStop.
				endDownload();
				deliver(new Runnable()
				{
					@Override
					public void run()
					{
						mListener.onDownloadSuccess(mInfo);
					}
				});
				final File file = new File(folder, fileName);
				// The md5 check and the file move run on the worker thread, off the download
				// proxy's callback thread.
				GamePlayerAsyncWorkThread.getInstance().post(new Runnable()
				{
					@Override
					public void run()
					{
						installDownloaded(file);
					}
				});
			}

			@Override
			public void onDownloadFailed(String url)
			{
				endDownload();
				fail(-1, 0);
			}
		});
		// When startDownload refuses, no callbacks are expected, so the load is ended here.
		if (!started)
		{
			endDownload();
			fail(-1, 0);
		}
	}

	private synchronized void endDownload()
	{
		mDownloading = false;
	}

	private void installDownloaded(File file)
	{
		// Stopped after the download completed: the file is deleted and nothing is reported. The
		// manager has already dropped this load when stop came through it.
		if (mStopped)
		{
			file.delete();
			return;
		}
		deliverInstallStart();
		// The md5 check is skipped when the server gave no md5.
		if (!TextUtils.isEmpty(mInfo.mMd5) && !H5GameCacheUtils.checkResFileMd5(file, mInfo.mMd5))
		{
			GameLogUtils.d(TAG, "md5 of " + file + " is not " + mInfo.mMd5);
			file.delete();
			installFail(GamePlayerEngineManager.INSTALL_ERR_MD5);
			return;
		}
		// move is true, so the downloaded zip is renamed into place; it is deleted only when that
		// rename fails.
		if (!GamePlayerEngineManager.install(mContext, mInfo.mName, file, true))
		{
			file.delete();
			installFail(GamePlayerEngineManager.INSTALL_ERR_COPY);
			return;
		}
		loadInstalled();
	}

	private void installLocal(String path)
	{
		deliverInstallStart();
		File source = new File(path);
		if (!source.isFile())
		{
			installFail(GamePlayerEngineManager.INSTALL_ERR_NO_PACKAGE);
		} else if (!GamePlayerEngineManager.install(mContext, mInfo.mName, source, false))
		{
			installFail(GamePlayerEngineManager.INSTALL_ERR_COPY);
		} else
		{
			loadInstalled();
		}
	}

	private void loadInstalled()
	{
		File installed = GamePlayerEngineManager.getInstalledPackage(mContext, mInfo.mName);
		// Reached with loadType 1 or after a fallback when no package is installed, as well as
		// after a failed install.
		if (!installed.isFile())
		{
			installFail(GamePlayerEngineManager.INSTALL_ERR_NO_PACKAGE);
			return;
		}
		// Must be set before createEngine, which reads the package through getJarPath.
		mInfo.mPackagePath = installed.getPath();
		final IGameEngine engine;
		try
		{
			engine = GamePlayerEngineManager.createEngine(mContext, mInfo);
		} catch (Throwable e)
		{
			GameLogUtils.d(TAG, "engine " + mInfo.mName + " not created: " + GameInternalUtils.getErrorString(e));
			installFail(GamePlayerEngineManager.INSTALL_ERR_LOAD);
			return;
		}
		deliver(new Runnable()
		{
			@Override
			public void run()
			{
				mListener.onInstallSuccess(mInfo, engine);
			}
		});
		// The listener call is posted to the main thread, while the manager entry is released at
		// once on this thread.
		GamePlayerEngineManager.getInstance().onLoadEnded(mInfo.mName, this);
	}

	private void deliverInstallStart()
	{
		deliver(new Runnable()
		{
			@Override
			public void run()
			{
				mListener.onInstallStart(mInfo);
			}
		});
	}

	private void fail(final int errorCode, final int extraErrCode)
	{
		deliver(new Runnable()
		{
			@Override
			public void run()
			{
				mListener.onDownloadFail(mInfo, errorCode, extraErrCode);
			}
		});
		GamePlayerEngineManager.getInstance().onLoadEnded(mInfo.mName, this);
	}

	private void installFail(final int errorCode)
	{
		deliver(new Runnable()
		{
			@Override
			public void run()
			{
				mListener.onInstallFail(mInfo, errorCode);
			}
		});
		GamePlayerEngineManager.getInstance().onLoadEnded(mInfo.mName, this);
	}

	/** Runs the listener call on the main thread, unless the load is stopped by then. */
	private void deliver(final Runnable call)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!mStopped)
				{
					call.run();
				}
			}
		});
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	static int compareVersions(String a, String b)
	{
		// Missing parts count as "0", so "1.2" equals "1.2.0". A part that is not a number in
		// either version is compared as text: "2b" against "10" compares '2' with '1' and is
		// greater. A string with no dots is a single part.
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++)
		{
			String ap = i < as.length ? as[i] : "0";
			String bp = i < bs.length ? bs[i] : "0";
			int result;
			try
			{
				result = Long.compare(Long.parseLong(ap), Long.parseLong(bp));
			} catch (NumberFormatException e)
			{
				result = ap.compareTo(bp);
			}
			if (result != 0)
			{
				return result;
			}
		}
		return 0;
	}
}
