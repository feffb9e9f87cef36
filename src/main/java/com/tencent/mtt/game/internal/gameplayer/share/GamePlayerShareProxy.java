package com.tencent.mtt.game.internal.gameplayer.share;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.export.IGamePlayerDefaultService;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameInfo;
import com.tencent.mtt.game.internal.gameplayer.GamePlayer;

import org.json.JSONObject;

/** Shares through the host: the share JSON goes to the host client behind the player's default service. */
public class GamePlayerShareProxy
{
	private final GamePlayer mGamePlayer;

	public GamePlayerShareProxy(GamePlayer gamePlayer)
	{
		mGamePlayer = gamePlayer;
	}

	public void share(String shareJson, ValueCallback<JSONObject> callback, GameInfo gameInfo)
	{
		IGamePlayerService service = mGamePlayer.getGamePlayerService();
		if (service instanceof IGamePlayerDefaultService)
		{
			IGamePlayerDefaultServiceClient client = ((IGamePlayerDefaultService) service).getClientInHost();
			if (client != null)
			{
				client.doShare(shareJson, callback);
				return;
			}
		}
		GameLogUtils.d("GamePlayerShareProxy", "share dropped, no host client for " + (gameInfo != null ? gameInfo.gameId : null));
	}
}
