/*
 * Builds one JSON stat per event from the event's fields plus the registered ids and hands it to
 * post. post either sends it at once or queues it on the stat thread. send then calls
 * GameWupRequestProxy.send with no callback.
 */
package com.tencent.mtt.game.export.stat;

import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.internal.gameplayer.stat.GamePlayerStatAsyncWorkThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quality and user behaviour statistics: each event goes to the game server as one "stat" call, with the game id and
 * channel registered for the running game (cleared by deRegister). Events are sent on the stat
 * thread, or at once on the calling thread when event.mIsSync. Failures are logged and dropped.
 */
public class GamePlayerStatistics
{
	private static final String TAG = "GamePlayerStatistics";
	/**
	 * Created lazily under the class lock, so every caller shares one registration of game and
	 * channel.
	 */
	private static GamePlayerStatistics sInstance;

	/**
	 * volatile, so stats built on any thread see the latest registerGame, registerChannel or
	 * deRegister.
	 */
	private volatile String gameId;
	private volatile String channel;

	public static synchronized GamePlayerStatistics getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new GamePlayerStatistics();
		}
		return sInstance;
	}

	public void registerGame(String gameId)
	{
		this.gameId = gameId;
	}

	public void registerChannel(String channel)
	{
		this.channel = channel;
	}

	public void deRegister()
	{
		gameId = null;
		channel = null;
	}

	public void statGameQuality(GameStatEventInfo event)
	{
		statGameQuality(event, null);
	}

	public void statGameQuality(GameStatEventInfo event, String appid)
	{
		// built now, so the ids registered at the time of the event go with it
		JSONObject stat = new JSONObject();
		try
		{
			// org.json drops a key whose value is null, so null event fields are simply absent. If
			// a put throws, the fields put so far are still posted.
			stat.put("eventType", event.eventType);
			stat.put("eventResult", event.eventResult);
			stat.put("phase", event.phase);
			stat.put("loginType", event.loginType);
			stat.put("extraErrCode", event.extraErrCode);
			stat.put("expand", event.expand);
			stat.put("cost", event.cost);
			// The event's own gameId wins; e.g. event.gameId null with g1 registered sends g1.
			stat.put("gameId", event.gameId != null ? event.gameId : gameId);
			stat.put("qbopenid", event.qbopenid);
			stat.put("channel", channel);
			stat.put("appid", appid);
		} catch (JSONException e)
		{
			GameLogUtils.d(TAG, "stat dropped: " + e);
		}
		post(stat, event.mIsSync);
	}

	/** GameStatUtils.doUserBehaviorStat: {behavior, gameId, channel} with the registered ids. */
	public void statUserBehavior(String code)
	{
		JSONObject stat = new JSONObject();
		try
		{
			stat.put("behavior", code);
			stat.put("gameId", gameId);
			stat.put("channel", channel);
		} catch (JSONException e)
		{
			GameLogUtils.d(TAG, "stat dropped: " + e);
		}
		// Behaviour stats are always queued, never sent on the calling thread.
		post(stat, false);
	}

	private static void post(final JSONObject stat, boolean sync)
	{
		if (sync)
		{
			// Synchronous mode makes the whole HTTP call on the calling thread, so it must not be
			// used from the main thread.
			send(stat);
		} else
		{
			GamePlayerStatAsyncWorkThread.getInstance().post(new Runnable()
			{
				@Override
				public void run()
				{
					send(stat);
				}
			});
		}
	}

	private static void send(JSONObject stat)
	{
		try
		{
			// With a null callback, every server-side failure is only logged inside
			// GameWupRequestProxy. This catch adds runtime errors, such as a missing
			// game_server_url resource.
			GameWupRequestProxy.send("stat", stat, JSONObject.class, false, null);
		} catch (RuntimeException e)
		{
			GameLogUtils.d(TAG, "stat failed: " + e);
		}
	}
}
