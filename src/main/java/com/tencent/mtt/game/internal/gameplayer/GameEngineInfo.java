/*
 * Engine description filled in stages: the downloader sets the server fields and mPackagePath, and
 * GamePlayerEngineManager.createEngine sets mPluginVersion and, when it is still empty, mShowName
 * from the package's properties. The static sLocalEnginePaths is shared by every instance and is
 * filled only through configLocalEngine.
 */
package com.tencent.mtt.game.internal.gameplayer;

import java.util.HashMap;

/**
 * One game engine: its name and, as the load learns them, the server's newest package (show name,
 * URL, md5, size in bytes) and the installed package's path and version. The installed package is one
 * zip holding the engine's code and its "<name>.properties", so the jar and so paths are the same file.
 */
public class GameEngineInfo
{
	/** Local engine packages set through useLocalEngine: engine name → package path. */
	public static HashMap<String, String> sLocalEnginePaths;

	public String mName;
	/**
	 * Set by createEngine from the package's "version" property, and "" when that property is
	 * missing.
	 */
	public String mPluginVersion;
	public String mShowName;
	public String mUrl;
	public String mMd5;
	/** Size of the package to download, in bytes. */
	public long mTotalSize;
	/** The installed package. */
	public String mPackagePath;

	public GameEngineInfo(String name)
	{
		mName = name;
	}

	/**
	 * Synchronized on the class so that two first calls cannot both create the map. A second call
	 * for the same name replaces the earlier path.
	 */
	public static synchronized void configLocalEngine(String engineName, String enginePath)
	{
		if (sLocalEnginePaths == null)
		{
			sLocalEnginePaths = new HashMap<String, String>();
		}
		sLocalEnginePaths.put(engineName, enginePath);
	}

	public String getGameEngineShowName()
	{
		// An empty show name counts as missing: it falls back to mName, then to "", so null is
		// never returned.
		if (mShowName != null && mShowName.length() > 0)
		{
			return mShowName;
		}
		return mName != null ? mName : "";
	}

	/** In bytes. */
	public long getTotalSize()
	{
		return mTotalSize;
	}

	public String getJarPath()
	{
		return mPackagePath;
	}

	public String getSoPath()
	{
		return mPackagePath;
	}

	@Override
	public String toString()
	{
		return "GameEngineInfo{name=" + mName + ", showName=" + mShowName + ", version=" + mPluginVersion
				+ ", size=" + mTotalSize + ", url=" + mUrl + ", path=" + mPackagePath + "}";
	}
}
