/*
 * Runs games end to end through the example host's player view against the shared game server, and
 * inspects the engine through StandInGameEngine.last, which records its view, config, events and
 * invoked callbacks. Tests call run, then wait on the lines the host received, the server's stats
 * or requests, or the worker thread, since loading answers arrive from other threads and are
 * posted to the main looper. The server is shared across tests, so stats are only searched past a
 * mark taken in the constructor and moved when a test starts a second game.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import static com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingControllerTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayerScreenChangeListener;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.smtt.gameengine.StandInGameEngine;

import example.ExampleHost;
import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class GamePlayerViewImplTest
{
	private final GameServer server;
	private final ExampleHost host;
	private int stats;

	public GamePlayerViewImplTest() throws Exception
	{
		server = GameServer.shared();
		// Mark into the shared stats list; waitStat looks only past it, so stats sent by earlier
		// tests never match.
		stats = server.stats.size();
		// as after a touch on a device: no view gets focus by itself
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// A fresh host activity for each test, built through the full setup sequence.
		host = Robolectric.buildActivity(ExampleHost.class).setup().get();
	}

	@Test
	public void runsCatalogueGamesWithOrientationScreenModesAndStats() throws Exception
	{
		final StringBuilder screens = new StringBuilder();
		host.player.setScreenChangedListener(new IGamePlayerScreenChangeListener()
		{
			public void onScreenChanged(int oldMode, int newMode)
			{
				// Each change appends the old and the new mode, so 0 to 2 and then 2 to 1 reads
				// "02 21 ".
				screens.append(oldMode).append(newMode).append(' ');
			}
		});
		run("1001");
		// The information text shows right after run, before any step reaches the host.
		assertNotNull(find(host.player, "正在获取游戏信息"));
		waitHost("step 8");
		// The first line the host received is step 1 with a 0 value.
		assertTrue(host.received.get(0).startsWith("step 1 0 "));
		assertFalse(host.player.isLoadingViewShowing());
		// Once loading ends, the engine's view sits directly in the player.
		assertSame(host.player, StandInGameEngine.last.view.getParent());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
		assertEquals("1001", host.player.getRunningGame().getString("gameId"));
		waitStat(10, 1, 0);
		waitStat(10, 2, 0);
		waitStat(12, 2, 5);

		// the menu is prepared before the next run (a run drops the menu the preparation adds)
		waitMenu();
		// another game (a reset first), in landscape; its load time counts from its own start
		host.received.clear();
		// Moves the mark past the first game's stats, so the load stat awaited next can only be
		// the second game's.
		stats = server.stats.size();
		long start = System.currentTimeMillis();
		run("1002");
		waitHost("step 8");
		// Its cost cannot exceed the wall time since this run began, which a cost counted from the
		// first game's start would.
		assertTrue(waitStat(10, 2, 0).getLong("cost") <= System.currentTimeMillis() - start);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
		// the second game's account service logs in
		final List<IGamePlayerService.LoginResult> login = new ArrayList<IGamePlayerService.LoginResult>();
		host.player.getGamePlayerService().login(new JSONObject().put("appid", "1002").put("loginType", "wx"), new ValueCallback<IGamePlayerService.LoginResult>()
		{
			public void onReceiveValue(IGamePlayerService.LoginResult result)
			{
				login.add(result);
			}
		});
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !login.isEmpty();
			}
		});
		assertEquals(0, login.get(0).result);

		StandInGameEngine engine = StandInGameEngine.last;
		// Mode 2 hides the player, releases the orientation request and pauses the engine; mode 1
		// restores all three.
		host.player.swichScreenMode(2);
		assertEquals(View.GONE, host.player.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.getRequestedOrientation());
		host.player.swichScreenMode(1);
		assertEquals(View.VISIBLE, host.player.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
		// Exactly one pause and one resume: the engine saw no other event during the two switches.
		assertEquals("[pause, resume]", engine.events.toString());
		assertEquals("02 21 ", screens.toString());
	}

	@Test
	public void runConfigWithoutNameShowsLoadErrorAndRetryRunsAgain() throws Exception
	{
		// The first catalogue entry, read from the server's data and run as a raw config instead
		// of a GameStartInfo.
		JSONObject config = new JSONObject(server.readData("games/catalogue.json")).getJSONArray("games").getJSONObject(0);
		String name = (String) config.remove("gameName");
		host.player.run(config);
		waitHost("step -6");
		assertNotNull(find(host.player, "网络状况不佳，请检查网络"));

		// The same JSONObject is changed in place; the reload runs with that object, so the engine
		// receives the restored name.
		config.put("gameName", name);
		find(host.player, " 重新加载 ").performClick();
		waitHost("step 8");
		assertEquals(name, StandInGameEngine.last.config.getString("gameName"));
	}

	@Test
	public void unknownGameRetriesInfoAndUnsupportedCpuCloses() throws Exception
	{
		run("9999");
		waitText("游戏信息获取失败");
		// Mark so that only requests sent after the reload click count.
		final int requests = server.received.size();
		find(host.player, " 重新加载 ").performClick();
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The text of the new requests must name the game id again.
				return server.received.subList(requests, server.received.size()).toString().contains("\"gameId\":\"9999\"");
			}
		});

		run("1003");
		waitText("该设备暂不能支持运行本游戏");
		find(host.player, " 关闭 ").performClick();
		// Close on the unsupported-device row reaches the host as a close line.
		waitHost("close ");
	}

	@Test
	public void resultsReachTheEngineAndExitStopsItAndCloses() throws Exception
	{
		run("1001");
		waitHost("step 8");
		StandInGameEngine engine = StandInGameEngine.last;
		host.player.sendResultToGame(3, new JSONObject().put("order", "o-1"));
		// onCustomResult received the result code and the data as JSON text.
		assertEquals(3, engine.invoked.get("onCustomResult").getInt("result"));
		assertEquals("{\"order\":\"o-1\"}", engine.invoked.get("onCustomResult").getString("data"));

		// exit while the menu is still being prepared: the menu it prepared is not shown
		host.player.exit();
		// Stopping the engine and removing its view happen within exit itself, before any looper
		// idle.
		assertTrue(engine.events.contains("stop"));
		assertNull(engine.view.getParent());
		waitHost("close ");
		waitWorker();
		// waitWorker lets any late worker answer post its work first, so the empty player is
		// checked after that work ran.
		assertEquals(0, host.player.getChildCount());
		// the running time, under an event type of its own
		waitStat(14, 2, -1);
	}

	@Test
	public void backWhileLoadingReportsErrorAndCloses() throws Exception
	{
		// back in the host while the game information loads: the late answer runs nothing
		run("1002");
		host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitHost("close true");
		waitWorker();
		assertEquals("[close true]", host.received.toString());

		// the same game again; the host refuses the engine download: loading stops at an error row
		host.allowEngineDownload = false;
		host.received.clear();
		run("1002");
		// The substring "step -" matches any negative step, the error the refused download ends
		// in.
		waitHost("step -");
		host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitHost("close true");
		waitStat(10, 0, -1);
	}

	private void run(String gameId)
	{
		GameStartInfo info = new GameStartInfo();
		info.gameId = gameId;
		host.player.run(info);
	}

	private void waitHost(final String line) throws Exception
	{
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Matches a substring of the whole list's text, so "close " also matches "close
				// true".
				return host.received.toString().contains(line);
			}
		});
	}

	private void waitMenu() throws Exception
	{
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return host.player.menuController != null && host.player.menuController.getView().getParent() != null;
			}
		});
	}

	/** Waits until the worker thread ran what it was given before, and the main looper what that posted. */
	private void waitWorker() throws Exception
	{
		final List<Boolean> ran = new ArrayList<Boolean>();
		GamePlayerAsyncWorkThread.getInstance().post(new Runnable()
		{
			public void run()
			{
				ran.add(true);
			}
		});
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !ran.isEmpty();
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitText(final String text) throws Exception
	{
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return find(host.player, text) != null;
			}
		});
	}

	/** Waits for a stat sent during this test with these values (phase -1: any) and a catalogue game's id. */
	private JSONObject waitStat(final int type, final int result, final int phase) throws Exception
	{
		final List<JSONObject> found = new ArrayList<JSONObject>();
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				for (JSONObject stat : server.stats.subList(stats, server.stats.size()))
				{
					// A negative phase skips the phase check; the gameId prefix keeps out stats of
					// ids such as 9999.
					if (stat.optInt("eventType") == type && stat.optInt("eventResult") == result && (phase < 0 || stat.optInt("phase") == phase)
							&& stat.optString("gameId").startsWith("100"))
					{
						// add always returns true, so this both records the match and ends the
						// wait.
						return found.add(stat);
					}
				}
				return false;
			}
		});
		// The first match past the mark, returned so tests can read fields such as cost.
		return found.get(0);
	}
}
