/*
 * Bridges a game's share request to the host. The service is read once from the player when the
 * proxy is built, then checked on every share call. The callback can only reach the host client:
 * when there is none, the request is logged with the game id and the callback is never called.
 */
package com.tencent.mtt.game.internal.gameplayer.share;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.export.IGamePlayerDefaultService;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.utils.info.GameInfo;
import com.tencent.mtt.game.internal.gameplayer.GamePlayer;

import org.json.JSONObject;

/**
 * Shares through the host: the share JSON goes to the host client behind the default service the
 * player had when this proxy was made (the player drops its service on every stop; the proxy stays).
 */
public class GamePlayerShareProxy
{
	private final IGamePlayerService mService;

	public GamePlayerShareProxy(GamePlayer gamePlayer)
	{
		mService = gamePlayer.getGamePlayerService();
	}

	public void share(String shareJson, ValueCallback<JSONObject> callback, GameInfo gameInfo)
	{
		// Both checks run on each call, because the same service may have no host client at one
		// call and have one at a later call.
		if (mService instanceof IGamePlayerDefaultService && ((IGamePlayerDefaultService) mService).getClientInHost() != null)
		{
			((IGamePlayerDefaultService) mService).getClientInHost().doShare(shareJson, callback);
		} else
		{
			// gameInfo must be non-null on this path, since its gameId is read for the log line.
			GameLogUtils.d("GamePlayerShareProxy", "share dropped, no host client for " + gameInfo.gameId);
		}
	}
}
