package com.tencent.mtt.game.base.utils;

import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/** User behaviour statistics: one "stat" call per behaviour code, on the worker thread. */
public class GameStatUtils
{
	public static void doUserBehaviorStat(String code)
	{
		JSONObject stat = new JSONObject();
		try
		{
			stat.put("behavior", code);
		} catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		GameWupRequestProxy.request("stat", stat, JSONObject.class, false, (IGameRequestCallback<JSONObject, JSONObject>) null);
	}
}
