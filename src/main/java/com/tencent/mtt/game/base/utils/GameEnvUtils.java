/*
 * Keeps one application context in a static field and derives environment facts through it. These
 * are a guid persisted in the game_player_env preferences, a device description string, and the
 * last crash message, which is stored there too. setApplicationContext must run first, because the
 * preference and package lookups use that context.
 */
package com.tencent.mtt.game.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

import java.util.UUID;

/** The application context and what the player knows about its environment. */
public class GameEnvUtils
{
	private static final String PREFS = "game_player_env";
	private static final String KEY_GUID = "guid";
	private static final String KEY_CRASH_MESSAGE = "crash_message";

	/**
	 * Each call overwrites this field, so the latest context wins.
	 */
	private static Context sApplicationContext;

	/** Called by every GameRuntimeEnv with the application context. */
	public static void setApplicationContext(Context context)
	{
		sApplicationContext = context;
	}

	public static Context getApplicationContext()
	{
		return sApplicationContext;
	}

	/** The game_env setting: 0 is the formal environment, anything else a test one. */
	public static int getGameEnv()
	{
		// The setting is trimmed before parsing; a value that is not an integer makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(GameResUtils.getString("game_env").trim());
	}

	/** A random id of this installation, made once and kept. */
	public static synchronized String getGuidString()
	{
		// The method is synchronized, so two first calls cannot each create and store a different
		// guid.
		SharedPreferences prefs = getPrefs();
		String guid = prefs.getString(KEY_GUID, null);
		if (guid == null)
		{
			// A UUID's 36 characters minus its 4 dashes leave 32 hex characters.
			guid = UUID.randomUUID().toString().replace("-", "");
			// apply updates the in-memory preferences at once, so the next call reads this guid
			// even before it reaches disk.
			prefs.edit().putString(KEY_GUID, guid).apply();
		}
		return guid;
	}

	/** Describes the app version and the device: "GP/<app version>&BR=<brand>&MO=<model>&OS=<release>&API=<sdk>". */
	public static String getQUAString()
	{
		// Stays "0" when the package is not found, which gives "GP/0&BR=...".
		String version = "0";
		try
		{
			version = sApplicationContext.getPackageManager()
					.getPackageInfo(sApplicationContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			GameLogUtils.d("GameEnvUtils", "no package info: " + e);
		}
		return "GP/" + version + "&BR=" + Build.BRAND + "&MO=" + Build.MODEL + "&OS=" + Build.VERSION.RELEASE
				+ "&API=" + Build.VERSION.SDK_INT;
	}

	/** Keeps the text a crash report would carry: the game's run parameters and the engine, when known. */
	public static void setGameCrashMessage(JSONObject runJson, JSONObject engineInfo)
	{
		// A null engineInfo is written as "null", and each call replaces the previous message.
		String message = "run=" + runJson + "\nengine=" + engineInfo;
		getPrefs().edit().putString(KEY_CRASH_MESSAGE, message).apply();
	}

	private static SharedPreferences getPrefs()
	{
		return sApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
