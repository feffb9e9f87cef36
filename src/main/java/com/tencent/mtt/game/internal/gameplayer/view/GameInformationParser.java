/*
 * Tags each config request with a generation number. parser bumps mRequestCount and captures the
 * new value. Each network callback hops to the main thread and acts only if that value is still
 * current, so answers to superseded or ended requests are ignored. The answer's fields are parsed
 * on the callback's thread, but stored, and reported to the listener, only on the main thread.
 * setListener must come before parser, which calls the listener directly.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.mtt.game.base.data.OptnMenuInfo;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;
import com.tencent.mtt.game.internal.gameplayer.view.menu.GamePlayerMenuDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a game's run config from the game server ("gameInfo" with the game id): the config the
 * player runs, its orientation ("portrait" 1, "landscape" 0, none -1), the CPU ABI it needs and
 * its initial menu entries. The listener hears of it on the main thread; an answer to an older
 * request is dropped.
 */
public class GameInformationParser
{
	public interface IQBGameInformationParseListener
	{
		void onGameInfoStart();

		void onGameInfoGet();

		void onGameInfoFail();

		void onOrientationGet();

		void onGameCpuUnSupport();
	}

	private static final String TAG = "GameInformationParser";

	private IQBGameInformationParseListener mListener;
	private GameStartInfo mStartInfo;
	/**
	 * Generation of the newest request; bumped by parser and endRun, and compared in fail and got.
	 */
	private int mRequestCount;
	private JSONObject mRunJson;
	private int mOrientation = -1;
	private List<OptnMenuInfo> mMenuList = new ArrayList<OptnMenuInfo>();

	/**
	 * The context is not kept.
	 */
	public GameInformationParser(Context context)
	{
	}

	public void setListener(IQBGameInformationParseListener listener)
	{
		mListener = listener;
	}

	/** 0: the game is the one already running; 1: another game is running; 2: the first game. */
	public int verifyNewRequest(String gameId)
	{
		// No parser call has happened yet.
		if (mStartInfo == null)
		{
			return 2;
		}
		return TextUtils.equals(gameId, mStartInfo.gameId) ? 0 : 1;
	}

	public void parser(GameStartInfo startInfo)
	{
		mStartInfo = startInfo;
		// Example: two quick calls capture 1 and 2. If the answer to 1 arrives last, 1 !=
		// mRequestCount (2), so it is ignored.
		final int request = ++mRequestCount;
		// Called on the caller's thread, before the request is sent.
		mListener.onGameInfoStart();
		JSONObject req = new JSONObject();
		try
		{
			req.put("gameId", startInfo.gameId);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		GameWupRequestProxy.requestGameInfo(req, GameUtils.isSandbox(startInfo), new IGameRequestCallback<JSONObject, JSONObject>()
		{
			@Override
			public void onServiceNotAvailable(JSONObject req)
			{
				fail(request, "service not available");
			}

			@Override
			public void onRequestFailed(JSONObject req, int status, String msg)
			{
				fail(request, "HTTP " + status + " " + msg);
			}

			@Override
			public void onResponseFailed(JSONObject req, int code, String msg)
			{
				fail(request, code + " " + msg);
			}

			@Override
			public void onReceivedResult(JSONObject req, JSONObject rsp)
			{
				if (rsp == null)
				{
					fail(request, "no rsp");
				} else
				{
					got(request, rsp);
				}
			}
		});
	}

	/** The run ended: a pending answer is dropped and the game forgotten, so the next request is a new game's (1). */
	public void endRun()
	{
		mRequestCount++;
		// Replaced rather than nulled: verifyNewRequest then returns 1, not 2, and reParseGameInfo
		// still runs, with this empty info.
		mStartInfo = new GameStartInfo();
	}

	public void reParseGameInfo()
	{
		// Re-sending counts as a new request and supersedes any answer still pending.
		if (mStartInfo != null)
		{
			parser(mStartInfo);
		}
	}

	public JSONObject getRunJson()
	{
		return mRunJson;
	}

	public int getOrientation()
	{
		return mOrientation;
	}

	public List<OptnMenuInfo> getInitialMenuList()
	{
		return mMenuList;
	}

	/** The run config names the engine that runs the game. */
	public static boolean isX5Engine(JSONObject runJson)
	{
		// optString gives "" for a missing key, so a config without engineName returns false.
		return runJson != null && !TextUtils.isEmpty(runJson.optString("engineName"));
	}

	private void fail(final int request, String reason)
	{
		GameLogUtils.d(TAG, "gameInfo failed: " + reason);
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (request == mRequestCount)
				{
					mListener.onGameInfoFail();
				}
			}
		});
	}

	private void got(final int request, final JSONObject rsp)
	{
		String cpuAbi = rsp.optString("cpuAbi");
		// No cpuAbi accepts any device; otherwise the exact string must appear in the device's
		// supported ABI list.
		final boolean cpuSupported = TextUtils.isEmpty(cpuAbi) || Arrays.asList(Build.SUPPORTED_ABIS).contains(cpuAbi);
		String orientation = rsp.optString("orientation");
		// Any other or missing value maps to -1, which suppresses onOrientationGet below.
		final int orientationValue = "portrait".equals(orientation) ? 1 : ("landscape".equals(orientation) ? 0 : -1);
		// Parsed before the staleness check, so a stale answer is still parsed but never stored.
		final List<OptnMenuInfo> menuList = GamePlayerMenuDataManager.parseMenuList(rsp);
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (request != mRequestCount)
				{
					return;
				}
				// The config, orientation and menu are stored even when the CPU is unsupported. In
				// that case only onGameCpuUnSupport fires, and neither onOrientationGet nor
				// onGameInfoGet does.
				mRunJson = rsp;
				mOrientation = orientationValue;
				mMenuList = menuList;
				if (!cpuSupported)
				{
					mListener.onGameCpuUnSupport();
					return;
				}
				if (orientationValue != -1)
				{
					mListener.onOrientationGet();
				}
				mListener.onGameInfoGet();
			}
		});
	}
}
