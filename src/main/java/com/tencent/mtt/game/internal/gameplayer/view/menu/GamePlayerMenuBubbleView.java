/*
 * Builds a dark, rounded message bubble with white text and places it in a parent view beside a
 * point. show adds the bubble and measures it at once, so its size is known before any layout
 * pass, then places it by translation rather than layout params. setMirror must be called before
 * show, because show reads mirror to decide which side of the point the bubble grows on. dismiss
 * detaches the bubble and reports to the listener.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;

/**
 * A message beside the hover button. It grows away from the anchor point: to the right when
 * mirrored (button on the left half), else to the left.
 */
public class GamePlayerMenuBubbleView extends FrameLayout
{
	public interface OnPopupListener
	{
		void onDismiss();
	}

	/**
	 * False puts the bubble's right edge on x; true puts its left edge there. Read only by show.
	 */
	private boolean mirror;
	private OnPopupListener popupListener;

	public GamePlayerMenuBubbleView(Activity activity, String msg)
	{
		super(activity);
		TextView text = new TextView(activity);
		text.setText(msg);
		text.setTextColor(Color.WHITE);
		text.setTextSize(13);
		text.setGravity(Gravity.CENTER_VERTICAL);
		// Horizontal padding is 10dp and vertical padding is half that, so the text has a wider
		// margin left and right than above and below.
		int padding = GameDeviceUtils.dip2px(10);
		text.setPadding(padding, padding / 2, padding, padding / 2);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#E6222222"));
		background.setCornerRadius(GameDeviceUtils.dip2px(14));
		text.setBackgroundDrawable(background);
		addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setMirror(boolean mirror)
	{
		this.mirror = mirror;
	}

	public void setOnPopupListener(OnPopupListener listener)
	{
		popupListener = listener;
	}

	/** Adds the bubble to the parent, vertically centred on y, starting or ending at x. */
	public void show(ViewGroup parent, int x, int y)
	{
		// Adding the bubble first gives it the parent's context. Its position comes from
		// translation alone, so the bubble starts at the parent's top-left corner.
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Caps the width at two thirds of the parent, so a 900px parent allows at most 600px. A
		// parent not yet laid out reports width 0, and then the width is unbounded.
		int widthSpec = parent.getWidth() > 0 ? MeasureSpec.makeMeasureSpec(parent.getWidth() * 2 / 3, MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// For example, with x = 500 and a measured width of 200, the unmirrored bubble gets
		// translation 300 and so ends at 500. The mirrored bubble starts at 500.
		setTranslationX(mirror ? x : x - getMeasuredWidth());
		// Centres the bubble on y: a bubble 60px high at y = 400 gets its top at 370.
		setTranslationY(y - getMeasuredHeight() / 2);
	}

	/** Removes the bubble and tells the listener. */
	public void dismiss()
	{
		if (getParent() instanceof ViewGroup)
		{
			((ViewGroup) getParent()).removeView(this);
		}
		// The listener is called without a null check, so setOnPopupListener must be called before
		// dismiss.
		popupListener.onDismiss();
	}
}
