/*
 * Looks up resources of the application context's package by name, so GameEnvUtils must already
 * hold that context. getIdentifier yields 0 for an unknown name, and getString or getDrawable then
 * throws Resources.NotFoundException.
 */
package com.tencent.mtt.game.base.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Resources of the app package, found by name. */
public class GameResUtils
{
	public static String getString(String name)
	{
		Context context = GameEnvUtils.getApplicationContext();
		return context.getString(getIdentifier(context, name, "string"));
	}

	public static Drawable getDrawable(String name)
	{
		Context context = GameEnvUtils.getApplicationContext();
		return context.getResources().getDrawable(getIdentifier(context, name, "drawable"));
	}

	private static int getIdentifier(Context context, String name, String type)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
