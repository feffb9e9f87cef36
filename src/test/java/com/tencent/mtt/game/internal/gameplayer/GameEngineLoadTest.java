/*
 * Each test runs GamePlayer with a config for one test game and waits, by polling the steps a
 * Client records, for a given step to appear; the full loads wait for step 8. The server and its
 * counters are shared by all tests, so counts are taken as differences from a baseline, and
 * tearDown resets the static state a test changes.
 */
package com.tencent.mtt.game.internal.gameplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.export.IGamePlayerClient;
import com.tencent.mtt.game.export.IGamePlayerClientExtension;
import com.tencent.smtt.gameengine.StandInGameEngine;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import testutil.Wait;

/** Engine loads through GamePlayer: download, install, reuse, host consent, space, local package, failures. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineLoadTest
{
	/**
	 * Its byte length is both the final progress of step 2 and the size the host is asked about.
	 */
	private static final File PACKAGE = new File(GameServer.DATA_DIR, "engines/standin.zip");

	private GameServer server;
	private Context app;

	/** Records the steps (a repeated step once), each step's progress and engine name, and the attached view. */
	static class Client implements IGamePlayerClient
	{
		/**
		 * The steps in order, with an immediate repeat recorded once; progress and names keep each
		 * step's last value.
		 */
		final List<Integer> steps = new ArrayList<Integer>();
		final Map<Integer, Integer> progress = new HashMap<Integer, Integer>();
		final Map<Integer, String> names = new HashMap<Integer, String>();
		View attached;
		/** When set, the download is paused as soon as it starts. */
		GamePlayer pauseAtDownload;
		/** When set, the load is started again once, as soon as its download starts. */
		GamePlayer retryAtDownload;

		public void doAttachGameView(View view, JSONObject args)
		{
			attached = view;
		}

		public void doDetachGameView(View view, JSONObject args)
		{
			attached = null;
		}

		public void doCloseGamePlayer(JSONObject args)
		{
		}

		public boolean doOpenUrl(String url, JSONObject args)
		{
			return false;
		}

		public void onGamePrepareProgress(int step, int progress, String name, GameEngineLoaderDelegate delegate, JSONObject args)
		{
			// The previous step is compared after unboxing, so 1, 2, 2, 3 is kept as 1, 2, 3,
			// while 1, 2, 1 stays as it is.
			if (steps.isEmpty() || steps.get(steps.size() - 1) != step)
			{
				steps.add(step);
			}
			this.progress.put(step, progress);
			names.put(step, name);
			if (step == 2 && pauseAtDownload != null)
			{
				pauseAtDownload.pauseDownload();
			}
			if (step == 2 && retryAtDownload != null)
			{
				// Cleared before the retry, so the restarted load's own step 2 does not retry
				// again.
				GamePlayer player = retryAtDownload;
				retryAtDownload = null;
				player.retry();
			}
		}
	}

	@Before
	public void setUp() throws Exception
	{
		server = GameServer.shared();
		app = RuntimeEnvironment.getApplication();
		GameEnvUtils.setApplicationContext(app);
		// Wi-Fi by default; the mobile test switches it.
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown()
	{
		// Static and shared state outlives a test, so it is reset here.
		GameEngineInfo.sLocalEnginePaths = null;
		server.down = false;
	}

	@Test
	public void firstStartDownloadsTheEngineAndSecondStartUsesIt() throws Exception
	{
		// The server is shared across tests, so downloads are counted as a difference from this
		// baseline.
		int served = downloads();
		Client client = new Client();
		GamePlayer player = new GamePlayer(app, client);
		player.run(runConfig("standin", false));
		waitFor(client, 8);
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), client.steps.subList(0, 5));
		// Step 2 ends with a progress equal to the package's byte count, and step 3 ends at 100.
		assertEquals((int) PACKAGE.length(), (int) client.progress.get(2));
		assertEquals("StandIn", client.names.get(2));
		assertEquals(100, (int) client.progress.get(3));
		assertSame(StandInGameEngine.last.view, client.attached);
		assertEquals(served + 1, downloads());

		// After reset, a new client runs the same config: the installed engine skips steps 2 to 4,
		// and nothing is downloaded again.
		player.reset();
		Client second = new Client();
		player.setGamePlayerClient(second);
		player.run(runConfig("standin", false));
		waitFor(second, 8);
		assertEquals(Arrays.asList(1, 5), second.steps.subList(0, 2));
		assertEquals(served + 1, downloads());
		assertEquals("1.0.2", player.getPluginVersion());
	}

	@Test
	public void pausedDownloadIsCanceledAndRetryFinishesTheLoad() throws Exception
	{
		Client client = new Client();
		GamePlayer player = new GamePlayer(app, client);
		client.pauseAtDownload = player;
		player.run(runConfig("standin", false));
		waitFor(client, 2);
		Thread.sleep(500);
		// Runs the callbacks posted to the main looper before the steps are read; the pause ends
		// the load at step -1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(1, 2, -1), client.steps);
		client.pauseAtDownload = null;
		// the load a retry replaces while it downloads stops without reporting
		client.retryAtDownload = player;
		player.retry();
		waitFor(client, 8);
		// The first retry's load reaches step 2, is then replaced by the nested retry and reports
		// nothing more; the replacing load goes on to step 3 and beyond.
		assertEquals(Arrays.asList(1, 2, -1, 1, 2, 1, 2, 3), client.steps.subList(0, 8));
	}

	@Test
	public void mobileDownloadAsksTheHostAndNoCancels() throws Exception
	{
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		int served = downloads();
		// Stays -1 unless the host is asked; it becomes the size when ask is true and 0 when ask
		// is false.
		final long[] asked = new long[] {-1};
		Client client = new Client();
		GamePlayer player = new GamePlayer(app, client);
		player.setGamePlayerClientExtension(new IGamePlayerClientExtension()
		{
			public void onNeedDownloadEngine(long size, boolean ask, IGamePlayerClient.GameEngineLoaderDelegate delegate, ValueCallback<Boolean> startDownload)
			{
				asked[0] = ask ? size : 0;
				// false declines the download, so the load ends at step -1 and the server serves
				// nothing.
				startDownload.onReceiveValue(false);
			}
		});
		player.run(runConfig("standin", false));
		waitFor(client, -1);
		assertEquals(PACKAGE.length(), asked[0]);
		assertEquals(Arrays.asList(1, -1), client.steps);
		assertEquals(served, downloads());
	}

	@Test
	public void tooLittleSpaceStopsBeforeTheDownload() throws Exception
	{
		Context smallDisk = new ContextWrapper(app)
		{
			@Override
			public Context getApplicationContext()
			{
				// Returning itself makes code that goes through the application context still see
				// the small files dir, whose usable space is 1000 bytes.
				return this;
			}

			@Override
			public File getFilesDir()
			{
				return new File(super.getFilesDir().getPath())
				{
					@Override
					public long getUsableSpace()
					{
						return 1000;
					}
				};
			}
		};
		Client client = new Client();
		new GamePlayer(smallDisk, client).run(runConfig("standin", false));
		waitFor(client, -3);
		// Step -3 follows step 1 directly, so no download starts.
		assertEquals(Arrays.asList(1, -3), client.steps);
	}

	@Test
	public void localEngineInstallsWithoutTheServerAndStaysUsableOffline() throws Exception
	{
		// A copy of the package in the cache dir, handed to useLocalEngine by its path.
		File local = new File(app.getCacheDir(), "my-standin.zip");
		Files.copy(PACKAGE.toPath(), local.toPath());
		int asked = engineInfoRequests();
		Client client = new Client();
		GamePlayer player = new GamePlayer(app, client);
		player.useLocalEngine("standin", local.getPath());
		player.run(runConfig("standin", false));
		waitFor(client, 8);
		// Steps 2 and 3 are skipped, and no engineInfo request reaches the server.
		assertEquals(Arrays.asList(1, 4, 5), client.steps.subList(0, 3));
		assertEquals(asked, engineInfoRequests());
		JSONObject info = (JSONObject) player.invokeMiscMethod("x5gameframework_getEngineInfo", null);
		assertEquals("1.0.2", info.getString("version"));
		assertEquals(StandInGameEngine.class.getName(), info.getString("engineClass"));

		// With the local path cleared and the server down, a new player still loads the installed
		// engine, going from step 1 to step 5.
		GameEngineInfo.sLocalEnginePaths = null;
		server.down = true;
		Client offline = new Client();
		new GamePlayer(app, offline).run(runConfig("standin", false));
		waitFor(offline, 5);
		assertEquals(Arrays.asList(1, 5), offline.steps.subList(0, 2));
	}

	@Test
	public void unknownEngineFails() throws Exception
	{
		Client client = new Client();
		// Without local debug the unknown engine ends at step -1; with local debug it ends at step
		// -5, and no view is attached.
		new GamePlayer(app, client).run(runConfig("nosuch", false));
		waitFor(client, -1);
		Client debug = new Client();
		new GamePlayer(app, debug).run(runConfig("nosuch", true));
		waitFor(debug, -5);
		assertEquals(null, debug.attached);
	}

	/**
	 * The game URL points at a page the test server serves below its files path.
	 */
	private JSONObject runConfig(String engineName, boolean localDebug) throws Exception
	{
		return new JSONObject().put("gameId", "t1").put("engineName", engineName).put("gameName", "Test game")
				.put("gameIconUrl", "").put("gameUrl", server.baseUrl() + "files/games/1001/index.html").put("localDebug", localDebug);
	}

	private void setNetwork(int type)
	{
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's shadow reports this network type as the active, connected network.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private int downloads()
	{
		return count(server.filesServed, "files/engines/standin.zip");
	}

	/**
	 * Counts the requests whose "func" is "engineInfo", copying the func names under the list's
	 * lock first.
	 */
	private int engineInfoRequests()
	{
		List<String> funcs = new ArrayList<String>();
		synchronized (server.received)
		{
			for (JSONObject request : server.received)
			{
				funcs.add(request.optString("func"));
			}
		}
		return count(funcs, "engineInfo");
	}

	private static int count(List<String> list, String value)
	{
		// Iterates while holding the list's lock, the same way the server lists are read elsewhere
		// in these tests.
		synchronized (list)
		{
			int n = 0;
			for (String item : list)
			{
				n += value.equals(item) ? 1 : 0;
			}
			return n;
		}
	}

	/**
	 * Polls until the step has been recorded at any position.
	 */
	private static void waitFor(final Client client, final int step) throws Exception
	{
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return client.steps.contains(step);
			}
		});
	}
}
