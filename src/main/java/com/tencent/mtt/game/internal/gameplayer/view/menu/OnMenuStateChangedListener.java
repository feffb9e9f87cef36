/*
 * Declares one callback that receives both the previous and the new GamePlayerMenuController
 * state.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

/**
 * Told by the hover button and the menu view when they move from one state to another.
 */
public interface OnMenuStateChangedListener
{
	void onStateChanged(GamePlayerMenuController.STATE oldState, GamePlayerMenuController.STATE newState);
}
