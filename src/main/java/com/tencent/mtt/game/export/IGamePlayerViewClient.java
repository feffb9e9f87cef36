/*
 * Requests from the player view to the host: restart the game activity with an Intent, close the
 * player, create a shortcut from id, icon and name, and open a URL.
 */
package com.tencent.mtt.game.export;

import android.content.Intent;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * What the player view asks of the host app.
 */
public interface IGamePlayerViewClient
{
	void doRebootGameActivity(Intent intent, boolean restart);

	void doCloseGamePlayer(JSONObject runParam, boolean gameShown);

	void doCreateGameShortcut(String gameId, Bitmap icon, String gameName);

	boolean doOpenUrl(String url);
}
