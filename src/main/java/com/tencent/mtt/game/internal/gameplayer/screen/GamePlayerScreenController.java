/*
 * Keeps the screen mode and the last rotation request and applies them to the Activity hosting the
 * player view. swichScreenMode shows or hides the view and tells the listener, setRotateRequest
 * locks the orientation, and resumeRotate restores that lock after a configuration change or a
 * return from minimised. Every Activity call is skipped when the view's context is not an
 * Activity.
 */
package com.tencent.mtt.game.internal.gameplayer.screen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import com.tencent.mtt.game.export.GameRuntimeEnv;
import com.tencent.mtt.game.export.IGamePlayerScreenChangeListener;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerViewImpl;

/**
 * The player's screen mode and orientation. Modes: 0 full screen (the player view hides the system
 * bars while isFullScreen), 1 normal (inside the host's window), 2 minimised (the player view is
 * gone). Rotation requests: 2 landscape, 3 portrait; a minimised player gives the orientation back
 * to the host until it comes back.
 */
public class GamePlayerScreenController
{
	/**
	 * Changed here only by swichScreenMode, which accepts 0 to 2.
	 */
	public int mScreenMode;

	private final GamePlayerViewImpl mPlayerView;
	private final IGamePlayerScreenChangeListener mListener;
	/**
	 * 0 until setRotateRequest is first called, and resumeRotate does nothing while it is 0.
	 */
	private int mRotateRequest;

	public GamePlayerScreenController(GamePlayerViewImpl playerView, GameRuntimeEnv env, IGamePlayerScreenChangeListener listener)
	{
		mPlayerView = playerView;
		mListener = listener;
		// Env mode 1 starts in normal mode; any other mode, or a null env, starts full screen.
		mScreenMode = env != null && env.getEnvMode() == 1 ? 1 : 0;
	}

	public void swichScreenMode(int mode)
	{
		// Switching to the current mode, or to a mode outside 0..2, changes nothing and tells the
		// listener nothing.
		if (mode == mScreenMode || mode < 0 || mode > 2)
		{
			return;
		}
		int oldMode = mScreenMode;
		mScreenMode = mode;
		mPlayerView.setVisibility(mode == 2 ? View.GONE : View.VISIBLE);
		Activity activity = getActivity();
		if (mode == 2 && activity != null)
		{
			// Leaving minimised does not lock the orientation again here; resumeRotate does that
			// when it finds the request UNSPECIFIED.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		// The listener hears of the change after the view and the orientation are updated.
		mListener.onScreenChanged(oldMode, mode);
	}

	public boolean isFullScreen()
	{
		return mScreenMode == 0;
	}

	public void setRotateRequest(int rotate)
	{
		mRotateRequest = rotate;
		Activity activity = getActivity();
		if (activity != null)
		{
			// Any value other than 2 locks portrait, including 3 and 0.
			activity.setRequestedOrientation(rotate == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/** Asks for the requested orientation again when the screen (a Configuration orientation) lost it. */
	public void resumeRotate(int orientation)
	{
		if (mRotateRequest == 0 || mScreenMode == 2)
		{
			return;
		}
		int wanted = mRotateRequest == 2 ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		Activity activity = getActivity();
		// For example, with request 2 and a portrait configuration, the lock is applied again. It
		// is also applied again when the orientation already matches but the Activity was set back
		// to UNSPECIFIED while minimised.
		if (orientation != wanted || (activity != null && activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED))
		{
			setRotateRequest(mRotateRequest);
		}
	}

	private Activity getActivity()
	{
		Context context = mPlayerView.getContext();
		// Returns null for a non-Activity context, such as an application context, so the
		// orientation calls are skipped.
		return context instanceof Activity ? (Activity) context : null;
	}
}
