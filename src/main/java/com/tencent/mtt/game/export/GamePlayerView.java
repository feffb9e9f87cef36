/*
 * Abstract FrameLayout base offering only the Context constructor, so a concrete subclass is
 * required.
 */
package com.tencent.mtt.game.export;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view a host app puts in its Activity to run a game in.
 */
public abstract class GamePlayerView extends FrameLayout
{
	public GamePlayerView(Context context)
	{
		super(context);
	}
}
