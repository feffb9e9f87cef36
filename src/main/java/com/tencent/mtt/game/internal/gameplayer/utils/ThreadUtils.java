/*
 * Gets work onto the main thread, making a fresh main-looper Handler for each post.
 */
package com.tencent.mtt.game.internal.gameplayer.utils;

import android.os.Handler;
import android.os.Looper;

/** Main-thread helpers. */
public class ThreadUtils
{
	/** Runs the task at once when called on the main thread, else posts it to the main looper. */
	public static void runOnUiThread(Runnable task)
	{
		// On the main thread the task runs before this method returns; elsewhere it runs later.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			task.run();
		} else
		{
			new Handler(Looper.getMainLooper()).post(task);
		}
	}
}
