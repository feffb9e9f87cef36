package com.tencent.mtt.game.internal.gameplayer.view;

/** What the loading screen's error button asks of the player. */
public interface IGamePlayerLoadingErrorListener
{
	/** A retryable error: load again. */
	void onRetryLoad();

	/** The engine failed to initialise: restart the game's Activity. */
	void onRetryReboot();

	/** The "关闭" button: close the player. */
	void onShuttdown();
}
