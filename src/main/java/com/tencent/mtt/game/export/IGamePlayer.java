/*
 * Control surface of a player: lifecycle calls, the running game as a JSONObject, and a
 * replaceable service and client extension. invokeMiscMethod takes further calls by name with a
 * Bundle of parameters and returns an untyped Object.
 */
package com.tencent.mtt.game.export;

import android.os.Bundle;

import com.tencent.mtt.game.export.utils.info.GameInfo;

import org.json.JSONObject;

/**
 * The player that runs one game at a time inside a player view.
 */
public interface IGamePlayer
{
	void run(JSONObject gameRunJson);

	void reset();

	void exit();

	JSONObject getRunningGame();

	GameInfo getGameInfo();

	void pause();

	void resume();

	void openGameTopicCircle();

	void doShare();

	IGamePlayerService getGamePlayerService();

	void setGamePlayerService(IGamePlayerService service);

	void useLocalEngine(String engineName, String enginePath);

	void setGamePlayerClientExtension(IGamePlayerClientExtension extension);

	Object invokeMiscMethod(String name, Bundle params);

	void onHoverMenuStateChanged(boolean visible);
}
