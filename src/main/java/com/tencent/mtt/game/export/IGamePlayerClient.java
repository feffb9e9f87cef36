/*
 * Callbacks from the player to its holder, each carrying the running game's JSON. Engine
 * preparation is reported as step, progress and name, with a delegate the loading screen can use
 * to retry or pause the download.
 */
package com.tencent.mtt.game.export;

import android.view.View;

import org.json.JSONObject;

/**
 * What the player reports to the view that holds it.
 */
public interface IGamePlayerClient
{
	/**
	 * Lets the loading screen's retry / pause / continue reach the engine loader.
	 */
	interface GameEngineLoaderDelegate
	{
		void retry();

		void pauseDownload();
	}

	void doAttachGameView(View view, JSONObject runningGame);

	void doDetachGameView(View view, JSONObject runningGame);

	void doCloseGamePlayer(JSONObject runningGame);

	boolean doOpenUrl(String url, JSONObject runningGame);

	void onGamePrepareProgress(int step, int progress, String name, GameEngineLoaderDelegate delegate, JSONObject runningGame);
}
