/*
 * Adds three things to the account calls of IGamePlayerService: the running game's start info,
 * auth info looked up by game id, and the host-side client.
 */
package com.tencent.mtt.game.export;

import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

/**
 * The player's own service: keeps the running game and reaches the host through its client.
 */
public interface IGamePlayerDefaultService extends IGamePlayerService
{
	void onGameStart(GameStartInfo startInfo);

	GameUserInfo getGameAuthInfo(String gameId);

	GameStartInfo getRunningGameInfo();

	IGamePlayerDefaultServiceClient getClientInHost();
}
