/*
 * Part of the outside game engine's API (a stand-in: the real engine is not part of this project).
 * What a loaded engine reports back to the player.
 */
package com.tencent.smtt.gameengine;

public interface IGameEngineRuntimeProxy
{
	/** The game's load progress, 0..100. */
	void onGameLoadProgress(int progress);

	/** The game is loaded and shows on the engine's view. */
	void onGameReady();

	/** Loading the game failed for lack of network. */
	void onNetworkError();
}
