/*
 * Tests GameWupRequestProxy and stat sending against the shared test server, whose registered
 * "baseEcho" call echoes a request's "echo" object or refuses with the code given in "fail". send
 * is treated as synchronous, since results are read right after it returns, and request as
 * asynchronous, with the response filled from public fields on a worker thread. Failures reach the
 * callback that matches where they happened: a server refusal, an unknown call, or an unreachable
 * server.
 */
package com.tencent.mtt.game.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.tencent.mtt.game.base.data.GameRefreshTokenRequest;
import com.tencent.mtt.game.base.data.HostAccountToken;
import com.tencent.mtt.game.base.data.ToastOnMenuInfo;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import gameserver.GameServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class GameWupRequestProxyTest
{
	private GameServer server;
	/**
	 * Written by the callback on the delivering thread and read by the test thread.
	 */
	private volatile Thread resultThread;
	private final List<Object> answers = new CopyOnWriteArrayList<Object>();
	/**
	 * Records each outcome as a string, or records the response object itself, so a test can
	 * compare the outcomes in order.
	 */
	private final IGameRequestCallback<Object, ToastOnMenuInfo> callback = new IGameRequestCallback<Object, ToastOnMenuInfo>()
	{
		public void onServiceNotAvailable(Object req)
		{
			answers.add("unavailable");
		}

		public void onRequestFailed(Object req, int status, String message)
		{
			answers.add("request " + status);
		}

		public void onResponseFailed(Object req, int code, String msg)
		{
			answers.add("response " + code + " " + msg);
		}

		public void onReceivedResult(Object req, ToastOnMenuInfo rsp)
		{
			resultThread = Thread.currentThread();
			answers.add(rsp == null ? "empty" : rsp);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		// Set in every test, because failuresReachTheirCallbacks replaces the application context.
		GameEnvUtils.setApplicationContext(RuntimeEnvironment.getApplication());
		server = GameServer.shared();
		server.register("baseEcho", new GameServer.Call()
		{
			public JSONObject answer(GameServer s, JSONObject req) throws Exception
			{
				// A "fail" field becomes a Failure carrying that code and the message "refused";
				// without an "echo" field the answer is null.
				if (req.has("fail"))
				{
					throw new GameServer.Failure(req.getInt("fail"), "refused");
				}
				return req.optJSONObject("echo");
			}
		});
	}

	@Test
	public void requestSendsPublicFieldsAndFillsTheResponseOnTheWorkerThread() throws Exception
	{
		GameRefreshTokenRequest req = new GameRefreshTokenRequest();
		req.gameId = "g1";
		req.isRetry = true;
		req.token = new HostAccountToken();
		req.token.type = 2;
		req.bindObj = new Object();
		GameWupRequestProxy.send("baseEcho", req, ToastOnMenuInfo.class, true, callback);
		// The last request the server received is the one just sent.
		JSONObject sent = server.received.get(server.received.size() - 1);
		assertEquals("g1", sent.getString("gameId"));
		// The sandbox field carries the boolean argument passed to send, which is true here.
		assertTrue(sent.getBoolean("isRetry") && sent.getBoolean("sandbox"));
		assertEquals(2, sent.getJSONObject("token").getInt("type"));
		// bindObj is left out of the sent fields, while the nested token object is sent.
		assertFalse(sent.has("bindObj"));
		// The echo was null, so the callback got a null response, which is recorded as "empty".
		assertEquals("empty", answers.get(0));

		answers.clear();
		// The unmatched "other" field must not break the fill, and a JSON null must leave qbid
		// null.
		JSONObject echo = new JSONObject("{\"menuItem\":3,\"title\":\"t\",\"gameIdList\":[\"a\",\"b\"],\"qbid\":null,\"other\":1}");
		GameWupRequestProxy.request("baseEcho", new JSONObject().put("echo", echo), ToastOnMenuInfo.class, false, callback);
		waitForAnswer();
		ToastOnMenuInfo rsp = (ToastOnMenuInfo) answers.get(0);
		assertEquals(3, rsp.menuItem);
		assertEquals("t", rsp.title);
		assertEquals(Arrays.asList("a", "b"), rsp.gameIdList);
		assertEquals(null, rsp.qbid);
		assertNotSame(Looper.getMainLooper().getThread(), resultThread);
		assertFalse(server.received.get(server.received.size() - 1).getBoolean("sandbox"));
	}

	@Test
	public void failuresReachTheirCallbacks() throws Exception
	{
		GameWupRequestProxy.send("baseEcho", new JSONObject().put("fail", 7), ToastOnMenuInfo.class, false, callback);
		GameWupRequestProxy.send("baseNoSuchCall", new JSONObject(), ToastOnMenuInfo.class, false, callback);
		final Resources res = RuntimeEnvironment.getApplication().getResources();
		// Every string resource read through this context is an address on port 1 of the loopback
		// address, where nothing listens, so the request cannot reach a server.
		Context closedServer = new ContextWrapper(RuntimeEnvironment.getApplication())
		{
			@Override
			public Resources getResources()
			{
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
				{
					@Override
					public String getString(int id)
					{
						return "http://127.0.0.1:1/";
					}
				};
			}
		};
		GameEnvUtils.setApplicationContext(closedServer);
		GameWupRequestProxy.send("baseEcho", new JSONObject(), ToastOnMenuInfo.class, false, callback);
		// Each send has called back before returning, so the answers come in send order: a
		// refusal, the unknown call's 404, then the unreachable server.
		assertEquals(Arrays.asList("response 7 refused", "request 404", "unavailable"), answers);
	}

	@Test
	public void userBehaviorStatIsSentWithTheRegisteredGame() throws Exception
	{
		GamePlayerStatistics.getInstance().registerGame("baseGame");
		GamePlayerStatistics.getInstance().registerChannel("baseCh");
		GameStatUtils.doUserBehaviorStat("BASE01");
		// Deregistering right after the stat call must not strip the game and channel from the
		// stat already raised.
		GamePlayerStatistics.getInstance().deRegister();
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				synchronized (server.stats)
				{
					for (JSONObject stat : server.stats)
					{
						if ("BASE01".equals(stat.optString("behavior")) && "baseGame".equals(stat.optString("gameId"))
								&& "baseCh".equals(stat.optString("channel")))
						{
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	private void waitForAnswer() throws Exception
	{
		Wait.until(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !answers.isEmpty();
			}
		});
	}
}
