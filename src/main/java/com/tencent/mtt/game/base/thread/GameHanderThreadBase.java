/*
 * Tells whether the calling thread runs the main looper; a thread with no looper answers false.
 */
package com.tencent.mtt.game.base.thread;

import android.os.Looper;

public class GameHanderThreadBase
{
	public static boolean isMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
