package com.lanbetro.prive.uihelpers;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.ResizeAnimation;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Expects a content view holding a RelativeLayout with id containerView whose parent is also a
 * RelativeLayout; the dialog is positioned and animated only through that container's topMargin
 * and height.
 */
public class PriveDialog extends Dialog{

    public int centerOffset = 0;
    boolean cancellable = true;
    public DelegatePriveDialog priveDialogDelegate;

    public PriveDialog(@NonNull Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Stretches the window to the full screen width; the container's own layout then decides
        // how wide the popup looks.
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wlp);

        getWindow().setDimAmount( 0f );    // Removes the grey-ness

        RelativeLayout containerView = (RelativeLayout) findViewById(R.id.containerView);

        // A clickable container consumes taps itself, so taps inside the popup never reach the
        // parent's cancel listener below.
        containerView.setClickable(true);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) containerView.getLayoutParams();
        lp.topMargin = getDefaultDialogTopPosition();
        containerView.setLayoutParams(lp);

        // Read once, when the dialog is attached to the window; calling setCancelable afterwards
        // neither adds nor removes the outside-tap listener.
        if(this.cancellable) {
            RelativeLayout parentLayout = (RelativeLayout) containerView.getParent();
            parentLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PriveDialog.this.cancel();
                }
            });
        }
    }

    /**
     * Assumes lp.height is a fixed pixel height. Example: screen 1920, height 600, centerOffset 0,
     * status bar 72 gives 960 - 300 + 0 - 72 = 588.
     */
    public int getDefaultDialogTopPosition() {
        RelativeLayout containerView = (RelativeLayout) findViewById(R.id.containerView);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) containerView.getLayoutParams();

        // Minus the statusbar height since we don't want that interferring with the layout (otherwise it appears it's up too high
        // a part of it).
        return this.getScreenHeight() / 2 - lp.height  / 2 + this.centerOffset - this.getStatusBarHeight();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Stays 0 when the system has no status_bar_height dimen.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getScreenHeight() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.y;
    }

    private int getUnredeemedButtonHeight() {
        // Height of the unredeemed button in dp, converted to pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 39.13f, Resources.getSystem().getDisplayMetrics());
    }

    private int getUnredeemedButtonBottomMargin() {
        // Bottom margin of the unredeemed button in dp, converted to pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13.04f, Resources.getSystem().getDisplayMetrics());
    }

    private int getUnredeemedButtonTop() {
        return getScreenHeight() - getUnredeemedButtonBottomMargin() - getUnredeemedButtonHeight();
    }

    /**
     * Present the popup with an animation (not fading in).
     * Default implementation slides the view up from the bottom.
     */
    public void presentPopupFromTheBottom() {

        this.show();

        // Logic for sliding the popup up from the bottom. This presentation approach can be overriden by subclasses that do things differently.
        RelativeLayout containerView = (RelativeLayout) findViewById(R.id.containerView);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) containerView.getLayoutParams();
        // A top margin equal to the screen height puts the container's top at the bottom edge, so
        // the 300 ms animation slides it up to the default position.
        lp.topMargin = getScreenHeight();
        containerView.setLayoutParams(lp);

        ResizeAnimation.resizeTopMargin(containerView, this.getDefaultDialogTopPosition(), 300);

    }

    public void presentPopupFadeInAfterTimeIterval() {
    }

    //TODO: Add animation
    public void presentPopupFadeIn() {

    }

    public void hidePopupToTheBottom() {

    }

    //TODO: Add animation
    public void hidePopupFadeOut() {

    }

    @Override
    public void setCancelable (boolean flag) {
        super.setCancelable(flag);
        this.cancellable = flag;
    }

    //TODO: Add animation
    @Override
    public void cancel() {
        super.cancel();
    }

    public void hideAfter() {

    }

    @Override
    public void hide() {
        super.hide();
    }

    public void hideAnimatedToUnredeemedButtonAfter(long timeIntervalInMS) {

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // TimerTask runs on a background thread, so the view work is moved to the UI
                // thread; this needs the dialog to have an owner activity.
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideAnimatedToUnredeemedButton();
                    }
                });
            }
        };
        timer.schedule(task, timeIntervalInMS);
    }

    public void hideAnimatedToUnredeemedButton() {
        // Anim1: Fade out container (all but background, so pass the containerView into these).
        // Anim2: Get the y value of the unredeemed button
        // Anim3: Resize distance to that y value.

        final RelativeLayout containerView = (RelativeLayout) this.findViewById(R.id.containerView);
        // Optional view; layouts without a dimmerView skip the background fade.
        final RelativeLayout dimmerView = (RelativeLayout) this.findViewById(R.id.dimmerView);
        if(null != dimmerView) {
            dimmerView.animate()
                    .alpha(0.f)
                    .setStartDelay(300)
                    .setDuration(300)
                    .start();
        }

        // Children vanish at once, so only the container's own background stays visible while it
        // moves and shrinks.
        for (int i = 0; i < containerView.getChildCount(); i++) {
            containerView.getChildAt(i).setAlpha(0.f);
        }

        // Second, immediately keep going onto step two: Resize to basically the top of unredeemed button.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) containerView.getLayoutParams();
        // Moves the container down until its bottom lines up with the button's bottom. Example:
        // 1920 - 39 - 600 - 72 = 1209.
        int firstStepMarginDestination =
                this.getScreenHeight()
                - this.getUnredeemedButtonBottomMargin()
                - lp.height - this.getStatusBarHeight();

        ResizeAnimation.resizeTopMargin(containerView, firstStepMarginDestination, 300)
                .addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Third, immdediately start step 3 resize the height as well.

                // Final size is the height of the unredeemed button.
                int finalHeight = getUnredeemedButtonHeight();
                ResizeAnimation.resizeHeight(containerView, finalHeight, 300);  // Do it all smoothly

                // In addition to changing the height, we have to resize the top margin to make the whole thing look fluid
                int secondStepMarginDestination = getScreenHeight() - getUnredeemedButtonBottomMargin() - getUnredeemedButtonHeight() - getStatusBarHeight();

                ResizeAnimation.resizeTopMargin(containerView, secondStepMarginDestination, 300)
                        .addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The delegate hears about completion before the final fade and before
                        // cancel().
                        if(null != priveDialogDelegate) {
                            priveDialogDelegate.hideToUnredeemedButtonCompleted();
                        }

                        // Then fade out the container and cancel the dialog once it is invisible.
                        containerView.animate()
                                .alpha(0.f)
                                .setDuration(150)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd( Animator animator) {
                                        // Cancel only once the container has fully faded out.
                                        cancel();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                });
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    public interface DelegatePriveDialog {
        /**
         * Called when PriveDialog has finished hiding the popup into the unredeemed button.
         */
        void hideToUnredeemedButtonCompleted();
    }
}
