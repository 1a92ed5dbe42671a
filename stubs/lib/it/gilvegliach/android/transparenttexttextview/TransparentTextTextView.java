// Stand-in for the TransparentTextTextView library (not served): a TextView that draws its text
// as transparent holes cut in its background.
package it.gilvegliach.android.transparenttexttextview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.TextView;

public class TransparentTextTextView extends TextView {
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    public TransparentTextTextView(Context context) {
        super(context);
    }

    public TransparentTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentTextTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        } else {
            bitmap = null;
            bitmapCanvas = null;
        }
    }

    /** Draws background and text into a bitmap, the text clearing what lies under it. */
    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) return;
        bitmap.eraseColor(0);
        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // A scrolled text view draws at its scroll offset: the bitmap holds the visible part.
        bitmapCanvas.save();
        bitmapCanvas.translate(-getScrollX(), -getScrollY());
        super.draw(bitmapCanvas);
        bitmapCanvas.restore();
        getPaint().setXfermode(null);
        canvas.drawBitmap(bitmap, getScrollX(), getScrollY(), null);
    }
}
