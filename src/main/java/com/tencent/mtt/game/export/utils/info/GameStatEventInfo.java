/*
 * Builds stat events through static factories that all funnel into create. The overloads differ
 * only in what they pass for eventResult, phase and cost, and the fullest createErrorStatEvent
 * also sets extraErrCode and expand. The other public fields (loginType, gameId, qbopenid,
 * mIsSync) stay at their defaults (0, null, false) for the caller to fill in before sending.
 */
package com.tencent.mtt.game.export.utils.info;

/**
 * One quality stat event. eventResult is RESULT_TRIGGER when something starts, RESULT_SUCCESS when
 * it succeeds, RESULT_COST for a timing (phase 0 download, 1 unzip), and the error code itself for
 * an error (callers also set 4 for a token-refresh step). phase is the step or attempt; cost in ms.
 * mIsSync sends the event at once on the calling thread.
 */
public class GameStatEventInfo
{
	private static final int RESULT_TRIGGER = 1;
	private static final int RESULT_SUCCESS = 2;
	private static final int RESULT_COST = 5;

	public int eventType;
	public int eventResult;
	public int phase;
	public int loginType;
	public int extraErrCode;
	public String expand;
	public long cost;
	public String gameId;
	public String qbopenid;
	public boolean mIsSync;

	public static GameStatEventInfo createTriggerStatEvent(int type)
	{
		return create(type, RESULT_TRIGGER, 0, 0);
	}

	public static GameStatEventInfo createSuccessStatEvent(int type)
	{
		return create(type, RESULT_SUCCESS, 0, 0);
	}

	/**
	 * A success that also records the step or attempt in phase and a duration in ms in cost.
	 */
	public static GameStatEventInfo createSuccessStatEvent(int type, int phase, long cost)
	{
		return create(type, RESULT_SUCCESS, phase, cost);
	}

	/**
	 * The error code itself becomes eventResult; phase and cost stay 0.
	 */
	public static GameStatEventInfo createErrorStatEvent(int type, int err)
	{
		return create(type, err, 0, 0);
	}

	/**
	 * An error with timing, for example a failed attempt 2 that took 1500 ms: phase 2, cost 1500.
	 */
	public static GameStatEventInfo createErrorStatEvent(int type, int err, int phase, long cost)
	{
		return create(type, err, phase, cost);
	}

	/**
	 * Chooses this overload over the (int, int, int, long) one by its String argument, and
	 * delegates with phase 0 and cost 0.
	 */
	public static GameStatEventInfo createErrorStatEvent(int type, int err, int extraErrCode, String expand)
	{
		return createErrorStatEvent(type, err, extraErrCode, expand, 0, 0);
	}

	/**
	 * The general error form that the shorter overloads reduce to; it sets extraErrCode and expand
	 * on top of what create sets.
	 */
	public static GameStatEventInfo createErrorStatEvent(int type, int err, int extraErrCode, String expand, int phase, long cost)
	{
		GameStatEventInfo info = create(type, err, phase, cost);
		info.extraErrCode = extraErrCode;
		info.expand = expand;
		return info;
	}

	/** A timing: what is 0 for a download, 1 for an unzip. */
	public static GameStatEventInfo createCostStatEvent(int type, int what, long cost)
	{
		return create(type, RESULT_COST, what, cost);
	}

	/**
	 * Sets only type, result, phase and cost; every other field keeps its Java default.
	 */
	private static GameStatEventInfo create(int type, int result, int phase, long cost)
	{
		GameStatEventInfo info = new GameStatEventInfo();
		info.eventType = type;
		info.eventResult = result;
		info.phase = phase;
		info.cost = cost;
		return info;
	}
}
