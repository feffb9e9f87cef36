/*
 * Debug logging that passes tag and message straight to Android's Log.d.
 */
package com.tencent.mtt.game.base.utils;

import android.util.Log;

public class GameLogUtils
{
	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}
}
