/*
 * Thin entry point that hands a behaviour code to the GamePlayerStatistics singleton, which queues
 * it for sending.
 */
package com.tencent.mtt.game.base.utils;

import com.tencent.mtt.game.export.stat.GamePlayerStatistics;

/** User behaviour statistics: one "stat" call per behaviour code, sent like the quality stats. */
public class GameStatUtils
{
	public static void doUserBehaviorStat(String code)
	{
		GamePlayerStatistics.getInstance().statUserBehavior(code);
	}
}
