/*
 * Builds the resource package folder paths from the application context on every call and keeps a
 * per-app set of cached resource paths. It only computes paths and creates no folder, so whoever
 * writes to a folder must create it first.
 */
package com.tencent.mtt.game.internal.h5game.cache;

import android.content.Context;

import com.tencent.mtt.game.base.utils.GameEnvUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Where the H5 game resource packages live, and which resource paths each app has cached.
 * Folders are strings ending with a separator: the package json and the resources under the
 * app's files dir, per app id; the temporary json and unzip folders under the cache dir, per app
 * id; one zip download folder shared by all apps. Without an application context every folder is
 * "" (the task treats an empty folder as "cannot update").
 */
public class H5GameCacheManager
{
	private static final String ROOT = "h5game";

	private static H5GameCacheManager sInstance;

	/** app id → resource paths of its cached packages */
	private final Map<String, Set<String>> mPathSets = new HashMap<String, Set<String>>();

	/**
	 * Creates the single instance on first use; the method is synchronized so two first callers
	 * get the same instance.
	 */
	public static synchronized H5GameCacheManager getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new H5GameCacheManager();
		}
		return sInstance;
	}

	/** The package json files of an app. */
	public String getDataCacheFolder(String appId)
	{
		return folder(false, "data", appId);
	}

	/** The unpacked resources of an app. */
	public String getSdcardCacheFolder(String appId)
	{
		return folder(false, "res", appId);
	}

	/** The json written before it replaces the saved one. */
	public String getTempJsonFolder(String appId)
	{
		// Both temp folders sit under the cache dir: app "a1" gets <cacheDir>/h5game/tmp/a1/json/
		// and <cacheDir>/h5game/tmp/a1/res/.
		return folder(true, "tmp", appId + File.separator + "json");
	}

	/** The files of a zip while it is unpacked. */
	public String getTempResFolder(String appId)
	{
		return folder(true, "tmp", appId + File.separator + "res");
	}

	/** The downloaded zips of every app. */
	public String getZipDownloadFolder()
	{
		return folder(true, "zip", null);
	}

	/** Adds paths to the app's set of cached resources. */
	public void updatePathSet(String appId, Set<String> paths)
	{
		// Every read and change of the map and of its sets holds the map's lock, because tasks run
		// on worker threads.
		synchronized(mPathSets)
		{
			Set<String> set = mPathSets.get(appId);
			if(set == null)
			{
				set = new HashSet<String>();
				mPathSets.put(appId, set);
			}
			// A path added twice is kept once, and the set for a new app id is created on first
			// use.
			set.addAll(paths);
		}
	}

	/** Removes paths from the app's set of cached resources. */
	public void dropPath(String appId, Set<String> paths)
	{
		synchronized(mPathSets)
		{
			Set<String> set = mPathSets.get(appId);
			if(set != null)
			{
				// An unknown app id is ignored, and a set emptied this way stays in the map.
				set.removeAll(paths);
			}
		}
	}

	private static String folder(boolean inCache, String kind, String sub)
	{
		Context context = GameEnvUtils.getApplicationContext();
		if(context == null)
		{
			return "";
		}
		// inCache chooses between the cache dir, which Android may clear, and the files dir.
		File base = inCache ? context.getCacheDir() : context.getFilesDir();
		File dir = new File(new File(base, ROOT), kind);
		if(sub != null)
		{
			dir = new File(dir, sub);
		}
		// The trailing separator lets callers append a file name directly.
		return dir.getAbsolutePath() + File.separator;
	}
}
