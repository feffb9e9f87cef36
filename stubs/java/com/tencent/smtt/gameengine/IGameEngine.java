/*
 * Part of the outside game engine's API (a stand-in: the real engine is not part of this project).
 * What the player calls on a loaded engine.
 */
package com.tencent.smtt.gameengine;

import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

public interface IGameEngine
{
	/** Set before init: where the engine reports load progress, game ready and network errors. */
	void game_engine_set_runtime_proxy(IGameEngineRuntimeProxy proxy);

	/** Starts the game of the run config (the JSON text of the run config). */
	void game_engine_init(String runJson);

	/** The game's view, once init has run. */
	View game_engine_get_view();

	void game_engine_onPause();

	void game_engine_onResume();

	void game_engine_onStop();

	/** A message from the player, e.g. {"type":"reload_game"} or {"type":"hover_menu_show"}. */
	void game_engine_send_msg(JSONObject msg);

	/** A named call from the host or the player (e.g. "onCustomResult"); null when there is no answer. */
	Object game_engine_invoke_method(String name, Bundle params);
}
