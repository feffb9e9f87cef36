/*
 * Answers connectivity questions from the active network. Available means connected, and Wi-Fi
 * means connected with TYPE_WIFI, so a connected mobile network is available but not Wi-Fi.
 */
package com.tencent.mtt.game.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class GameApnUtils
{
	public static boolean isWifiMode()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isNetworkAvailable()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetwork()
	{
		// GameEnvUtils.setApplicationContext must have run first, because a null context fails
		// here.
		ConnectivityManager manager = (ConnectivityManager) GameEnvUtils.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
