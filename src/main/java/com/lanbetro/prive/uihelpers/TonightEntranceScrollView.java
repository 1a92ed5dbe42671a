/*
 * A ScrollView whose scrolling can be switched off, and which reports flings and vertical scroll
 * positions to one optional listener. With scrolling enabled, the intercept step feeds only the
 * down and cancel events into ScrollView's own touch handling and never claims the gesture, so
 * children still get taps. Events that reach this view directly are then handled by onTouchEvent.
 */
package com.lanbetro.prive.uihelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class TonightEntranceScrollView extends ScrollView {

    public boolean enableScrolling = true;
    public boolean onScrollChangedEnabled = true;

    /**
     * Null until setScrollListener is called; each call replaces the previous listener.
     */
    private TEScrollViewListener scrollListener = null;


    public TonightEntranceScrollView(Context context) {
        super(context);
    }

    public TonightEntranceScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TonightEntranceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(TEScrollViewListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, neither intercepting nor consuming means touches pass through to children
        // and no drag scrolls the content.
        if (! enableScrolling) {
            return false;
        }
        else {
            final int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Let the scroll view track the press, but DON'T STEAL THE EVENT (return false) so child views can still be clicked.
                    super.onTouchEvent(ev);

                    break;

                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_CANCEL:
                    super.onTouchEvent(ev);
            }
            // Always false, so a child's gesture is never taken over here.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (! enableScrolling) {
            return false;
        }

        super.onTouchEvent(ev);
        // True is returned whatever ScrollView decided, so this view keeps receiving the rest of
        // the gesture.
        return true;
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        if(scrollListener != null) {
            scrollListener.onFling(velocityY);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the y scroll position, increasing as content is scrolled up.
        // l is x.
        if(scrollListener != null && this.onScrollChangedEnabled) {
            scrollListener.onScrollChanged(t);
        }
    }

    public interface TEScrollViewListener {
        void onFling(int velocityY);
        void onScrollChanged(int y);
    }
}
