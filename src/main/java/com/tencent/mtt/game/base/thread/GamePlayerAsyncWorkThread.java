/*
 * Wraps one HandlerThread whose looper runs posted runnables in order, one at a time, so a long
 * task delays everything posted after it. getInstance lazily makes the shared instance.
 */
package com.tencent.mtt.game.base.thread;

import android.os.Handler;
import android.os.HandlerThread;

/** The player's worker thread: server calls and other blocking work run here, one after another. */
public class GamePlayerAsyncWorkThread
{
	private static GamePlayerAsyncWorkThread sInstance;

	private final Handler mHandler;

	protected GamePlayerAsyncWorkThread(String name)
	{
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		// getLooper blocks until the started thread has prepared its looper, so the handler is
		// ready when the constructor returns.
		mHandler = new Handler(thread.getLooper());
	}

	public static synchronized GamePlayerAsyncWorkThread getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GamePlayerAsyncWorkThread("GamePlayerAsyncWorkThread");
		}
		return sInstance;
	}

	public void post(Runnable runnable)
	{
		mHandler.post(runnable);
	}
}
