/*
 * Provides a draggable floating button, kept inside the controller's available area, that snaps to
 * the nearer side edge on release, can slide part of its width past that edge to hide, and can
 * show a red dot. Position is held only as the view's translation. State changes and moves run
 * through a main-looper Handler keyed by message codes. On Honeycomb and later, the animation end
 * listener posts the completion codes; on older versions the position is set at once and the codes
 * are posted directly. init() must run first, because it is what reaches SHOWN, and hide() and
 * show() only act from SHOWN and HIDDEN respectively.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import android.support.v4.view.ViewCompat;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameLogUtils;

/**
 * Draggable hover button of the game player menu; snaps to the edges and can
 * hide partially at the edge.
 */
public class GamePlayerMenuHoverButton extends FrameLayout {

    public static final String TAG = "GamePlayerMenuHoverButton";

    /** config area */
    private int buttonSize = GameDeviceUtils.dip2px(43);
    /**
     * Distance in pixels the button may pass beyond the left or right side of the area in
     * doMoveTo, and the distance doHideAtEdge slides it outward.
     */
    private int overflowSpace = GameDeviceUtils.dip2px(43);
    /**
     * Used in doMoveToEdge as an absolute minimum y and as the gap kept above the area bottom; it
     * is not measured from the area top.
     */
    private int keepTopSpace = GameDeviceUtils.dip2px(50);
    /**
     * Fallback y for doInit when no stored position exists or the stored y lies below the area
     * bottom.
     */
    private int defaultY = GameDeviceUtils.dip2px(100);
    /**
     * Centre of the red dot, recomputed on every draw from the button's side of the area.
     */
    private volatile float dotX, dotY;

    private volatile boolean redDotVisible = false;

    /**
     * Alpha after release and after showing again. alphaActive applies while a finger is down, and
     * alphaHidden applies while hidden at the edge.
     */
    float alphaNormal = 0.8f;
    float alphaActive = 1f;
    float alphaHidden = 0.5f;

    /**
     * Duration in milliseconds of the hide slides and of the show slide from the right side. The
     * show slide from the left uses 200.
     */
    protected final long HIDING_AT_EDGE_DURATION = 400;

    /**
     * Previous pointer position in screen coordinates, used to move the button by per-event
     * deltas.
     */
    int lastRawX, lastRawY;
    /**
     * Pointer position at ACTION_DOWN, compared with the position at ACTION_UP to tell a tap from
     * a drag.
     */
    int downRawX, downRawY;
    /**
     * Squared so the tap test needs no square root. For example, with dip2px(15) returning 30 the
     * limit is 900, so a total movement of (20, 10) gives 500 and counts as a tap.
     */
    int clickSlopSquared = GameDeviceUtils.dip2px(15) * GameDeviceUtils.dip2px(15);
    /**
     * Compared with the speed in pixels per second, since the tracker is computed with units of
     * 1000.
     */
    int flingThreshold = 1300;

    /**
     * Obtained on each ACTION_DOWN and recycled on ACTION_UP, or at the next down if no up
     * arrived.
     */
    VelocityTracker velocityTracker;
    volatile boolean frozen;
    /**
     * Set when a tap ends a tiny drag; message 12 turns it into a click once the snap to the edge
     * reaches SHOWN.
     */
    volatile boolean pendingClick;

    private GamePlayerMenuController controller;
    private OnClickListener clickListener;
    private OnMenuStateChangedListener stateListener;

    /**
     * Every state change goes through this main-looper handler, so it runs on the UI thread in
     * message order whichever thread calls init, hide or show.
     */
    Handler handler;
    private Paint dotPaint = new Paint();

    /** current status */
    GamePlayerMenuController.STATE state = GamePlayerMenuController.STATE.NONE;

    public GamePlayerMenuHoverButton(Activity context, GamePlayerMenuController controller) {
        super(context);
        this.controller = controller;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message codes: 1 starts hiding, 11 finishes hiding, 2 starts showing, 12
                // finishes showing (SHOWN), 3 re-initialises the position, 4 delivers a click. The
                // codes 11 and 12 are sent either from the animation end listener or directly
                // where no animation runs.
                switch (msg.what) {
                    case 1:
                        enterStatus(GamePlayerMenuController.STATE.HIDING);
                        doHideAtEdge();
                        break;
                    case 11:
                        enterStatus(GamePlayerMenuController.STATE.HIDDEN);
                        break;
                    case 2:
                        enterStatus(GamePlayerMenuController.STATE.SHOWING);
                        doShowFromEdgeHide();
                        break;
                    case 12:
                        enterStatus(GamePlayerMenuController.STATE.SHOWN);
                        // The click is posted rather than called directly, so it runs after the
                        // SHOWN transition and its listener callback have finished.
                        if (pendingClick) {
                            handler.sendEmptyMessage(4);
                            pendingClick = false;
                        }
                        break;
                    case 3:
                        // Re-initialisation passes through NONE, places the button immediately,
                        // then posts 12 to reach SHOWN without animating.
                        enterStatus(GamePlayerMenuController.STATE.NONE);
                        doInit();
                        handler.sendEmptyMessage(12);
                        break;
                    case 4:
                        doOnClick(GamePlayerMenuHoverButton.this);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // ViewPropertyAnimator exists only from Honeycomb on, so only there do completion messages
        // come from this listener.
        if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            animate().setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    GameLogUtils.d(TAG, "onAnimationEnd");

                    // A snap after a drag (MOVING) ends as SHOWN, just like a show. Animations
                    // that end in any other state post nothing.
                    switch (state) {
                        case HIDING:
                            handler.sendEmptyMessage(11);
                            break;

                        case SHOWING:
                            handler.sendEmptyMessage(12);
                            break;

                        case MOVING:
                            handler.sendEmptyMessage(12);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * call this to init position of button.
     */
    public void init() {
        handler.sendEmptyMessage(3);
    }

    /**
     * call this to hide the menu at edge.
     */
    public void hide() {
        // Ignored in every state other than SHOWN, for example while the button is being dragged
        // or is already hiding.
        if (state == GamePlayerMenuController.STATE.SHOWN) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * call this to show the menu from edge.
     */
    public void show() {
        // Ignored in every state other than HIDDEN.
        if (state == GamePlayerMenuController.STATE.HIDDEN) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * forbid or allow dragging the button.
     * @param freeze
     *            true: forbid drag--fixed position<br>
     *            false: enable drag
     */
    public void freeze(boolean freeze) {
        frozen = freeze;
    }

    public void showRedDot(boolean show) {
        // postInvalidate lets this be called off the UI thread; onDraw then paints or omits the
        // dot.
        redDotVisible = show;
        postInvalidate();
    }

    /**
     * Does nothing when the state is unchanged, so the listener only hears real transitions, with
     * the old state and the new one.
     */
    void enterStatus(final GamePlayerMenuController.STATE toState) {
        if (state != toState) {
            GameLogUtils.d(TAG, "enterStatus: " + state + " - " + toState);

            GamePlayerMenuController.STATE oldState = state;
            state = toState;

            if (stateListener != null) {
                stateListener.onStateChanged(oldState, toState);
            }
        }
    }

    /**
     * Read only on versions before Honeycomb, to drop the moves and the up of a gesture whose down
     * was refused.
     */
    boolean touchStarted = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Handles the whole gesture itself without calling super, so child views and onTouchEvent
        // never see these events. Clicks reach clickListener only through doOnClick.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Before Honeycomb, a down is accepted only inside the rectangle at the current
                // translation with the view's size. Otherwise the gesture is refused here and at
                // its later events.
                if (GameDeviceUtils.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
                    if (event.getX() > ViewCompat.getTranslationX(this)
                            && event.getX() < ViewCompat.getTranslationX(this) + getWidth()
                            && event.getY() > ViewCompat.getTranslationY(this)
                            && event.getY() < ViewCompat.getTranslationY(this) + getHeight()) {
                        touchStarted = true;
                    } else {
                        touchStarted = false;
                        return false;
                    }
                }
                // A tracker left over from a gesture that ended without ACTION_UP, such as a
                // cancelled one, is released before a new one is obtained.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);

                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                lastRawX = downRawX;
                lastRawY = downRawY;

                Log.d("GamePlayerMenuHoverButton", "HoverButton.ACTION_DOWN:" + lastRawX + " " + lastRawY);
                // Full opacity while touched; ACTION_UP restores alphaNormal.
                ViewCompat.setAlpha(this, alphaActive);

                break;

            case MotionEvent.ACTION_MOVE:
                if (GameDeviceUtils.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
                    if (!touchStarted) {
                        return false;
                    }
                }
                // user slide the scene button
                if (frozen) {
                    // While frozen, moves are consumed but the translation and state stay
                    // unchanged.
                    return true;
                }
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                int eventRawX = (int) event.getRawX();
                int eventRawY = (int) event.getRawY();
                int curX = (int) ViewCompat.getTranslationX(this);
                int curY = (int) ViewCompat.getTranslationY(this);
                // New translation equals the current translation plus the pointer delta since the
                // previous event. Raw screen coordinates keep the button's own movement out of the
                // delta.
                int endX = curX + (eventRawX - lastRawX);
                int endY = curY + (eventRawY - lastRawY);
                Log.d("GamePlayerMenuHoverButton", "HoverButton.ACTION_MOVE:cur:" + curX + "," + curY + " end:" + endX
                    + "," + endY);

                // A move event with no displacement leaves the state alone, so a resting finger
                // does not enter MOVING.
                if (endX - curX == 0 && endY - curY == 0) {
                    Log.d("GamePlayerMenuHoverButton", "Out ACTION_CLICK_CRITICAL, No Move");
                } else {
                    // Any non-zero move enters MOVING, even one inside the tap slop; this is why
                    // ACTION_UP also checks MOVING for a tap.
                    enterStatus(GamePlayerMenuController.STATE.MOVING);
                    doMoveTo(endX, endY);
                    Log.d("GamePlayerMenuHoverButton", "In ACTION_CLICK_CRITICAL, Move");
                }

                lastRawX = eventRawX;
                lastRawY = eventRawY;

                break;

            case MotionEvent.ACTION_UP:
                if (GameDeviceUtils.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
                    if (!touchStarted) {
                        return false;
                    }
                }
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // Velocity in pixels per second, read later by doMoveToEdge.
                    velocityTracker.computeCurrentVelocity(1000);
                }
                ViewCompat.setAlpha(this, alphaNormal);
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();

                Log.d("GamePlayerMenuHoverButton", "HoverButton.ACTION_UP:" + lastRawX + " " + lastRawY);
                int deltaX = downRawX - lastRawX;
                int deltaY = downRawY - lastRawY;
                GameLogUtils.d(TAG,
                    "check Critical: " + deltaX * deltaX + deltaY * deltaY + " " + clickSlopSquared);
                if (deltaX * deltaX + deltaY * deltaY < clickSlopSquared) {
                    // A tap in SHOWN or HIDDEN clicks at once. A tap after a tiny drag first snaps
                    // to the edge and clicks through pendingClick. In HIDING, SHOWING or NONE the
                    // tap is dropped.
                    if (state == GamePlayerMenuController.STATE.SHOWN || state == GamePlayerMenuController.STATE.HIDDEN) {
                        GameLogUtils.d(TAG, "onclick");
                        doOnClick(this);
                    } else if (state == GamePlayerMenuController.STATE.MOVING) {
                        GameLogUtils.d(TAG, "pending onclick");
                        doMoveToEdge(true);
                    }
                } else {
                    GameLogUtils.d(TAG, "move over");
                    // A real drag snaps to an edge with no click; doMoveToEdge also clears any
                    // pending click.
                    doMoveToEdge(false);
                }
                // The gesture has ended and its speed is read: the pooled tracker goes back.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A drag the parent takes over still ends at the edge, as on release.
                if (state == GamePlayerMenuController.STATE.MOVING) {
                    doMoveToEdge(false);
                }
                break;
        }

        return true;
    }

    /**
     * Places the button from the controller's stored position. A negative coordinate means none is
     * stored, so it goes to the right edge at defaultY. Otherwise x goes to 0 or the right edge
     * depending on which side of the area centre it was. For example, with right 1080 and
     * buttonSize 86, x 700 is past centre 540, so x becomes 994. The result is reported to
     * controller.onMove before moving.
     */
    protected void doInit() {
        int endX, endY;

        int x = controller.getX();
        int y = controller.getY();
        if (x < 0 || y < 0) {
            endX = controller.getAvailableArea().right - buttonSize;
            endY = defaultY;
        } else {
            endX = x > controller.getAvailableArea().centerX() ? controller.getAvailableArea().right - buttonSize : 0;
            endY = y > controller.getAvailableArea().bottom ? defaultY : y;
        }

        controller.onMove(endX, endY);
        doMoveTo(endX, endY);
    }

    /**
     * Clamps x to [left - overflowSpace, right - buttonSize + overflowSpace] and y to [top, bottom
     * - buttonSize], then sets the translation synchronously. For example, with left 0 and
     * overflowSpace 86, x -120 becomes -86. The state is not changed.
     */
    protected void doMoveTo(int x, int y) {
        int overflowSpace = this.overflowSpace;
        int buttonSize = this.buttonSize;

        if (x < controller.getAvailableArea().left - overflowSpace) {
            x = controller.getAvailableArea().left - overflowSpace;
        } else if (x + buttonSize > controller.getAvailableArea().right + overflowSpace) {
            x = controller.getAvailableArea().right - buttonSize + overflowSpace;
        }

        if (y < controller.getAvailableArea().top) {
            y = controller.getAvailableArea().top;
        } else if (y + buttonSize > controller.getAvailableArea().bottom) {
            y = controller.getAvailableArea().bottom - buttonSize;
        }

        ViewCompat.setTranslationX(this, x);
        ViewCompat.setTranslationY(this, y);
    }

    /**
     * Picks a target from the release velocity, then forces x to the nearer side and clamps y with
     * keepTopSpace. The move is animated over 200 ms, or made at once on old versions, and message
     * 12 follows. pending is stored first so the click survives until 12 arrives.
     */
    protected void doMoveToEdge(boolean pending) {
        pendingClick = pending;

        int velocityX = 0, velocityY = 0, velocity = 0;
        // Without a tracker the speed stays 0, so the slow, nearest-edge branch is taken.
        if (velocityTracker != null) {
            velocityX = (int) velocityTracker.getXVelocity();
            velocityY = (int) velocityTracker.getYVelocity();
            // Speed magnitude. For example, (1200, 900) gives 1500, which exceeds 1300 and counts
            // as a fling.
            velocity = (int) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        }
        int curX = (int) ViewCompat.getTranslationX(this);
        int curY = (int) ViewCompat.getTranslationY(this);
        int endX, endY;
        if (velocity > flingThreshold) {
            if (velocityX == 0) { // straight move to up or down
                endX = curX;
                if (velocityY > 0) {
                    endY = controller.getAvailableArea().bottom - getHeight();
                } else {
                    endY = controller.getAvailableArea().top;
                }
            } else if (velocityY == 0) { // straight move to left or right
                endY = curY;
                if (velocityX > 0) {
                    endX = controller.getAvailableArea().right - getWidth();
                } else {
                    endX = controller.getAvailableArea().left;
                }
            } else { // mix move to corner
                // Follows the fling line to whichever wall it meets first. For example, with area
                // 0..1080 by 0..1920, a width of 86, a position of (100, 500) and velocity (1200,
                // 900), the distances are 894 horizontally and 1334 vertically. Covering 1334
                // vertically would take 1778 horizontally, more than 894, so the side wall is hit
                // first: endX is 994 and endY is 500 + 670 = 1170.
                int deltaHWalkToSide, deltaVWalkToSide, deltaHFromCurToSide, deltaVFromCurToSide;
                if (velocityX > 0) {
                    deltaHFromCurToSide = controller.getAvailableArea().right - getWidth() - curX;
                } else {
                    deltaHFromCurToSide = curX - controller.getAvailableArea().left;
                }

                if (velocityY > 0) {
                    deltaVFromCurToSide = controller.getAvailableArea().bottom - getHeight() - curY;
                } else {
                    deltaVFromCurToSide = curY - controller.getAvailableArea().top;
                }

                // Float division keeps the ratio exact. Both velocity components are non-zero in
                // this branch, so neither ratio divides by zero.
                deltaHWalkToSide = (int) Math.abs(deltaVFromCurToSide * ((float) velocityX / velocityY));
                deltaVWalkToSide = (int) Math.abs(deltaHFromCurToSide * ((float) velocityY / velocityX));

                if (deltaHWalkToSide > deltaHFromCurToSide) {
                    if (velocityX > 0) {
                        endX = controller.getAvailableArea().right - getWidth();
                    } else {
                        endX = controller.getAvailableArea().left;
                    }
                    if (velocityY > 0) {
                        endY = curY + deltaVWalkToSide;
                    } else {
                        endY = curY - deltaVWalkToSide;
                    }
                } else {
                    if (velocityX > 0) {
                        endX = curX + deltaHWalkToSide;
                    } else {
                        endX = curX - deltaHWalkToSide;
                    }
                    if (velocityY > 0) {
                        endY = controller.getAvailableArea().bottom - getHeight();
                    } else {
                        endY = controller.getAvailableArea().top;
                    }
                }
            }
        } else {
            // On a slow release, the button goes to a side if the nearer side is no farther than
            // the nearer top or bottom; otherwise it goes up or down, keeping x. Ties favour the
            // right side and the bottom respectively.
            int hEdge = Math.min(curX - controller.getAvailableArea().left,
                    controller.getAvailableArea().right - getWidth() - curX);
            int vEdge = Math.min(curY - controller.getAvailableArea().top,
                    controller.getAvailableArea().bottom - getHeight() - curY);

            if (hEdge <= vEdge) { // move to left or right
                endY = curY;
                if (curX - controller.getAvailableArea().left < controller.getAvailableArea().right - getWidth() - curX)
                    endX = controller.getAvailableArea().left;
                else
                    endX = controller.getAvailableArea().right - getWidth();
            } else { // move to top or bottom
                endX = curX;
                if (curY - controller.getAvailableArea().top < controller.getAvailableArea().bottom - getHeight()
                    - curY)
                    endY = controller.getAvailableArea().top;
                else
                    endY = controller.getAvailableArea().bottom - getHeight();
            }
        }
        // always end at the nearer side edge
        if (endX + getWidth() / 2 > (controller.getAvailableArea().right + controller.getAvailableArea().left) / 2) {
            endX = controller.getAvailableArea().right - getWidth();
        } else {
            endX = controller.getAvailableArea().left;
        }

        // For example, with keepTopSpace 100, bottom 1920 and buttonSize 86, endY is kept within
        // [100, 1734].
        if (endY < keepTopSpace) {
            endY = keepTopSpace;
        } else if (endY > controller.getAvailableArea().bottom - keepTopSpace - buttonSize) {
            endY = controller.getAvailableArea().bottom - keepTopSpace - buttonSize;
        }

        GameLogUtils.d(TAG, "doMoveToEdge cur:" + curX + "," + curY + " end:" + endX + "," + endY);
        // On Honeycomb and later, the end listener turns MOVING into SHOWN; on older versions the
        // move is immediate and 12 is posted directly.
        if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            animate().translationY(endY).translationX(endX).setDuration(200).setInterpolator(new DecelerateInterpolator())
                .start();
        } else {
            doMoveTo(endX, endY);
            handler.sendEmptyMessage(12);
        }
    }

    /**
     * Slides the button overflowSpace further outward toward the side it is on, judged against
     * half of area.right, and dims it at once. Nothing moves while the view has no parent. The
     * old-version path passes through doMoveTo's clamp, whereas the animation target is not
     * clamped.
     */
    protected void doHideAtEdge() {
        int curX = (int) ViewCompat.getTranslationX(this);
        int curY = (int) ViewCompat.getTranslationY(this);
        if (getParent() != null) {
            ViewCompat.setAlpha(this, alphaHidden);

            int overflowSpace = this.overflowSpace;
            if (curX > controller.getAvailableArea().right / 2) {
                if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                    animate().translationY(curY).translationX(curX + overflowSpace).setDuration(HIDING_AT_EDGE_DURATION)
                        .setInterpolator(new DecelerateInterpolator()).start();
                } else {
                    doMoveTo(curX + overflowSpace, curY);
                    handler.sendEmptyMessage(11);
                }
            } else {
                if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                    animate().translationY(curY).translationX(curX - overflowSpace).setDuration(HIDING_AT_EDGE_DURATION)
                        .setInterpolator(new DecelerateInterpolator()).start();
                } else {
                    doMoveTo(curX - overflowSpace, curY);
                    handler.sendEmptyMessage(11);
                }
            }
        }
    }

    /**
     * Brings a hidden button back inside the area. Past the right resting spot it slides to right
     * - width, and left of 0 it slides to 0. Otherwise it jumps directly to the nearer side and
     * posts 12. It reads getLayoutParams().width, so layout params, such as those setButtonSize
     * sets, must exist.
     */
    protected void doShowFromEdgeHide() {
        int curX = (int) ViewCompat.getTranslationX(this);
        int curY = (int) ViewCompat.getTranslationY(this);

        if (curX > controller.getAvailableArea().right - getLayoutParams().width) {
            if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                animate().translationY(curY).translationX(controller.getAvailableArea().right - getLayoutParams().width)
                    .setDuration(HIDING_AT_EDGE_DURATION).setInterpolator(new AccelerateInterpolator()).start();
            } else {
                doMoveTo(controller.getAvailableArea().right - getLayoutParams().width, curY);
                handler.sendEmptyMessage(12);
            }
        } else if (curX < 0) {
            if (GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                animate().translationY(curY).translationX(0).setDuration(200)
                    .setInterpolator(new AccelerateInterpolator()).start();
            } else {
                doMoveTo(0, curY);
                handler.sendEmptyMessage(12);
            }
        } else if (curX < controller.getAvailableArea().right / 2) {
            doMoveTo(0, curY);
            handler.sendEmptyMessage(12);
        } else {
            doMoveTo(controller.getAvailableArea().right - getLayoutParams().width, curY);
            handler.sendEmptyMessage(12);
        }

        // Restores normal alpha at once rather than when the show completes.
        ViewCompat.setAlpha(this, alphaNormal);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (redDotVisible) {
            // The dot sits on the side facing the area centre: top-left when the button is on the
            // right half and top-right otherwise. For example, with buttonSize 86 the coordinates
            // are (12, 12) or (73, 12), with a 3 dp radius.
            if (ViewCompat.getTranslationX(this) > controller.getAvailableArea().width() / 2) {
                dotX = (int) (buttonSize * 0.146);
                dotY = (int) (buttonSize * 0.146);
            } else {
                dotX = (int) (buttonSize - buttonSize * 0.146);
                dotY = (int) (buttonSize * 0.146);
            }
            dotPaint.setColor(Color.RED);
            dotPaint.setAntiAlias(true);
            canvas.drawCircle(dotX, dotY, GameDeviceUtils.dip2px(3), dotPaint);
        }

    }

    protected void doOnClick(View view) {
        GameLogUtils.d(TAG, "doOnClick");
        // A click always clears the red dot before notifying the listener.
        showRedDot(false);
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    public void setAvailableArea(int left, int top, int width, int height) {
        // Writes into the controller's rectangle itself, so every later clamp and snap uses it.
        // right and bottom are exclusive; for example, left 0 with width 1080 gives right 1080.
        controller.getAvailableArea().left = left;
        controller.getAvailableArea().top = top;
        controller.getAvailableArea().right = left + width;
        controller.getAvailableArea().bottom = top + height;
    }

    public void setButtonSize(int size) {
        // size is in dp. The square RelativeLayout params set here also supply the width
        // doShowFromEdgeHide reads.
        buttonSize = GameDeviceUtils.dip2px(size);

        setLayoutParams(new RelativeLayout.LayoutParams(buttonSize, buttonSize));
    }

    public void setOverflowSpace(int overflowSpace) {
        // Given in dp and stored in pixels; this also applies to setKeepTopSpace.
        this.overflowSpace = GameDeviceUtils.dip2px(overflowSpace);
    }

    public void setKeepTopSpace(int keepTopSpace) {
        this.keepTopSpace = GameDeviceUtils.dip2px(keepTopSpace);
    }

    /**
     * New alphas apply at the next touch, hide or show; the current alpha is not changed.
     */
    public void setAlphas(float normal, float active, float hidden) {
        alphaNormal = normal;
        alphaActive = active;
        alphaHidden = hidden;
    }

    public void setOnStateChangedListener(OnMenuStateChangedListener listener) {
        stateListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

}
