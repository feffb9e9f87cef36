/*
 * Implements the host-facing game service. It mostly forwards each request to a GameLoginUtils
 * call, passing the host client and the context. onGameStart records the running game, and login
 * and refreshToken then pass that game on. login and getAvailableLoginType also forward the whole
 * request as text.
 */
package com.tencent.mtt.game.internal.gameservice;

import android.content.Context;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayerDefaultService;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;
import com.tencent.mtt.game.internal.gameservice.account.GameLoginUtils;

import org.json.JSONObject;

/**
 * The player's services for the host and the running game: the account calls go to
 * GameLoginUtils with the host's client and the running game. Requests name the game by "appid";
 * login takes "loginType" ("qq" or "wx"), "game_run_url", "appsigData" and "appsig"; refreshToken
 * takes "refreshToken" and "qbopenid" as login answered them.
 */
public class GamePlayerDefaultService implements IGamePlayerDefaultService
{
	private final Context context;
	private final IGamePlayerDefaultServiceClient client;
	/**
	 * Volatile because onGameStart may set it on a different thread from the requests that read
	 * it. It stays null until the first onGameStart.
	 */
	private volatile GameStartInfo runningGame;

	public GamePlayerDefaultService(Context context, IGamePlayerDefaultServiceClient client)
	{
		this.context = context;
		this.client = client;
	}

	@Override
	public void onGameStart(GameStartInfo startInfo)
	{
		runningGame = startInfo;
	}

	@Override
	public GameStartInfo getRunningGameInfo()
	{
		return runningGame;
	}

	@Override
	public IGamePlayerDefaultServiceClient getClientInHost()
	{
		return client;
	}

	@Override
	public GameUserInfo getGameAuthInfo(String gameId)
	{
		return GameAccountManager.getInstance().getGameAuthInfo(gameId);
	}

	@Override
	public void login(JSONObject request, ValueCallback<LoginResult> callback)
	{
		// Only loginType is read here. The whole request is passed on as its JSON text together
		// with the running game, so it can be null if no game has started.
		GameLoginUtils.doLogin(context, client, request.optString("loginType"), null, null, null, callback, request.toString(),
				runningGame);
	}

	@Override
	public void refreshToken(JSONObject request, ValueCallback<RefreshTokenResult> callback)
	{
		// doRefreshToken hands its three strings on as (gameId, refreshToken, qbOpenid).
		GameLoginUtils.doRefreshToken(client, request.optString("appid"), request.optString("refreshToken"),
				request.optString("qbopenid"), callback, null, runningGame);
	}

	@Override
	public void logout(JSONObject request, ValueCallback<LogoutResult> callback)
	{
		// logout gets neither the client nor the running game, only the request and the callback.
		GameLoginUtils.logout(request, callback);
	}

	@Override
	public void getAvailableLoginType(JSONObject request, ValueCallback<AvailableLoginTypeResult> callback)
	{
		// The game is named by "appid", and the full request text goes along with it.
		GameLoginUtils.doGetAvailableLoginType(context, client, request.optString("appid"), callback, request.toString());
	}

	@Override
	public void getUserInfo(JSONObject request, ValueCallback<UserInfoResult> callback)
	{
		// This call is not given the running game, unlike login and refreshToken.
		GameLoginUtils.doGetUserInfo(client, request.optString("appid"), request.optString("loginType"),
				null, callback, request.toString());
	}
}
