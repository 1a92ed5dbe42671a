/*
 * Shows a banner whose visibility follows the parent's unredeemed count and whose button opens the
 * root's unredeemed frame. Call update after the count may change; setForceHide hides the banner
 * whatever the count is.
 */
package com.lanbetro.prive.venue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.venues.unredeemed.Button;

import io.realm.Realm;

public class UnredeemedView extends RelativeLayout {
    private TextView titleLabel;
    private Button viewAccessButton;
    private boolean forceHide = false;

    private ViewPropertyAnimator keyIconAnimator;
    private LayoutInflater mInflater;
    private Realm realm;

    public UnredeemedView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public UnredeemedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();

    }

    public UnredeemedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * True hides the view at once; false shows nothing again until the next update call.
     */
    public void setForceHide(boolean value) {
        this.forceHide = value;
        if (this.forceHide) {
            this.setVisibility(View.GONE);
        }
    }

    public void init() {
        // Attaching to this makes v this layout itself, so the lookups below search the inflated
        // children.
        View v = mInflater.inflate(R.layout.view_venue_unredeemed, this, true);

        titleLabel = (TextView) v.findViewById(R.id.titleLabel);
        viewAccessButton = (Button) v.findViewById(R.id.viewAccessButton);

        viewAccessButton.setTitle("VIEW ACCESS");
    }

    public void update(Fragment parent) {
        int count = parent.countUnredeemed();

        // A count of 3 with forceHide set still hides; a count of 0 hides either way.
        if (count == 0 || forceHide) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }

        // This runs even when forceHide keeps the view gone.
        if (count > 0) {
            viewAccessButton.fadeInKeyImage();
        }

        // Each update replaces the listener, so a click uses the latest parent.
        viewAccessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getRoot().unredeemedFrame.show();
            }
        });
    }
}
