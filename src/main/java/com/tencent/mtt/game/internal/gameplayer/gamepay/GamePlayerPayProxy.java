/*
 * Keeps the IGamePlayerService passed at construction in a final field, fixed for the proxy's
 * lifetime; a null service is stored as given.
 */
package com.tencent.mtt.game.internal.gameplayer.gamepay;

import com.tencent.mtt.game.export.IGamePlayerService;

/** The player's side of the pay service: holds the service the host set. */
public class GamePlayerPayProxy
{
	private final IGamePlayerService mService;

	public GamePlayerPayProxy(IGamePlayerService service)
	{
		mService = service;
	}
}
