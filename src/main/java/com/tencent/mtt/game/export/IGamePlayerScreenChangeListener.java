/*
 * Single callback reporting a screen mode change as old and new modes.
 */
package com.tencent.mtt.game.export;

public interface IGamePlayerScreenChangeListener
{
	void onScreenChanged(int oldMode, int newMode);
}
