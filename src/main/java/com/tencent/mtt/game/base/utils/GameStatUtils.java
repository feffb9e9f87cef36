package com.tencent.mtt.game.base.utils;

import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;

import org.json.JSONException;
import org.json.JSONObject;

/** User behaviour statistics: one "stat" call per behaviour code, on the worker thread. */
public class GameStatUtils
{
	/** Sends {behavior, gameId, channel}, with the game id and channel registered in GamePlayerStatistics. */
	public static void doUserBehaviorStat(String code)
	{
		GamePlayerStatistics statistics = GamePlayerStatistics.getInstance();
		JSONObject stat = new JSONObject();
		try
		{
			stat.put("behavior", code);
			stat.put("gameId", statistics.getGameId());
			stat.put("channel", statistics.getChannel());
		} catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		GameWupRequestProxy.request("stat", stat, JSONObject.class, false, (IGameRequestCallback<JSONObject, JSONObject>) null);
	}
}
