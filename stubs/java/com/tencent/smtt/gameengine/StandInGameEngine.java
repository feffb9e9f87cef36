/*
 * Stand-in for the outside game engine (the real engine is not part of this project). The engine
 * package of the server stand-in names this class. It loads the game of the run config by fetching
 * its gameUrl on a worker thread (progress, then ready; a failed fetch reports a network error, all
 * on the main thread), shows a plain TextView with the game's name and state, loads again on
 * "reload_game", and records what the player asked of it in public fields for tests and the example.
 */
package com.tencent.smtt.gameengine;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInGameEngine implements IGameEngine
{
	/** The engine created last. */
	public static volatile StandInGameEngine last;

	/** In order: "pause", "resume", "stop" and the type of every message received (e.g. "hover_menu_show", "reload_game"). */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** Every method invoked, with its (last) parameters. */
	public final Map<String, Bundle> invoked = Collections.synchronizedMap(new LinkedHashMap<String, Bundle>());
	public JSONObject config;
	public TextView view;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private IGameEngineRuntimeProxy mRuntimeProxy;
	/** How many times the game was loaded: only the newest load reports. */
	private int mLoads;
	/** "loading", "ready" or "network error". */
	private String mGameState;
	private boolean mPaused;
	private boolean mStopped;

	public StandInGameEngine(Context context)
	{
		mContext = context;
		last = this;
	}

	@Override
	public void game_engine_set_runtime_proxy(IGameEngineRuntimeProxy proxy)
	{
		mRuntimeProxy = proxy;
	}

	@Override
	public void game_engine_init(String runJson)
	{
		try
		{
			config = new JSONObject(runJson);
		} catch (JSONException e)
		{
			throw new IllegalArgumentException("run config is not JSON: " + e.getMessage());
		}
		view = new TextView(mContext);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(24);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.rgb(0x20, 0x40, 0x60));
		loadGame();
	}

	@Override
	public View game_engine_get_view()
	{
		return view;
	}

	@Override
	public void game_engine_onPause()
	{
		events.add("pause");
		mPaused = true;
		show();
	}

	@Override
	public void game_engine_onResume()
	{
		events.add("resume");
		mPaused = false;
		show();
	}

	@Override
	public void game_engine_onStop()
	{
		events.add("stop");
		mStopped = true;
		show();
	}

	@Override
	public void game_engine_send_msg(JSONObject msg)
	{
		String type = msg.optString("type");
		events.add(type);
		if ("reload_game".equals(type) && config != null)
		{
			loadGame();
		}
	}

	@Override
	public Object game_engine_invoke_method(String name, Bundle params)
	{
		invoked.put(name, params);
		return null;
	}

	/** Fetches the game's page; each newer load makes the older one's reports void. */
	private void loadGame()
	{
		final int load = ++mLoads;
		final String gameUrl = config.optString("gameUrl");
		mGameState = "loading";
		show();
		new Thread("StandInGameLoad")
		{
			@Override
			public void run()
			{
				try
				{
					fetch(gameUrl, load);
					report(load, "ready", 100);
				} catch (IOException e)
				{
					report(load, "network error", 0);
				}
			}
		}.start();
	}

	private void fetch(String gameUrl, int load) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(gameUrl).openConnection();
		try
		{
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			try
			{
				byte[] buffer = new byte[4096];
				long done = 0;
				int reported = -1;
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					done += read;
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent >= reported + 10)
					{
						reported = percent;
						report(load, "loading", percent);
					}
				}
			} finally
			{
				in.close();
			}
		} finally
		{
			connection.disconnect();
		}
	}

	/** On the main thread, unless a newer load began or the engine stopped: progress while "loading", else the outcome. */
	private void report(final int load, final String gameState, final int percent)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (load != mLoads || mStopped)
				{
					return;
				}
				if ("loading".equals(gameState))
				{
					mRuntimeProxy.onGameLoadProgress(percent);
					return;
				}
				mGameState = gameState;
				show();
				if ("ready".equals(gameState))
				{
					mRuntimeProxy.onGameReady();
				} else
				{
					mRuntimeProxy.onNetworkError();
				}
			}
		});
	}

	private void show()
	{
		if (view != null)
		{
			view.setText(config.optString("gameName") + "\n" + (mStopped ? "stopped" : mPaused ? "paused" : mGameState));
		}
	}
}
