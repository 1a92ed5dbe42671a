/*
 * Main-screen ViewPager that cannot be swiped and moves only through setCurrentItem(int).
 * Construction swaps in a fixed-speed scroller. Each switch first tells the delegate which page is
 * being left, then which page comes next, before the pager moves. The delegate must be assigned
 * before that call is made.
 */
package com.lanbetro.prive.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.lanbetro.prive.uihelpers.FixedSpeedScroller;

import java.lang.reflect.Field;

public class Pager extends ViewPager {
    public interface Delegate {
        void switchedToVenues();

        void switchedToVenue();

        void switchedToPurchase();

        void beforeSwitchingFromVenues();

        void beforeSwitchingFromVenue();

        void beforeSwitchingFromPurchase();
    }

    public Delegate delegate;
    /**
     * Never changed within this class, so touch paging stays off and both touch methods return
     * false.
     */
    private boolean isPagingEnabled = false;

    public Pager(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFixedSpeedScroller();
    }

    public Pager(Context context) {
        super(context);
        applyFixedSpeedScroller();
    }

    private void applyFixedSpeedScroller() {
        try {
            // Reaches ViewPager's private scroller field by reflection; if it cannot be found or
            // set, the exceptions are swallowed and the default scroller stays.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(getContext(), new DecelerateInterpolator());
            mScroller.set(this, scroller);
        } catch (NoSuchFieldException e) {

        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public void setCurrentItem(int item) {
        // Example: on page 0, setCurrentItem(2) calls beforeSwitchingFromVenues, then
        // switchedToPurchase, then scrolls. A call with the current page still fires both
        // callbacks.
        if(getCurrentItem() == 0) {
            delegate.beforeSwitchingFromVenues();
        } else if(getCurrentItem() == 1) {
            delegate.beforeSwitchingFromVenue();
        } else if(getCurrentItem() == 2) {
            delegate.beforeSwitchingFromPurchase();
        }

        if(item == 0) {
            delegate.switchedToVenues();
        } else if(item == 1) {
            delegate.switchedToVenue();
        } else if(item == 2) {
            delegate.switchedToPurchase();
        }
        // Only this one-argument overload notifies the delegate; setCurrentItem(int, boolean)
        // moves the pager without these callbacks.
        super.setCurrentItem(item);
    }
}
