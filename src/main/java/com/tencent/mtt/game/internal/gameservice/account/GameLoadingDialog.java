/*
 * Shows a full-screen translucent dialog that dims what lies behind it and displays a logo above a
 * short status text. The logo bounces while the dialog has focus. Gaining focus schedules
 * startLogoAnimation 200 ms later on the main thread. The animation restarts itself each time it
 * ends, and losing focus or dismiss cancels it. The animating flag and the animatorSet field are
 * shared by these paths and record whether a loop is running.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;

public class GameLoadingDialog extends Dialog {
    /**
     * Posts to the main looper, so the delayed start and every restart run on the UI thread,
     * whatever thread created the dialog.
     */
    Handler mainHandler;
    ImageView logoView;
    AnimatorSet animatorSet;

    private TextView loadingText;

    /**
     * True from the moment startLogoAnimation begins until focus loss or dismiss cancels the loop.
     * While it is true, another focus gain does not start a second loop.
     */
    private boolean animating;

    /**
     * Computed once when the class loads. It is both the logo's resting width and height and the
     * base for every animation value.
     */
    private static final int logoSize = GameDeviceUtils.dip2px(64);
    private static final int textTopMargin = GameDeviceUtils.dip2px(20);

    public GameLoadingDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The context must be an Activity; any other Context makes this cast throw.
        setOwnerActivity((Activity)context);

        mainHandler = new Handler(Looper.getMainLooper());
        buildLayout();
    }

    /**
     * Null or empty text is ignored, which leaves the previous message in place (initially
     * "Loading...").
     */
    public void updateText(String text){
        if(loadingText != null && !TextUtils.isEmpty(text)) {
            loadingText.setText(text);
        }
    }

    private void buildLayout(){
        RelativeLayout dialogContent = new RelativeLayout(getContext());
        dialogContent.setBackgroundColor(Color.parseColor("#00000000"));

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // A dim amount of 0.8 with FLAG_DIM_BEHIND darkens the window behind the dialog. The
        // content itself has a fully transparent background.
        lp.dimAmount= 0.8f;
        dialogWindow.setAttributes(lp);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        loadingText = new TextView(getContext());
        loadingText.setText("Loading...");
        // The text view needs an id because the logo's ABOVE rule refers to it.
        loadingText.setId(0x1234);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        loadingText.setTextColor(Color.parseColor("#02c8b3"));

        RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpText.addRule(RelativeLayout.CENTER_IN_PARENT);
        lpText.topMargin=textTopMargin;
        dialogContent.addView(loadingText, lpText);

        logoView = new ImageView(getContext());
        logoView.setId(0x1235);
        logoView.setBackgroundDrawable(GameResUtils.getDrawable("game_player_logo"));

        RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(logoSize,logoSize);
        // The text is the anchor: it sits in the center, and the logo is laid out directly above
        // it, centered horizontally.
        lpImage.addRule(RelativeLayout.ABOVE, loadingText.getId());
        lpImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dialogContent.addView(logoView, lpImage);

        setContentView(dialogContent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // startLogoAnimation reads logoView.getTop(), which is only meaningful after layout, and
        // the 200 ms delay runs it after the window has gained focus. animating is not set until
        // the posted runnable runs.
        if(hasFocus && !animating){
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLogoAnimation();
                }
            },200);
        }else if(!hasFocus && animating){
            // Cancelling sets the listener's cancelled flag before its end callback runs, so no
            // restart is posted.
            if(animatorSet != null) {
                try {
                    animatorSet.cancel();
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Clearing the field means the next focus gain builds a new AnimatorSet from the
                // logo's current top.
                animatorSet = null;
            }
            animating = false;
        }
    }

    @Override
    public void dismiss() {
        // Cancelling first keeps the end listener from restarting the animation after dismissal,
        // and a start that focus scheduled is dropped.
        mainHandler.removeCallbacksAndMessages(null);
        if(animating){
            if(animatorSet != null){
                try {
                    animatorSet.cancel();
                }catch(Exception e){
                    e.printStackTrace();
                }
                animatorSet = null;
            }
            animating = false;
        }
        super.dismiss();
    }

    /**
     * Runs only on API level 11 (Honeycomb) and above; on older versions nothing animates, and
     * animating stays false. Each call builds a fresh set of six animators.
     */
    void startLogoAnimation(){
        if(GameDeviceUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB){

            /* Y Axis Animation */
            animating = true;
            // The y property positions the view within its parent, so starting from getTop()
            // begins at the laid-out position. With logoSize at 128 px and a top of 300 px, the
            // logo rises to 236 px and falls back to 300 px.
            float logoTop = logoView.getTop();
            float upY = logoTop - logoSize * 0.5f;
            float downY = logoTop;

            // Decelerating on the way up and accelerating on the way down makes the logo slow near
            // the top, like a bounce.
            ValueAnimator animUp = ObjectAnimator.ofFloat(logoView, "y", logoTop, upY);
            animUp.setDuration(550).setInterpolator(new DecelerateInterpolator());

            ValueAnimator animDown = ObjectAnimator.ofFloat(logoView, "y", upY, downY);
            animDown.setDuration(550).setInterpolator(new AccelerateInterpolator());

            /* Animate Logo View Size */

            //scale up logo view.
            float logoLargeWidth = logoSize * 1.1f;
            // The update listener below writes each animated value into the layout params and
            // requests layout, and that is what changes the logo's size on screen. With 128 px,
            // the width grows to 140.8, which the int cast makes 140, and then returns.
            ValueAnimator animLargeWidth = ObjectAnimator.ofFloat(logoView, "width",
                    logoSize, logoLargeWidth);
            animLargeWidth.setDuration(220).setInterpolator(new AccelerateDecelerateInterpolator());
            // One reverse repeat runs the value out and back, so each size animator ends at
            // logoSize again.
            animLargeWidth.setRepeatCount(1);
            animLargeWidth.setRepeatMode(ValueAnimator.REVERSE);
            animLargeWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float val = (Float)animator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = logoView.getLayoutParams();
                    layoutParams.width = (int) val;
                    logoView.requestLayout();
                }
            });

            // During the fall the height shrinks to 0.9 of its size while the width grows to 1.1.
            // With 128 px, the height reaches 115.2, which the cast truncates to 115.
            float logoLargeHeight =  logoSize * 0.9f;
            ValueAnimator animLargeHeight = ObjectAnimator.ofFloat(logoView, "height",
                    logoSize, logoLargeHeight);
            animLargeHeight.setDuration(220).setInterpolator(new AccelerateDecelerateInterpolator());
            animLargeHeight.setRepeatCount(1);
            animLargeHeight.setRepeatMode(ValueAnimator.REVERSE);
            animLargeHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float val = (Float)animator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = logoView.getLayoutParams();
                    layoutParams.height = (int)val;
                    logoView.requestLayout();
                }
            });

            // During the rise the logo narrows to 0.95 and grows taller to 1.05 of its size. For
            // 128 px, that is 121 and 134 px after truncation.
            float logoSmallWidth = logoSize * 0.95f;
            ValueAnimator animSmallWidth = ObjectAnimator.ofFloat(logoView, "width",
                    logoSize, logoSmallWidth);
            animSmallWidth.setDuration(220).setInterpolator(new DecelerateInterpolator());
            animSmallWidth.setRepeatCount(1);
            animSmallWidth.setRepeatMode(ValueAnimator.REVERSE);
            animSmallWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float val = (Float)animator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = logoView.getLayoutParams();
                    layoutParams.width = (int) val;
                    logoView.requestLayout();
                }
            });
            float logoSmallHeight = logoSize * 1.05f;
            ValueAnimator animSmallHeight = ObjectAnimator.ofFloat(logoView, "height",
                    logoSize, logoSmallHeight);
            animSmallHeight.setDuration(220).setInterpolator(new DecelerateInterpolator());
            animSmallHeight.setRepeatCount(1);
            animSmallHeight.setRepeatMode(ValueAnimator.REVERSE);
            animSmallHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float val = (Float)animator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = logoView.getLayoutParams();
                    layoutParams.height = (int) val;
                    logoView.requestLayout();
                }
            });

            animatorSet = new AnimatorSet();
            animatorSet.addListener(new Animator.AnimatorListener() {
                // Set-wide flag: it is reset when the set starts and set when the set is
                // cancelled, so the end callback can tell a natural end from a cancel.
                private boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animation) {
                    cancelled  = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A natural end posts a restart of the same set, so the bounce loops until
                    // focus loss or dismiss. The restart runs on a later pass of the main loop,
                    // after this end callback has returned, and dismiss removes such a pending
                    // post.
                    if(!cancelled) {
                        if (animatorSet != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The field is read when the runnable runs, so it restarts
                                        // whichever set is current at that moment.
                                        animatorSet.start();
                                    } catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

            });

            // The three calls build one graph. animUp runs together with animSmallHeight and
            // animSmallWidth, then animDown with animLargeWidth and animLargeHeight. One cycle lasts
            // 550 + 550 = 1100 ms, and each 440 ms size change ends before its move does.
            animatorSet.playTogether(animDown, animLargeWidth, animLargeHeight);
            animatorSet.playTogether(animUp, animSmallHeight, animSmallWidth);
            animatorSet.playSequentially(animUp, animDown);
            try {
                animatorSet.start();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
