package com.lanbetro.prive.parallaximageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The background image of a list row. The image is scaled to cover the view plus some extra
 * height, and doTranslate() shifts it vertically by where the row stands in the list: flush with
 * the top of the image when the row leaves the list at the top, flush with the bottom when it
 * enters at the bottom. So the image moves a little slower than the row while the list scrolls.
 */
public class ParallaxImageView extends ImageView {

    // Extra image height, as a part of the row's normal height, that the image travels through.
    private static final float PARALLAX_RATIO = 0.3f;

    // The holder whose values place the image; set by ParallaxViewHolder.
    ParallaxViewHolder holder;

    // Scale fitted to the current drawable and size; 0 until fitted, and after reuse().
    private float scale = 0;
    private float extraHeight = 0;

    public ParallaxImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ParallaxImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Forgets the fit and places the image again. Call it when the image or the row's size
     * changed.
     */
    public void reuse() {
        scale = 0;
        doTranslate();
    }

    /**
     * Shifts the image for the row's current place in the list. Does nothing while the view has
     * no image or no size yet.
     */
    public void doTranslate() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        // {normal row height, row top on screen, list height, list top on screen}, or null while
        // the row is not in a list.
        int[] values = holder != null ? holder.requireValuesForTranslate() : null;
        int rowHeight = values != null ? values[0] : getHeight();

        if (scale == 0) {
            float coverHeight = Math.max(getHeight(), rowHeight) + rowHeight * PARALLAX_RATIO;
            scale = Math.max((float) getWidth() / drawable.getIntrinsicWidth(),
                    coverHeight / drawable.getIntrinsicHeight());
            extraHeight = drawable.getIntrinsicHeight() * scale - getHeight();
        }

        // 0 when the row's bottom meets the list's top, 1 when its top meets the list's bottom.
        // Without values the image stays centred.
        float progress = 0.5f;
        if (values != null && values[2] + rowHeight > 0) {
            progress = (float) (values[1] - values[3] + rowHeight) / (values[2] + rowHeight);
            progress = Math.max(0, Math.min(1, progress));
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2, -extraHeight * progress);
        setImageMatrix(matrix);
    }

    // A new image needs a new fit; reuse() waits for the view's size if it has none yet.
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reuse();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        reuse();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        reuse();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reuse();
    }
}
