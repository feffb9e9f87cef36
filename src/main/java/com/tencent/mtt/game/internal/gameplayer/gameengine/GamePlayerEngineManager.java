/*
 * Keeps one GamePlayerEngineDownloader per engine name in mLoads. startLoadGameEngine registers a
 * new load before stopping the old one, stopLoadGameEngine removes and stops a load, and
 * onLoadEnded removes a load only while it is still the registered one. The static helpers own the
 * on-disk layout: they work out the package path, read its version, install a file by rename or
 * copy-then-rename, and create the engine by reflection from the package's properties.
 */
package com.tencent.mtt.game.internal.gameplayer.gameengine;

import android.content.Context;

import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.internal.gameplayer.GameEngineInfo;
import com.tencent.mtt.game.internal.gameplayer.utils.GameInternalUtils;
import com.tencent.smtt.gameengine.IGameEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Loads game engines, one load per engine name at a time (a GamePlayerEngineDownloader each), and
 * keeps the installed engine packages in the app's files: game_engines/<name>/<name>.zip. A package is
 * a zip holding "<name>.properties" with the engine's version and engineClass, a class with a public
 * (Context) constructor on the app's class path.
 */
public class GamePlayerEngineManager
{
	/** Install failures: no package to install or load. */
	static final int INSTALL_ERR_NO_PACKAGE = -1;
	/** The downloaded package's md5 differs from the server's. */
	static final int INSTALL_ERR_MD5 = -2;
	/** The package could not be put in place. */
	static final int INSTALL_ERR_COPY = -3;
	/** The package's properties are missing or its engine class cannot be created. */
	static final int INSTALL_ERR_LOAD = -4;

	/**
	 * Created lazily inside the class-synchronized getInstance.
	 */
	private static GamePlayerEngineManager sInstance;

	/**
	 * Guarded by synchronizing on the map itself; it maps an engine name to its current load.
	 */
	private final HashMap<String, GamePlayerEngineDownloader> mLoads = new HashMap<String, GamePlayerEngineDownloader>();

	public static synchronized GamePlayerEngineManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GamePlayerEngineManager();
		}
		return sInstance;
	}

	/**
	 * loadType 0: the server's newest package, downloaded when the installed one is older or absent;
	 * 1: the installed package; 2: the local package GameEngineInfo.sLocalEnginePaths names (as 0 when it names none).
	 * A load of the same engine still running is stopped first, without reporting.
	 */
	public void startLoadGameEngine(Context context, String engineName, IGamePlayerEngineLoadListener listener, int loadType)
	{
		// The application context keeps a running load from holding on to an Activity.
		GamePlayerEngineDownloader load = new GamePlayerEngineDownloader(context.getApplicationContext(), engineName, listener);
		GamePlayerEngineDownloader previous;
		synchronized (mLoads)
		{
			// The new load is registered before the previous one is stopped, so the previous
			// load's onLoadEnded cannot remove the new entry.
			previous = mLoads.put(engineName, load);
		}
		if (previous != null)
		{
			// stop(false) runs outside the lock; the previous listener hears nothing more, because
			// deliver drops its queued calls.
			previous.stop(false);
		}
		load.start(loadType);
	}

	/** Stops the engine's running load; a running download is cancelled and reported as onDownloadFail(-2). */
	public void stopLoadGameEngine(String engineName)
	{
		GamePlayerEngineDownloader load;
		synchronized (mLoads)
		{
			load = mLoads.remove(engineName);
		}
		if (load != null)
		{
			load.stop(true);
		}
	}

	void onLoadEnded(String engineName, GamePlayerEngineDownloader load)
	{
		synchronized (mLoads)
		{
			// The identity check keeps an ended old load from removing a newer load of the same
			// name.
			if (mLoads.get(engineName) == load)
			{
				mLoads.remove(engineName);
			}
		}
	}

	static File getEnginesFolder(Context context)
	{
		return new File(context.getFilesDir(), "game_engines");
	}

	static File getInstalledPackage(Context context, String engineName)
	{
		// For engine "x" this is files/game_engines/x/x.zip.
		return new File(new File(getEnginesFolder(context), engineName), engineName + ".zip");
	}

	/** The installed package's version ("" when it names none); null when no readable package is installed. */
	static String getInstalledVersion(Context context, String engineName)
	{
		Properties properties = GameInternalUtils.getPluginProperty(getInstalledPackage(context, engineName).getPath(), engineName);
		// A readable package without a "version" key gives "", which still counts as installed.
		return properties == null ? null : properties.getProperty("version", "");
	}

	/** Puts source in place of the engine's installed package: moved when move, else copied. */
	static boolean install(Context context, String engineName, File source, boolean move)
	{
		File target = getInstalledPackage(context, engineName);
		// A folder that cannot be made surfaces below as a failed rename or a failed open.
		target.getParentFile().mkdirs();
		if (move)
		{
			return GameFileUtils.renameTo(source, target);
		}
		// The copy goes to a ".tmp" file first and is then renamed, so a failed copy leaves any
		// previously installed package untouched.
		File tmp = new File(target.getPath() + ".tmp");
		try
		{
			InputStream in = new FileInputStream(source);
			try
			{
				OutputStream out = new FileOutputStream(tmp);
				try
				{
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, read);
					}
				} finally
				{
					out.close();
				}
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			// A partial copy is deleted before reporting failure.
			tmp.delete();
			return false;
		}
		return GameFileUtils.renameTo(tmp, target);
	}

	/** Creates the engine that the package at info.getJarPath() names, and sets info's version. */
	static IGameEngine createEngine(Context context, GameEngineInfo info) throws Exception
	{
		Properties properties = GameInternalUtils.getPluginProperty(info.getJarPath(), info.mName);
		if (properties == null)
		{
			throw new IOException("no " + info.mName + ".properties in " + info.getJarPath());
		}
		// The version is set even when the class lookup below then fails.
		info.mPluginVersion = properties.getProperty("version", "");
		// A show name from the server wins; the package's "showName" only fills in an empty one.
		if (info.mShowName == null || info.mShowName.length() == 0)
		{
			info.mShowName = properties.getProperty("showName");
		}
		// A missing engineClass makes forName("") throw, and a class that is not an IGameEngine
		// fails the cast with ClassCastException; the downloader catches both.
		Class<?> engineClass = Class.forName(properties.getProperty("engineClass", ""));
		return (IGameEngine) engineClass.getConstructor(Context.class).newInstance(context);
	}
}
