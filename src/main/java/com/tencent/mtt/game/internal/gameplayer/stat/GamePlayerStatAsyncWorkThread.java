/*
 * A single statistics worker thread for the whole process, created on first use.
 */
package com.tencent.mtt.game.internal.gameplayer.stat;

import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;

/** The statistics worker thread: stat events are built and sent here, one after another. */
public class GamePlayerStatAsyncWorkThread extends GamePlayerAsyncWorkThread
{
	private static GamePlayerStatAsyncWorkThread sInstance;

	private GamePlayerStatAsyncWorkThread()
	{
		super("GamePlayerStatAsyncWorkThread");
	}

	/**
	 * Synchronized, so two threads making the first call at once still get one and the same
	 * instance.
	 */
	public static synchronized GamePlayerStatAsyncWorkThread getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GamePlayerStatAsyncWorkThread();
		}
		return sInstance;
	}
}
