/*
 * unhook only writes a debug log line and keeps no state, so each call has the same effect, with
 * or without an engine run before it.
 */
package com.tencent.mtt.game.internal.gameplayer.gameengine.sandbox;

import com.tencent.mtt.game.base.utils.GameLogUtils;

/**
 * Undoes what an engine run hooked into the process. The engines of this player are created from
 * the app's own class path (GamePlayerEngineManager) and install no hooks, so a stop has nothing to
 * undo; GamePlayer.onStop still calls unhook after every engine stop.
 */
public class SandboxManager
{
	public static void unhook()
	{
		GameLogUtils.d("SandboxManager", "unhook: no hooks installed");
	}
}
