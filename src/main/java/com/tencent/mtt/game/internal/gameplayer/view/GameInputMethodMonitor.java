/*
 * Registers itself on the view's tree observer in the constructor. On every global layout it
 * compares the root view's height with the bottom of the visible window frame. mShowing keeps the
 * last verdict, so the listener gets one call per change, not one per layout.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the root view's visible frame: when more than a quarter of the root's height is covered
 * at the bottom, an input method is showing. Only changes are reported.
 */
public class GameInputMethodMonitor implements ViewTreeObserver.OnGlobalLayoutListener
{
	public interface IGameInputMethodListener
	{
		void onInputMethodShow();

		void onInputMethodHide();
	}

	private final View mView;
	private final IGameInputMethodListener mListener;
	/**
	 * Reused on every layout instead of allocating a new Rect.
	 */
	private final Rect mFrame = new Rect();
	private boolean mShowing;

	public GameInputMethodMonitor(View view, IGameInputMethodListener listener)
	{
		mView = view;
		mListener = listener;
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout()
	{
		View root = mView.getRootView();
		int height = root.getHeight();
		// Skips layouts that happen before the root has been measured.
		if (height <= 0)
		{
			return;
		}
		root.getWindowVisibleDisplayFrame(mFrame);
		// Example: root height 1920 and visible bottom 1100 leave 820 covered, which is more than
		// 480, so the input method counts as showing.
		boolean showing = height - mFrame.bottom > height / 4;
		if (showing != mShowing)
		{
			mShowing = showing;
			if (showing)
			{
				mListener.onInputMethodShow();
			} else
			{
				mListener.onInputMethodHide();
			}
		}
	}
}
