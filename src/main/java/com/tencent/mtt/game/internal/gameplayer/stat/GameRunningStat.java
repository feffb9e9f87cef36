/*
 * Times a run with started, paused and exited flags read against the elapsed-realtime clock, so
 * the running time leaves out pauses and does not jump when the wall clock changes.
 * startGameEngine must come first: pause and exit do nothing before it, and calling it again
 * restarts the timing. A separate step tracker folds repeated reports of one start step into a
 * single event. The static helpers build quality events and pass them to the statistics singleton.
 */
package com.tencent.mtt.game.internal.gameplayer.stat;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;

import java.util.ArrayList;

/**
 * Times one game run, from the engine's start to exit, leaving out the paused spans, and reports
 * the start steps. Both go to the server as quality events: running time as event type 14, each
 * new start step as event type 12 (errors, the negative steps, as error events).
 */
public class GameRunningStat
{
	static final int EVENT_RUNNING_TIME = 14;
	static final int EVENT_START_STEP = 12;

	private boolean mStarted;
	private boolean mPaused;
	private boolean mExited;
	private long mStartTime;
	private long mPauseTime;
	private long mExitTime;
	/**
	 * Sum of closed pause spans only; an open pause is left out by getGameRunningTime stopping the
	 * clock at mPauseTime instead.
	 */
	private long mPausedTotal;

	private boolean mHasStep;
	private int mLastStep;
	private long mLastStepTime;

	public void startGameEngine()
	{
		mStarted = true;
		mPaused = false;
		mExited = false;
		mPausedTotal = 0;
		mStartTime = SystemClock.elapsedRealtime();
	}

	public void pause()
	{
		if (mStarted && !mExited && !mPaused)
		{
			mPaused = true;
			mPauseTime = SystemClock.elapsedRealtime();
		}
	}

	public void resume()
	{
		if (mPaused)
		{
			mPaused = false;
			mPausedTotal += SystemClock.elapsedRealtime() - mPauseTime;
		}
	}

	public void exit()
	{
		if (mStarted && !mExited)
		{
			// Closing an open pause first adds it to mPausedTotal, so exiting while paused does
			// not count the paused span as running time.
			resume();
			mExited = true;
			mExitTime = SystemClock.elapsedRealtime();
		}
	}

	/** Milliseconds the game ran, paused spans left out; 0 before the engine started. */
	public long getGameRunningTime()
	{
		if (!mStarted)
		{
			return 0;
		}
		// Example: started at 1000, paused at 5000, resumed at 7000 (mPausedTotal 2000), exited at
		// 10000 gives 10000 - 1000 - 2000 = 7000 ms.
		long end = mExited ? mExitTime : (mPaused ? mPauseTime : SystemClock.elapsedRealtime());
		return end - mStartTime - mPausedTotal;
	}

	public static void gameRunningTimeStat(Context context, long runningTime, GameRunningStat stat)
	{
		GameStatEventInfo info = GameStatEventInfo.createSuccessStatEvent(EVENT_RUNNING_TIME);
		info.cost = runningTime;
		// The running time comes from the caller rather than from stat; only the paused total is
		// read from stat.
		info.expand = "pausedTime:" + stat.mPausedTotal;
		GamePlayerStatistics.getInstance().statGameQuality(info);
	}

	/** The steps joined with commas, e.g. "1,2,3,5,8"; "" for none. */
	public static String getGamePlayerStepStatus(ArrayList<Integer> steps)
	{
		return steps == null ? "" : TextUtils.join(",", steps);
	}

	/**
	 * Reports a step when it differs from the last one reported, so the many progress updates of
	 * one step make one event. cost is the time since the previous reported step.
	 */
	public void statResourceLoad(int step, int progress, String msg, String stepStatus, String pluginVersion, String engineName)
	{
		// The first call always reports, because mHasStep starts false.
		if (mHasStep && step == mLastStep)
		{
			return;
		}
		long now = SystemClock.elapsedRealtime();
		// The first reported step costs 0. Example: step 1 at 2000 then step 2 at 2600 reports
		// step 2 with cost 600.
		long cost = mHasStep ? now - mLastStepTime : 0;
		mHasStep = true;
		mLastStep = step;
		mLastStepTime = now;

		StringBuilder expand = new StringBuilder();
		append(expand, "stepStatus", stepStatus);
		append(expand, "progress", String.valueOf(progress));
		append(expand, "msg", msg);
		append(expand, "pluginVersion", pluginVersion);
		append(expand, "engine", engineName);
		GameStatEventInfo info;
		// Negative steps go through the error factory, which takes the expand text as an argument.
		// Zero and positive steps go through the success factory, with expand set afterwards.
		if (step < 0)
		{
			info = GameStatEventInfo.createErrorStatEvent(EVENT_START_STEP, step, progress, expand.toString(), step, cost);
		} else
		{
			info = GameStatEventInfo.createSuccessStatEvent(EVENT_START_STEP, step, cost);
			info.expand = expand.toString();
		}
		GamePlayerStatistics.getInstance().statGameQuality(info);
	}

	private static void append(StringBuilder builder, String name, String value)
	{
		// Null or empty values are skipped, so expand can be "" and never gets a leading or
		// doubled comma. Example: only progress 40 and engine E give "progress:40,engine:E".
		if (!TextUtils.isEmpty(value))
		{
			if (builder.length() > 0)
			{
				builder.append(',');
			}
			builder.append(name).append(':').append(value);
		}
	}
}
