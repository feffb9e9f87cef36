/*
 * A HoverButton that shares its position with the menu controller. restorePosition starts it where
 * the menu button last stood, and savePosition writes its new spot back through the controller, so
 * both buttons keep one place. minmize attaches it to the Activity's content view and tells the
 * listener. maxmize cancels the pending hide, detaches it and tells the listener.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;

/**
 * The button shown over the Activity while the game is minimised (screen mode 2), where the menu
 * button stood. Its tap goes to the listener; its position is the menu's.
 */
public class GameMinimizeContainer extends HoverButton
{
	public interface IGameMinmizeBtnListener extends View.OnClickListener
	{
		void onMinimizeBtnShow();

		void onMinimizeBtnHide();
	}

	private final IGameMinmizeBtnListener listener;
	private final GamePlayerMenuController controller;
	/**
	 * A 44 dp square, the same size as the menu's main button.
	 */
	private final int size = GameDeviceUtils.dip2px(44);

	public GameMinimizeContainer(Context context, float density, IGameMinmizeBtnListener listener, GamePlayerMenuController controller)
	{
		super(context, density);
		this.listener = listener;
		this.controller = controller;
		setBackgroundDrawable(GameResUtils.getDrawable("game_player_hover"));
		setLayoutParams(new FrameLayout.LayoutParams(size, size));
	}

	/** Shows the button over the Activity's content. */
	public void minmize()
	{
		// Does nothing when already attached or when the context is not an Activity, so the
		// listener is not told twice.
		if (getParent() != null || !(getContext() instanceof Activity))
		{
			return;
		}
		ViewGroup content = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
		// Before its first layout the content view has no size, so the device size is used as the
		// movable area instead.
		if (content.getWidth() > 0 && content.getHeight() > 0)
		{
			setArea(0, 0, content.getWidth(), content.getHeight());
		} else
		{
			setArea(0, 0, GameDeviceUtils.getWidth(), GameDeviceUtils.getHeight());
		}
		content.addView(this);
		listener.onMinimizeBtnShow();
	}

	/** Removes the button (its position is saved on detach). */
	public void maxmize()
	{
		cancleDelayHide();
		if (getParent() instanceof ViewGroup)
		{
			((ViewGroup) getParent()).removeView(this);
		}
		// The listener is told even when the button was not attached.
		listener.onMinimizeBtnHide();
	}

	@Override
	protected void onClick(int x, int y)
	{
		listener.onClick(this);
	}

	@Override
	protected void savePosition(int x, int y)
	{
		if (controller != null)
		{
			// The move is passed to the controller before it saves, so the saved position is this
			// button's.
			controller.onMove(x, y);
			controller.savePosition();
		}
	}

	/** Where the menu button stood; at the right side when the menu has no position. */
	@Override
	protected void restorePosition()
	{
		int x = controller != null ? controller.getX() : -1;
		int y = controller != null ? controller.getY() : -1;
		if (x < 0 || y < 0)
		{
			// Example: if the area's right edge is 1080 and 44 dp is 132 px, the button goes to x
			// 948, 100 dp from the top.
			x = mArea.right - size;
			y = GameDeviceUtils.dip2px(100);
		}
		moveTo(x, y);
	}
}
