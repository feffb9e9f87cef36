/*
 * Lazily builds one shared factory and one GameHttpDownloadProxy. Both getters are synchronized,
 * so concurrent first calls still create only one of each, and every caller shares the proxy's
 * in-memory record of completed downloads.
 */
package com.tencent.mtt.game.base;

import com.tencent.mtt.game.base.interfaces.IGameDownloadProxy;

/** Hands out the player's shared facilities. */
public class GameBaseFacilityFactory
{
	private static GameBaseFacilityFactory sInstance;

	private IGameDownloadProxy mDownloadProxy;

	public static synchronized GameBaseFacilityFactory getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GameBaseFacilityFactory();
		}
		return sInstance;
	}

	/** The one download proxy, so that every caller sees the files it completed. */
	public synchronized IGameDownloadProxy getDownloadProxy()
	{
		if (mDownloadProxy == null)
		{
			mDownloadProxy = new GameHttpDownloadProxy();
		}
		return mDownloadProxy;
	}
}
