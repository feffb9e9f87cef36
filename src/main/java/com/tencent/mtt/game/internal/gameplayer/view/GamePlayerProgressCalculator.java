/*
 * Drives a synthetic percent with one self-rescheduling Runnable on the main looper. setStatus
 * sets a ceiling and records where the status began. schedule posts a tick only while not stopped,
 * not paused and below the ceiling. Each tick then advances a tenth of the remaining distance, at
 * least 1.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.os.Handler;
import android.os.Looper;

/**
 * The loading screen's overall percent: a main-looper ticker moves it toward a ceiling that
 * depends on the loading status (1 information, 3 engine download, 5 and 7 game loading), slowing
 * down as it nears the ceiling; setting the status it already has changes nothing. Status 9 stops
 * it. It never goes back, but for restoreProgress, which returns to where the current status began
 * (after an error, so a retry starts there).
 */
public class GamePlayerProgressCalculator
{
	public interface IGamePlayerProgressCalculatorListener
	{
		void onProgressUpdate(int newProgress);
	}

	private static final long TICK_MS = 100;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IGamePlayerProgressCalculatorListener mListener;
	private int mProgress;
	private int mStatusStartProgress;
	private int mCeiling;
	private int mStatus;
	private boolean mPaused;

	public void setListener(IGamePlayerProgressCalculatorListener listener)
	{
		mListener = listener;
	}

	public void setStatus(int status)
	{
		if (status == mStatus)
		{
			return;
		}
		mStatus = status;
		// Drops a pending tick, so the old status cannot advance after the switch.
		mHandler.removeCallbacks(mTick);
		if (status == 9)
		{
			return;
		}
		// An unknown status gets ceiling 0, so the progress stays where it is.
		mCeiling = ceilingOf(status);
		mStatusStartProgress = mProgress;
		schedule();
	}

	public void pause()
	{
		mPaused = true;
		mHandler.removeCallbacks(mTick);
	}

	public void resume()
	{
		mPaused = false;
		schedule();
	}

	public void restoreProgress()
	{
		// This can move the progress backwards, and it does not restart ticking.
		mProgress = mStatusStartProgress;
		report();
	}

	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			if (mStatus == 9 || mPaused || mProgress >= mCeiling)
			{
				return;
			}
			// Example: from 0 toward 60 the ticks give 6, 11, 15 and so on. The step never drops
			// below 1, so the ceiling is reached exactly and ticking stops.
			mProgress += Math.max(1, (mCeiling - mProgress) / 10);
			report();
			schedule();
		}
	};

	private void schedule()
	{
		// Removing first keeps at most one tick pending, even when schedule is called repeatedly,
		// as resume does.
		mHandler.removeCallbacks(mTick);
		if (mStatus != 9 && !mPaused && mProgress < mCeiling)
		{
			mHandler.postDelayed(mTick, TICK_MS);
		}
	}

	private void report()
	{
		if (mListener != null)
		{
			mListener.onProgressUpdate(mProgress);
		}
	}

	private static int ceilingOf(int status)
	{
		switch (status)
		{
			case 1:
				return 10;
			case 3:
				return 60;
			case 5:
			case 7:
				return 95;
			default:
				return 0;
		}
	}
}
