/*
 * Single callback the player uses to announce run milestones by numeric id, with an untyped
 * argument.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

/** Told of run milestones (id 0: the engine's info, arg a JSONObject). */
public interface IGameMileStoneListener
{
	void onMileStoneHappen(int id, Object arg);
}
