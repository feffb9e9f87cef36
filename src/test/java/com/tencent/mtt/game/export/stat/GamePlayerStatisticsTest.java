/*
 * Checks that quality stats carry the game and channel that were registered when each stat was
 * raised. A sync stat is on the test server when the call returns, and an async one raised just
 * before deRegister still carries the ids. Later stats go without the ids, unless the event sets
 * its own game id.
 */
package com.tencent.mtt.game.export.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tencent.mtt.game.export.GameRuntimeEnv;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;

import gameserver.GameServer;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class GamePlayerStatisticsTest
{
	@Test
	public void sendsRegisteredGameAndChannelUntilDeRegister() throws Exception
	{
		final GameServer server = GameServer.shared();
		// Built only for what its constructor sets up with the application; the instance is not
		// kept.
		new GameRuntimeEnv(RuntimeEnvironment.getApplication());
		GamePlayerStatistics stats = GamePlayerStatistics.getInstance();
		stats.registerGame("g-stat");
		stats.registerChannel("ch-stat");

		// sync: on the server before the call returns
		GameStatEventInfo sync = GameStatEventInfo.createErrorStatEvent(9901, 405, 11, "expired", 3, 20L);
		sync.mIsSync = true;
		stats.statGameQuality(sync, "app-1");
		// No wait is needed here, because mIsSync makes the stat reach the server within
		// statGameQuality.
		List<JSONObject> got = server.statsOfType(9901);
		assertEquals(1, got.size());
		// The asserts below tie 405 to eventResult, 11 to extraErrCode and 3 to phase, and "app-1"
		// becomes appid.
		JSONObject stat = got.get(0);
		assertEquals("g-stat", stat.getString("gameId"));
		assertEquals("ch-stat", stat.getString("channel"));
		assertEquals("app-1", stat.getString("appid"));
		assertEquals(405, stat.getInt("eventResult"));
		assertEquals(11, stat.getInt("extraErrCode"));
		assertEquals(3, stat.getInt("phase"));

		// async: keeps the ids registered when it was raised, though deRegister follows at once
		stats.statGameQuality(GameStatEventInfo.createTriggerStatEvent(9902));
		stats.deRegister();
		waitFor(server, 9902);
		assertEquals("g-stat", server.statsOfType(9902).get(0).getString("gameId"));
		assertEquals("ch-stat", server.statsOfType(9902).get(0).getString("channel"));

		// after deRegister: still sent, without the ids; an event's own game id wins
		stats.statGameQuality(GameStatEventInfo.createSuccessStatEvent(9903));
		GameStatEventInfo own = GameStatEventInfo.createSuccessStatEvent(9904);
		own.gameId = "g-own";
		stats.statGameQuality(own);
		waitFor(server, 9903);
		waitFor(server, 9904);
		assertFalse(server.statsOfType(9903).get(0).has("gameId"));
		assertFalse(server.statsOfType(9903).get(0).has("channel"));
		assertEquals("g-own", server.statsOfType(9904).get(0).getString("gameId"));
	}

	/**
	 * Waits until exactly one stat of the type is on the server; a duplicate would keep the
	 * condition false.
	 */
	private static void waitFor(final GameServer server, final int type) throws Exception
	{
		Wait.until(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return server.statsOfType(type).size() == 1;
			}
		});
	}
}
