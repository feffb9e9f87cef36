package com.tencent.mtt.game.internal.gameplayer.stat;

import android.os.Handler;
import android.os.HandlerThread;

/** The statistics worker thread: stat events are built and sent here, one after another. */
public class GamePlayerStatAsyncWorkThread
{
	private static GamePlayerStatAsyncWorkThread sInstance;

	private final Handler mHandler;

	private GamePlayerStatAsyncWorkThread()
	{
		HandlerThread thread = new HandlerThread("GamePlayerStatAsyncWorkThread");
		thread.start();
		mHandler = new Handler(thread.getLooper());
	}

	public static synchronized GamePlayerStatAsyncWorkThread getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GamePlayerStatAsyncWorkThread();
		}
		return sInstance;
	}

	public void post(Runnable runnable)
	{
		mHandler.post(runnable);
	}
}
