/*
 * Holds a fixed environment mode. Constructing one also installs the application context that
 * static utilities such as GameResUtils depend on.
 */
package com.tencent.mtt.game.export;

import android.content.Context;

import com.tencent.mtt.game.base.utils.GameEnvUtils;

/**
 * Where the player runs. Mode 0: the player has the window to itself; mode 1: it runs inside the
 * host window and can be minimised. Creating one hands the application context to GameEnvUtils,
 * so the static utilities work once a player view exists.
 */
public class GameRuntimeEnv
{
	private final int envMode;

	public GameRuntimeEnv(Context context)
	{
		this(context, 0);
	}

	public GameRuntimeEnv(Context context, int envMode)
	{
		this.envMode = envMode;
		// The application context is handed on rather than the given context, so passing an
		// Activity does not hand that Activity on.
		GameEnvUtils.setApplicationContext(context.getApplicationContext());
	}

	public int getEnvMode()
	{
		return envMode;
	}
}
