/*
 * Animates a view's height, a view's top margin inside a RelativeLayout, or a TextView's text size
 * with a ValueAnimator. Each method builds an animator between a start and an end value. It adds
 * an update listener that writes each frame's value back into the view, starts the animator at
 * once and returns it so callers can cancel it or attach listeners. The shorter top-margin
 * overloads pass a null delay and no interpolator on to the full version.
 */
package com.lanbetro.prive.helpers;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ResizeAnimation
{
    public static ValueAnimator resizeHeight(final View v, int destinationValue, int duration)
    {
        // Starts from the measured height, so the view should already have been measured; an
        // unmeasured view reports 0 and the animation grows from nothing.
        ValueAnimator anim = ValueAnimator.ofInt(v.getMeasuredHeight(), destinationValue);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = val;
                // Setting the params back, rather than only changing the field, requests a new
                // layout, so the new height shows on each frame.
                v.setLayoutParams(lp);
            }
        });
        anim.setDuration(duration);
        anim.start();

        return anim;
    }

    public static ValueAnimator resizeTopMargin(final View v, int destinationValue, int duration)
    {
        return resizeTopMargin(v, destinationValue, duration, null);
    }

    public static ValueAnimator resizeTopMargin(final View v, int destinationValue, int duration, Integer delay)
    {
        return resizeTopMargin(v, destinationValue, duration, delay, false);
    }

    public static ValueAnimator resizeTopMargin(final View v, int destinationValue, int duration, Integer delay, boolean withInterpolator)
    {
        // The view's params must be RelativeLayout.LayoutParams; with any other parent the cast
        // throws ClassCastException before the animator exists.
        ValueAnimator anim = ValueAnimator.ofInt(((RelativeLayout.LayoutParams) v.getLayoutParams()).topMargin, destinationValue);
        // Without this flag the animator keeps its default accelerate-decelerate timing.
        if (withInterpolator) anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                int val = (Integer) valueAnimator.getAnimatedValue();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                lp.topMargin = val;
                v.setLayoutParams(lp);
            }
        });
        anim.setDuration(duration);
        // A null delay skips this call, so the animation begins at once.
        if (delay != null) anim.setStartDelay(delay);
        anim.start();

        return anim;
    }

    public static ValueAnimator resizeTextSize(final TextView tv, float startValue, float endValue, int duration, Integer delay)
    {
        // Unlike the other methods, the start value comes from the caller rather than from the
        // view's current state.
        ValueAnimator anim = ValueAnimator.ofFloat(startValue, endValue);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                Log.e("PRIVE-Venues", "animatedValue: " + animatedValue);
                // setTextSize(float) treats the value as scaled pixels (sp), so startValue and
                // endValue are sp, not raw pixels.
                tv.setTextSize(animatedValue);
            }
        });
        anim.setDuration(duration);
        if (delay != null) anim.setStartDelay(delay);
        anim.start();

        return anim;
    }
}
