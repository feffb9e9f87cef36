/*
 * A draggable floating button that stays inside the rectangle mArea and is positioned by its view
 * translation. A touch drags it with the finger. A short tap first slides the button fully back
 * into view, then calls the subclass onClick. A longer drag, or a cancelled gesture, snaps the
 * button to the left or right side (a fast fling is projected first) and schedules a hide. Hiding
 * goes through a main-looper Handler message with what 1, which slides the button half past its
 * side and dims it. Subclasses supply onClick and may override the savePosition and
 * restorePosition hooks, which run on detach and attach.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;
import com.tencent.mtt.game.base.utils.GameStatUtils;

/**
 * Description 可隐藏/移动的浮动按钮
 */
public abstract class HoverButton extends FrameLayout {

    /**
     * Lifecycle states checked by enterStatus; only the transitions allowed there move status
     * forward.
     */
    private enum HoverStatus {
        INIT,
        SHOWN,
        HIDING,
        HID,
        SHOWING
    }

    /**
     * Static, so every instance shares one value and each constructor call overwrites it for all
     * of them; it scales the click distance and the red dot offsets.
     */
    private static float scale = 1.0f;
    /**
     * Compared with a squared distance times scale squared, so a press and release less than 15 *
     * scale pixels apart counts as a click.
     */
    private final int clickThreshold = 225;
    private final float initialScaleX = 1f;
    private final float initialScaleY = 1f;
    private final float dimAlpha = 0.5f;
    /**
     * Speed in pixels per second, since the tracker computes velocity with units of 1000 ms; a
     * faster release is treated as a fling in moveToEdge.
     */
    private final int flingThreshold = 1300;
    /**
     * Set on ACTION_DOWN below Honeycomb only, and read there by move and up to ignore gestures
     * that began outside the button.
     */
    boolean touchInside;
    protected boolean mIsFrozen;
    /**
     * Bounds the button may occupy, in the same coordinates as its translation; set through
     * setArea.
     */
    protected Rect mArea;
    private int downRawX;
    private int downRawY;
    private int lastRawX;
    private int lastRawY;
    private VelocityTracker velocityTracker;
    /**
     * Volatile because showRedDot redraws through postInvalidate, which may be called off the UI
     * thread.
     */
    private volatile boolean redDotShown;
    private volatile float dotX;
    private volatile float dotY;
    private Paint dotPaint;
    // 从边缘回来延时
    protected final long MOV_FROM_EDGE_HIDE_DELAY = 200l;
    // 到达边缘隐藏
    protected final long MOV_TO_EDGE_HIDE_DELAY = 400l;
    // 距离边缘多远
    private float edgeMargin = 25.0f;

    /**
     * Changed only by enterStatus.
     */
    private HoverStatus status = HoverStatus.INIT;

    /**
     * Bound to the main looper, so delayed hides, delayed clicks and the setFreeze snap all run on
     * the UI thread; message 1 means hide at the edge.
     */
    protected Handler mHandler;

    public HoverButton(Context context, float scale) {
        super(context);
        dotPaint = new Paint();
        mArea = new Rect();
        HoverButton.scale = scale;
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    hideAtEdge();
                }
            }
        };
    }

    // Schedules hiding the button at the edge after the given delay
    protected void delayHide(long delayTime) {
        // Message 1 is what handleMessage turns into hideAtEdge; pending hides already queued stay
        // queued.
        Message msg = mHandler.obtainMessage(1);
        msg.what = 1;
        mHandler.sendMessageDelayed(msg, delayTime);
    }

    protected void cancleDelayHide() {
        // Removes every pending hide message, not only the latest one.
        mHandler.removeMessages(1);
    }

    protected void hideAtEdge() {
        int x, y;
        x = (int) ViewCompat.getTranslationX(this);
        y = (int) ViewCompat.getTranslationY(this);
        // Without a parent there is nothing to hide in, so no slide and no dimming happen.
        if (getParent() == null) {
            return;
        }
        // Already half hidden on either side means nothing to do. For example, a 100 px button
        // with right 1080 counts as hidden at x = -50 or x = 1030.
        if (x != -getWidth() / 2 && x != (mArea.right - getWidth() / 2)) {
            // The side is chosen by comparing x with half of mArea.right, so x = 600 in 0..1080
            // slides right to 1030.
            if (x > mArea.right / 2) {
                if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                    animate().translationY(y).translationX(mArea.right - getWidth() / 2).setDuration(400)
                            .setInterpolator(new DecelerateInterpolator()).start();
                } else {
                    moveTo(mArea.right - getWidth() / 2, y);
                }
            } else {
                if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                    animate().translationY(y).translationX(-getWidth() / 2).setDuration(400)
                            .setInterpolator(new DecelerateInterpolator()).start();
                } else {
                    moveTo(-getWidth() / 2, y);
                }
            }
            // Dimming happens together with the slide and is undone by the touch handlers and
            // willClick, which set alpha back to 1.
            ViewCompat.setAlpha(this, dimAlpha);
        }
    }

    /**
     * Result of showFromEdgeHide: where the button ends up and how long the slide takes before
     * that position is reached.
     */
    class EdgeMove {
        public int targetX = 0;
        public int targetY = 0;
        public long delay = 0;
    }

    /**
     * Brings a half-hidden button fully into view, using layout width as its size; animation is
     * used only on Honeycomb and above and when requested, and only then is delay non-zero.
     */
    protected EdgeMove showFromEdgeHide(boolean animation) {
        int x, y;
        x = (int) ViewCompat.getTranslationX(this);
        y = (int) ViewCompat.getTranslationY(this);
        EdgeMove move = new EdgeMove();
        move.targetX = x;
        move.targetY = y;
        // Past right minus width means part of the button sticks out on the right; with right 1080
        // and width 100, x = 1030 returns to 980.
        if (x > mArea.right - getLayoutParams().width) {

            if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB && animation) {
                animate().translationY(y).translationX(mArea.right - getLayoutParams().width).setDuration
                        (MOV_FROM_EDGE_HIDE_DELAY).setInterpolator(new AccelerateInterpolator()).start();
                move.delay = MOV_FROM_EDGE_HIDE_DELAY;
            } else {
                moveTo(mArea.right - getLayoutParams().width, y);
            }
            move.targetX = mArea.right - getLayoutParams().width;
            move.targetY = y;
        } else if (x < 0) {
            if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB && animation) {
                animate().translationY(y).translationX(0).setDuration(MOV_FROM_EDGE_HIDE_DELAY).setInterpolator(
                        new AccelerateInterpolator()).start();
                move.delay = MOV_FROM_EDGE_HIDE_DELAY;
            } else {
                moveTo(0, y);
            }
            move.targetX = 0;
            move.targetY = y;
        } else if (x < mArea.right / 2) {
            moveTo(0, y);
            move.targetX = 0;
            move.targetY = y;
        } else {
            moveTo(mArea.right - getLayoutParams().width, y);
            move.targetX = mArea.right - getLayoutParams().width;
            move.targetY = y;
        }

        return move;
    }

    /**
     * Restores the dot-free, opaque, fully visible state before the click, so onClick receives the
     * position the button will settle at.
     */
    protected void willClick() {
        Log.d("HoverButton", "HoverButton.willClick:" + (int) ViewCompat.getTranslationX(this) + " " + (int) ViewCompat
                .getTranslationY(this));
        showRedDot(false);
        ViewCompat.setAlpha(this, 1);
        final EdgeMove move = showFromEdgeHide(true);
        if (move != null) {
            // When the slide is animated, onClick waits the 200 ms slide so it sees the button at
            // its final place.
            if (move.delay == 0) {
                onClick(move.targetX, move.targetY);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onClick(move.targetX, move.targetY);
                    }
                }, move.delay);
            }
        }
    }


    protected abstract void onClick(int x, int y);

    /**
     * The rectangle is stored as edges; width and height are added to left and top.
     */
    public void setArea(int left, int top, int width, int height) {
        mArea.left = left;
        mArea.top = top;
        mArea.right = left + width;
        mArea.bottom = top + height;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewCompat.setAlpha(this, 1);
        // restorePosition runs before the first hide is scheduled, so the 3 second hide acts on
        // the restored position.
        restorePosition();
        delayHide(3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Saves the current translation through the subclass hook before the tracker is released.
        savePosition((int) ViewCompat.getTranslationX(this), (int) ViewCompat.getTranslationY(this));
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Any touch stops a pending hide; the end of the gesture schedules a new one.
                cancleDelayHide();
                // Below Honeycomb, the code checks by hand whether the down point falls in the
                // translated bounds, and returns false to refuse the gesture if it does not.
                if (GameDeviceUtils.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
                    if (event.getX() > ViewCompat.getTranslationX(this)
                            && event.getX() < ViewCompat.getTranslationX(this) + getWidth()
                            && event.getY() > ViewCompat.getTranslationY(this)
                            && event.getY() < ViewCompat.getTranslationY(this) + getHeight()) {
                        touchInside = true;
                    } else {
                        touchInside = false;
                        return false;
                    }
                }
                // A tracker left from an earlier gesture, such as one that ended in a click, is
                // released before a fresh one is taken.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);

                lastRawX = downRawX = (int) event.getRawX();
                lastRawY = downRawY = (int) event.getRawY();
                Log.d("HoverButton", "HoverButton.ACTION_DOWN:" + lastRawX + " " + lastRawY);
                ViewCompat.setAlpha(this, 1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (GameDeviceUtils.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
                    if (!touchInside) {
                        return false;
                    }
                }
                // A frozen button ignores dragging
                if (mIsFrozen) {
                    return true;
                }

                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                // Raw screen coordinates are used so that moving the button does not shift the
                // reference point of later events; each move adds the delta since the last event,
                // and moveTo clamps the result.
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                int translationX = (int) ViewCompat.getTranslationX(this) + rawX - lastRawX;
                int translationY = (int) ViewCompat.getTranslationY(this) + rawY - lastRawY;

                moveTo(translationX, translationY);
                Log.d("HoverButton", "HoverButton.ACTION_MOVE:" + translationX + " " + translationY);

                lastRawX = rawX;
                lastRawY = rawY;
                break;
            case MotionEvent.ACTION_UP:
                if (GameDeviceUtils.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
                    if (!touchInside) {
                        return false;
                    }
                }

                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // Units of 1000 give pixels per second, which moveToEdge compares with
                    // flingThreshold.
                    velocityTracker.computeCurrentVelocity(1000);
                }

                ViewCompat.setAlpha(HoverButton.this, 1);

                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                Log.d("HoverButton", "HoverButton.ACTION_UP:" + lastRawX + " " + lastRawY);

                // Distance is taken from the down point, not the last move, so a drag that comes
                // back near its start still counts as a click.
                if ((downRawX - lastRawX) * (downRawX - lastRawX) + (downRawY - lastRawY) * (downRawY - lastRawY)
                        < clickThreshold * scale * scale) {
                    // A click returns before moveToEdge and delayHide, so the button stays where
                    // willClick puts it.
                    willClick();
                    GameStatUtils.doUserBehaviorStat("ASCD02");
                    return true;
                } else {
                    // Records a separate stat code for a drag than for a click.
                    GameStatUtils.doUserBehaviorStat("ASCD04");
                }

                moveToEdge();
                delayHide(1000);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A drag the parent takes over still ends at the edge, as on release.
                moveToEdge();
                delayHide(1000);
                break;
        }
        return true;
    }

    /**
     * Works out the final resting place: first from a fling or from the nearest wall, then forcing
     * x to the left or right edge and keeping y within edgeMargin of the top and bottom.
     */
    protected void moveToEdge() {
        int xVelocity = 0;
        int yVelocity = 0;
        int velocity = 0;
        if (velocityTracker != null) {
            xVelocity = (int) velocityTracker.getXVelocity();
            yVelocity = (int) velocityTracker.getYVelocity();
            // With no tracker, velocity stays 0, so the nearest-wall branch is taken.
            velocity = (int) Math.sqrt(xVelocity * xVelocity + yVelocity * yVelocity);
            // The gesture's speed is used once: a later snap (setFreeze) is not a fling.
            velocityTracker.recycle();
            velocityTracker = null;
        }
        int x = (int) ViewCompat.getTranslationX(this);
        int y = (int) ViewCompat.getTranslationY(this);

        if ((velocity) > flingThreshold) {
            // A purely vertical or purely horizontal fling goes straight to the wall it points at.
            if (xVelocity == 0) {
                if (yVelocity > 0) {
                    y = mArea.bottom - getHeight();
                } else {
                    y = mArea.top;
                }
            } else if (yVelocity == 0) {
                if (xVelocity > 0) {
                    x = mArea.right - getWidth();
                } else {
                    x = mArea.left;
                }
            } else {
                // A fling projects the path to the first wall it would reach. Take area 0..1080 by
                // 0..1920, a 100 px button at (100, 500) and velocity (2000, 1000). Then xLenth is
                // 880 and yLenth is 1320. horizontalLenth is 2640, which is more than 880, so x
                // becomes 980 and y becomes 500 + 440 = 940.
                int xLenth = (xVelocity > 0 ? mArea.right - getWidth() - x : x - mArea.left);
                int yLenth = (yVelocity > 0 ? mArea.bottom - getHeight() - y : y
                        - mArea.top);
                int horizontalLenth = (int) Math.abs(yLenth
                        * ((float) xVelocity / yVelocity));
                int verticalLenth = (int) Math.abs(xLenth
                        * ((float) yVelocity / xVelocity));
                if (horizontalLenth > xLenth) {

                    x = (xVelocity > 0 ? mArea.right - getWidth() : mArea.left);
                    if (yVelocity > 0) {
                        y += verticalLenth;
                    } else {
                        y -= verticalLenth;
                    }
                } else {
                    x = (xVelocity > 0 ? x + horizontalLenth : x - horizontalLenth);
                    if (yVelocity > 0) {
                        y = mArea.bottom - getHeight();
                    } else {
                        y = mArea.top;
                    }
                }
            }
        } else {
            // Without a fling, the button snaps to the wall it is nearest to: if the nearest side
            // wall is farther than the nearest top or bottom wall, y moves to top or bottom;
            // otherwise x moves to a side.
            if (Math.min(x - mArea.left,
                    mArea.right - getWidth() - x) > Math.min(y
                    - mArea.top, mArea.bottom - getHeight() - y)) {
                if (y - mArea.top < mArea.bottom - getHeight() - y) {
                    y = mArea.top;
                } else {
                    y = mArea.bottom - getHeight();
                }
            } else {
                if (x - mArea.left < (mArea.right - getWidth() - x)) {
                    x = mArea.left;
                } else {
                    x = mArea.right - getWidth();
                }
            }
        }

        // Whatever came before, x ends on the side holding the button's centre. For a 100 px
        // button at x = 600 in 0..1080, 650 > 540 gives x = 980, so the fling math above decides
        // only y and which side x takes.
        if (x + getWidth() / 2 > (mArea.right + mArea.left) / 2) {
            x = mArea.right - getWidth();
        } else {
            x = mArea.left;
        }

        // Keeps edgeMargin pixels clear at top and bottom; the lower limit is measured using
        // getWidth.
        if (y < (int) edgeMargin) {
            y = (int) edgeMargin;
        } else if (y > (int) (mArea.bottom - edgeMargin - getWidth())) {
            y = (int) (mArea.bottom - edgeMargin - getWidth());
        }
        // Animated 200 ms slide on Honeycomb and above; older versions jump at once through
        // moveTo, which also clamps.
        if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            animate().translationY(y).translationX(x).setDuration(200).setInterpolator(new DecelerateInterpolator())
                    .start();
        } else {
            moveTo(x, y);
        }

        // 调整红点位置
        updateRedDotPosition();
    }

    /**
     * Empty hook called on detach with the current translation; subclasses may store it.
     */
    protected void savePosition(int x, int y) {

    }

    /**
     * Empty hook called on attach before the first delayed hide; subclasses may reapply a stored
     * position.
     */
    protected void restorePosition() {

    }

    /**
     * Clamps and applies a translation. Horizontally the button may stick out by half its width on
     * either side; vertically it stays fully inside mArea.
     */
    protected void moveTo(int x, int y) {
        int w = getWidth(), h = getHeight();
        // Before layout, getWidth and getHeight are 0, so the layout parameters stand in for the
        // size.
        if (w <= 0) {
            if (getLayoutParams() != null) {
                w = getLayoutParams().width;
            } else {
                w = 0;
            }
        }
        if (h <= 0) {
            if (getLayoutParams() != null) {
                h = getLayoutParams().height;
            } else {
                h = 0;
            }
        }
        // With left 0 and w = 100, any x below -50 becomes -50; on the right, x is capped at right
        // - 50.
        if (x < mArea.left - w / 2) {
            x = mArea.left - w / 2;
        } else if (x + w > mArea.right + w / 2) {
            x = mArea.right - w / 2;
        }
        if (y < mArea.top) {
            y = mArea.top;
        } else if (y + h > mArea.bottom) {
            y = mArea.bottom - h;
        }
        GameLogUtils.d("ricePoint", "moveTo x" + x + " y" + y);
        ViewCompat.setTranslationX(this, x);
        ViewCompat.setTranslationY(this, y);
    }

    public void showRedDot(boolean show) {
        redDotShown = show;
        if (redDotShown) {
            // A button on the right half gets the dot near its left, at 5 * scale; otherwise the
            // dot sits at 35 * scale. Hiding the dot keeps the old position and only stops drawing
            // it.
            if (ViewCompat.getTranslationX(this) > mArea.width() / 2) {
                dotX = 5 * scale;
                dotY = 6 * scale;
            } else {
                dotX = 35 * scale;
                dotY = 6 * scale;
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (redDotShown) {
            dotPaint.setColor(Color.RED);
            dotPaint.setAntiAlias(true);
            // Radius is a fixed 3 dp while the position scales with scale.
            canvas.drawCircle(dotX, dotY, GameDeviceUtils.dip2px(3), dotPaint);
        }
    }

    private void updateRedDotPosition() {
        // Same placement rule as showRedDot, applied without changing whether the dot is shown.
        if (ViewCompat.getTranslationX(this) > mArea.width() / 2) {
            dotX = 5 * scale;
            dotY = 6 * scale;
        } else {
            dotX = 35 * scale;
            dotY = 6 * scale;
        }
        postInvalidate();
    }

    /**
     * Allowed path: INIT to SHOWN to HIDING to HID to SHOWING to SHOWN; INIT can always be entered
     * again. A rejected step returns false and leaves status unchanged.
     */
    public boolean enterStatus(HoverStatus enterStatus) {
        boolean ret = true;
        GameLogUtils.d("HoverButton", "currentStatus: " + status + " enterStatus: " + enterStatus);
        switch (enterStatus) {

            case INIT:
                status = enterStatus;
                break;
            case SHOWN:
                if (status == HoverStatus.INIT || status == HoverStatus.SHOWING) {
                    status = enterStatus;
                } else {
                    ret = false;
                }
                break;
            case HIDING:
                if (status == HoverStatus.SHOWN) {
                    status = enterStatus;
                } else {
                    ret = false;
                }
                break;
            case HID:
                if (status == HoverStatus.HIDING) {
                    status = enterStatus;
                } else {
                    ret = false;
                }
                break;
            case SHOWING:
                if (status == HoverStatus.HID) {
                    status = enterStatus;
                } else {
                    ret = false;
                }
                break;
            default:
                ret = false;
                break;
        }
        GameLogUtils.d("HoverButton", "enterStatus ret: " + ret);
        return ret;
    }

    public void setFreeze(boolean isFreeze) {
        GameLogUtils.d("HoverButton", "setFreeze: " + isFreeze);
        if (isFreeze) {
            mIsFrozen = true;
            // The snap is posted rather than called directly, so it runs on the main looper after
            // the current work finishes.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    moveToEdge();
                }

            });
        } else {
            // Unfreezing only clears the flag; the button stays where the last snap left it.
            mIsFrozen = false;
        }
    }
}
