/*
 * Wraps the View alpha and translation setters in static helpers, each of which calls the View
 * method directly.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.view.View;

/**
 * The few view properties the loading view animates, set directly on the view.
 */
public class ViewCompat
{
	/**
	 * Callers use these in place of View calls, so every animated property goes through one place.
	 */
	public static void setAlpha(View view, float alpha)
	{
		view.setAlpha(alpha);
	}

	public static void setTranslationX(View view, float translationX)
	{
		view.setTranslationX(translationX);
	}

	public static void setTranslationY(View view, float translationY)
	{
		view.setTranslationY(translationY);
	}
}
