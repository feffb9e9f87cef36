/*
 * Keeps the IGamePlayerService passed at construction in a final field, fixed for the proxy's
 * lifetime; a null service is stored as given.
 */
package com.tencent.mtt.game.internal.gameplayer.login;

import com.tencent.mtt.game.export.IGamePlayerService;

/** The player's side of the account service: holds the service the host set. */
public class GamePlayerLoginProxy
{
	private final IGamePlayerService mService;

	public GamePlayerLoginProxy(IGamePlayerService service)
	{
		mService = service;
	}
}
