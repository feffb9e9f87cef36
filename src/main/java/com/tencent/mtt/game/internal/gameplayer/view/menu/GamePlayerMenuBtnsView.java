/*
 * The menu's expanded form: a main button and a horizontal bar of item buttons, positioned by
 * translation inside a FrameLayout. The controller supplies the hover position, the available area
 * and which optional items show. expand lays the buttons out and fades the bar in; fold fades it
 * out and then hides the whole view. Each step goes through enterState, so the listener sees NONE,
 * EXPANDING, EXPANDED, FOLDING, NONE. Items are added on the main thread, and red dots are kept by
 * name so they survive buttons added later.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The open menu: a main button where the hover button stands and a bar of item buttons under or
 * over it. The view itself takes no touches, so a tap beside the buttons reaches the mask behind.
 */
public class GamePlayerMenuBtnsView extends FrameLayout
{
	/**
	 * Length in ms of both fades.
	 */
	private static final long ANIMATION_DURATION = 200;

	private final GamePlayerMenuController controller;
	private final int buttonSize = GameDeviceUtils.dip2px(44);
	private final int itemWidth = GameDeviceUtils.dip2px(60);
	private final int itemHeight = GameDeviceUtils.dip2px(64);
	private final ImageView mainButton;
	private final LinearLayout bar;
	/** The item buttons in menu order. */
	private final List<MenuButtonView> subButtons = new ArrayList<MenuButtonView>();
	/** Names whose red dot is on, kept for buttons not added yet. */
	private final Set<String> redDots = new HashSet<String>();
	private OnClickListener clickListener;
	private OnMenuStateChangedListener stateListener;
	/**
	 * Starts at NONE and changes only through enterState.
	 */
	private GamePlayerMenuController.STATE state = GamePlayerMenuController.STATE.NONE;

	private final OnClickListener forwarder = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A tap on an item clears its red dot before the listener hears of it; the main button
			// is not a MenuButtonView, so it never has one.
			if (v instanceof MenuButtonView)
			{
				showRedDot(((MenuButtonView) v).name, false);
			}
			if (clickListener != null)
			{
				clickListener.onClick(v);
			}
		}
	};

	public GamePlayerMenuBtnsView(Activity activity, GamePlayerMenuController controller)
	{
		super(activity);
		this.controller = controller;
		mainButton = new ImageView(activity);
		mainButton.setImageDrawable(GameResUtils.getDrawable("game_player_hover"));
		mainButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mainButton.setOnClickListener(forwarder);
		bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#E6222222"));
		background.setCornerRadius(GameDeviceUtils.dip2px(8));
		bar.setBackgroundDrawable(background);
		// The bar is added before the main button, so the main button draws on top where the two
		// overlap.
		addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight));
		addView(mainButton, new LayoutParams(buttonSize, buttonSize));
	}

	public void setMainButtonId(int id)
	{
		mainButton.setId(id);
	}

	/**
	 * The listener gets the clicks of the main button and of the item buttons. The view itself
	 * stays unclickable.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		// Stored rather than passed to super; forwarder reads it at click time, so it may be set
		// after buttons exist.
		clickListener = listener;
	}

	public void setOnStateChangedListener(OnMenuStateChangedListener listener)
	{
		stateListener = listener;
	}

	public void expand()
	{
		// Visibility and widths are settled before the fade starts, so the bar fades in at its
		// final place.
		layoutButtons(prepareMenuItems());
		enterState(GamePlayerMenuController.STATE.EXPANDING);
		bar.setAlpha(0f);
		bar.animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				enterState(GamePlayerMenuController.STATE.EXPANDED);
			}
		}).start();
	}

	public void fold()
	{
		enterState(GamePlayerMenuController.STATE.FOLDING);
		bar.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				// The whole view, main button included, is hidden only once the fade has ended.
				setVisibility(GONE);
				enterState(GamePlayerMenuController.STATE.NONE);
			}
		}).start();
	}

	/**
	 * May be called on any thread; the button is made and added on the main thread, after the ones
	 * added before it (the controller adds them in menu order).
	 */
	public void addSubButton(byte index, final int id, final Bitmap icon, final String title, final String name)
	{
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MenuButtonView button = new MenuButtonView(getContext(), icon, title, name);
				button.setId(id);
				button.setOnClickListener(forwarder);
				// Picks up a red dot that was set before this button existed.
				button.showRedDot(redDots.contains(name));
				// Appended in arrival order; posts to the main looper run in order, so calls from
				// one thread keep their order.
				subButtons.add(button);
				bar.addView(button, new LinearLayout.LayoutParams(itemWidth, itemHeight));
			}
		});
	}

	/**
	 * Shows the items the game has now ("gift" only with a gift entry, "moregame" only with a more
	 * games entry), hides the others, and returns the shown ones in order.
	 */
	public List<MenuButtonView> prepareMenuItems()
	{
		List<MenuButtonView> shown = new ArrayList<MenuButtonView>();
		for (MenuButtonView button : subButtons)
		{
			// Example: with mIsShowGiftButton false, a button named gift is GONE and not returned;
			// names other than gift and moregame always show.
			boolean show = !("gift".equals(button.name) && !controller.mIsShowGiftButton)
					&& !("moregame".equals(button.name) && !controller.mIsShowMoreGameButton);
			button.setVisibility(show ? VISIBLE : GONE);
			if (show)
			{
				shown.add(button);
			}
		}
		return shown;
	}

	public void showRedDot(String name, boolean show)
	{
		if (show)
		{
			redDots.add(name);
		} else
		{
			redDots.remove(name);
		}
		for (MenuButtonView button : subButtons)
		{
			// Every button with this name changes, and each button's name must be non-null for
			// this equals call.
			if (button.name.equals(name))
			{
				button.showRedDot(show);
			}
		}
	}

	/**
	 * The main button goes where the hover button stands; the bar goes under it (above it in the
	 * lower half), flush with its outer side, narrowed to fit and kept inside the available area.
	 */
	private void layoutButtons(List<MenuButtonView> items)
	{
		Rect area = controller.getAvailableArea();
		int x = controller.getX();
		int y = controller.getY();
		mainButton.setTranslationX(x);
		mainButton.setTranslationY(y);
		// Example: an area 600 px wide with 12 items gives min(itemWidth, 50). The Math.max guard
		// avoids division by zero when no item shows.
		int width = Math.min(itemWidth, area.width() / Math.max(1, items.size()));
		for (MenuButtonView item : items)
		{
			if (item.getLayoutParams().width != width)
			{
				item.getLayoutParams().width = width;
				item.requestLayout();
			}
		}
		int barWidth = items.size() * width;
		// A button centred left of the area's middle gets the bar starting at its left edge;
		// otherwise the bar ends at its right edge.
		int barX = x + buttonSize / 2 < area.centerX() ? x : x + buttonSize - barWidth;
		// Clamped inside the area; a bar wider than the area is pinned to area.left.
		barX = Math.max(area.left, Math.min(barX, area.right - barWidth));
		int gap = GameDeviceUtils.dip2px(8);
		// Upper half: the bar goes 8 dp below the button. Lower half: 8 dp above it. Then it is
		// clamped vertically the same way.
		int barY = y + buttonSize / 2 < area.centerY() ? y + buttonSize + gap : y - gap - itemHeight;
		barY = Math.max(area.top, Math.min(barY, area.bottom - itemHeight));
		bar.setTranslationX(barX);
		bar.setTranslationY(barY);
	}

	private void enterState(GamePlayerMenuController.STATE newState)
	{
		GamePlayerMenuController.STATE oldState = state;
		state = newState;
		// Repeated states are not reported.
		if (stateListener != null && oldState != newState)
		{
			stateListener.onStateChanged(oldState, newState);
		}
	}

	/**
	 * One item: its icon, its title under it, and a red dot at the top right corner.
	 */
	public static class MenuButtonView extends FrameLayout
	{
		/**
		 * Compared against "gift" and "moregame" and used as the red-dot key.
		 */
		final String name;
		final View redDot;

		MenuButtonView(Context context, Bitmap icon, String title, String name)
		{
			super(context);
			this.name = name;
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			column.setGravity(Gravity.CENTER);
			ImageView image = new ImageView(context);
			image.setImageBitmap(icon);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			int iconSize = GameDeviceUtils.dip2px(32);
			column.addView(image, new LinearLayout.LayoutParams(iconSize, iconSize));
			TextView text = new TextView(context);
			text.setText(title);
			text.setTextColor(Color.WHITE);
			text.setTextSize(11);
			text.setGravity(Gravity.CENTER);
			text.setSingleLine(true);
			column.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			redDot = new View(context);
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(Color.RED);
			redDot.setBackgroundDrawable(dot);
			int dotSize = GameDeviceUtils.dip2px(6);
			// Pinned to the top right inside the item, 6 dp down and 12 dp in from the right.
			LayoutParams dotParams = new LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.RIGHT);
			dotParams.topMargin = GameDeviceUtils.dip2px(6);
			dotParams.rightMargin = GameDeviceUtils.dip2px(12);
			addView(redDot, dotParams);
			// Hidden until showRedDot(true).
			redDot.setVisibility(GONE);
		}

		void showRedDot(boolean show)
		{
			redDot.setVisibility(show ? VISIBLE : GONE);
		}
	}
}
