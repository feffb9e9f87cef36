/*
 * Reads density and screen size from Resources.getSystem(), and the SDK level from Build.
 */
package com.tencent.mtt.game.base.utils;

import android.content.res.Resources;
import android.os.Build;

/** Display metrics of the system resources, so static initialisers need no context. */
public class GameDeviceUtils
{
	public static int dip2px(float dip)
	{
		// Rounds to the nearest pixel for positive values: 3 dip at density 1.5 gives 4.5 + 0.5 =
		// 5 px.
		return (int) (dip * getDensity() + 0.5f);
	}

	public static float getDensity()
	{
		return Resources.getSystem().getDisplayMetrics().density;
	}

	public static int getWidth()
	{
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getHeight()
	{
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	public static int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}
}
