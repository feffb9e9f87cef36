/*
 * Keeps per-game login records in a lazily loaded map that is backed by a private
 * SharedPreferences file. Each game id maps to one JSON record. init clears the cache and the
 * logged-in flag when a game starts, and the next read reloads the cache from disk. Saving and
 * logging out update the cached object first and then write it back. Login listeners are kept in a
 * copy-on-write list, so firing is safe while listeners are added or removed.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each game's auth (the account a game logged in with), per game id in SharedPreferences,
 * whether the running game is logged in, and the listeners told of every login and logout. The
 * host token is never saved: it is asked of the host whenever it is needed.
 */
public class GameAccountManager
{
	private static final String TAG = "GameAccountManager";
	private static final String PREFS_NAME = "game_account_auth";

	/** Told of a login, and of a logout with nulls. */
	public interface OnLoginListener
	{
		void onLogin(String qbId, String qbOpenId, String userName);
	}

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static GameAccountManager instance;

	/**
	 * Copy-on-write so that a listener can remove itself during fireOnLoginListeners. addIfAbsent
	 * prevents the same listener being added twice.
	 */
	private final CopyOnWriteArrayList<OnLoginListener> listeners = new CopyOnWriteArrayList<OnLoginListener>();
	/** Auths by game id, read from the preferences on first use. */
	private Map<String, GameUserInfo> auths;
	/**
	 * Read and written outside the lock, so it is volatile for visibility only.
	 */
	private volatile boolean currentGameLogined;

	public static synchronized GameAccountManager getInstance()
	{
		if (instance == null)
		{
			instance = new GameAccountManager();
		}
		return instance;
	}

	/**
	 * A game starts: it is not logged in yet, and the saved auths are read again.
	 */
	public synchronized void init()
	{
		currentGameLogined = false;
		// Dropping the cache makes the next auths() call reload every record from the preferences.
		auths = null;
	}

	public void addOnLoginListener(OnLoginListener listener)
	{
		listeners.addIfAbsent(listener);
	}

	public void removeOnLoginListener(OnLoginListener listener)
	{
		listeners.remove(listener);
	}

	public void fireOnLoginListeners(String qbId, String qbOpenId, String userName)
	{
		// Iterates over a snapshot, so listeners added during the loop are not called this round.
		for (OnLoginListener listener : listeners)
		{
			listener.onLogin(qbId, qbOpenId, userName);
		}
	}

	/**
	 * The game's auth, also one that was logged out (valid == 1); null when the game never logged in.
	 */
	public synchronized GameUserInfo getGameAuthInfo(String gameId)
	{
		return auths().get(gameId);
	}

	/**
	 * qbOpenId must not be null. Records whose qbOpenId is null never match, and the first match
	 * in map order is returned.
	 */
	public synchronized GameUserInfo getGameAccountByQbOpenId(String qbOpenId)
	{
		for (GameUserInfo info : auths().values())
		{
			if (qbOpenId.equals(info.qbOpenId))
			{
				return info;
			}
		}
		return null;
	}

	/**
	 * Keeps the auth a login gave the game, replacing the one it had.
	 */
	public synchronized void saveGameAuthInfo(String gameId, GameUserInfo info)
	{
		// The cache is updated before the asynchronous write, so reads see the new auth at once.
		auths().put(gameId, info);
		save(gameId, info);
	}

	public boolean isCurrentGameLogined()
	{
		return currentGameLogined;
	}

	public void setCurrentGameLogined(boolean logined)
	{
		currentGameLogined = logined;
	}

	/**
	 * Marks the game's auth as logged out (valid = 1); the auth itself is kept.
	 */
	public synchronized void logout(String appid)
	{
		GameUserInfo info = getGameAuthInfo(appid);
		if (info != null)
		{
			// Changes the cached object in place, so anyone holding the result of getGameAuthInfo
			// also sees valid = 1. A game that never logged in is left alone.
			info.valid = 1;
			save(appid, info);
		}
	}

	private Map<String, GameUserInfo> auths()
	{
		if (auths == null)
		{
			auths = new HashMap<String, GameUserInfo>();
			// Only called under a synchronized method, so the cache is filled once per init.
			for (Map.Entry<String, ?> entry : prefs().getAll().entrySet())
			{
				try
				{
					// String.valueOf lets a value that is not a string still be tried. Records
					// that are not valid JSON are logged and left out of the map.
					auths.put(entry.getKey(), fromJson(new JSONObject(String.valueOf(entry.getValue()))));
				} catch (JSONException e)
				{
					GameLogUtils.d(TAG, "unreadable auth of " + entry.getKey());
				}
			}
		}
		return auths;
	}

	private void save(String gameId, GameUserInfo info)
	{
		// apply is asynchronous, so the write can finish after this method returns.
		prefs().edit().putString(gameId, toJson(info).toString()).apply();
	}

	private static SharedPreferences prefs()
	{
		return GameEnvUtils.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static JSONObject toJson(GameUserInfo info)
	{
		JSONObject json = new JSONObject();
		try
		{
			// JSONObject.put with a null value removes the key, so a null field is simply absent
			// and fromJson reads it back as null.
			json.put("qbId", info.qbId);
			json.put("qbOpenId", info.qbOpenId);
			json.put("nickName", info.nickName);
			json.put("avatarUrl", info.avatarUrl);
			json.put("tencentUin", info.tencentUin);
			json.put("type", info.type);
			json.put("valid", info.valid);
		} catch (JSONException e)
		{
			// keys are never null
		}
		return json;
	}

	private static GameUserInfo fromJson(JSONObject json)
	{
		GameUserInfo info = new GameUserInfo();
		info.qbId = json.optString("qbId", null);
		info.qbOpenId = json.optString("qbOpenId", null);
		info.nickName = json.optString("nickName", null);
		info.avatarUrl = json.optString("avatarUrl", null);
		info.tencentUin = json.optString("tencentUin", null);
		// type defaults to -1 when absent, while valid defaults to 0, which is the value a fresh
		// login stores.
		info.type = json.optInt("type", -1);
		info.valid = json.optInt("valid");
		return info;
	}
}
