/*
 * Single callback for the minimise button, given a screen mode as int.
 */
package com.tencent.mtt.game.export;

public interface IGamePlayerMinButtonClickListener
{
	void onMinButtonClick(int screenMode);
}
