package com.lanbetro.prive.parallaximageview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that, on every scroll, moves the background image of each visible
 * ParallaxViewHolder row. Its own listener is added with addOnScrollListener, so a listener the
 * caller sets with setOnScrollListener does not replace it.
 */
public class ParallaxRecyclerView extends RecyclerView {

    public ParallaxRecyclerView(Context context) {
        super(context);
        init();
    }

    public ParallaxRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ParallaxRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                for (int i = 0; i < getChildCount(); i++) {
                    ViewHolder holder = getChildViewHolder(getChildAt(i));
                    if (holder instanceof ParallaxViewHolder) {
                        ParallaxImageView image = ((ParallaxViewHolder) holder).getBackgroundImage();
                        if (image != null) {
                            image.doTranslate();
                        }
                    }
                }
            }
        });
    }
}
