/*
 * Inflates a layout holding one button. On each update it wires the button to the fragment's
 * continueToPurchase, then shows or hides the whole view by setting its bottom margin. update
 * reads this view's layout params as RelativeLayout.LayoutParams, so the view must already sit
 * inside a RelativeLayout.
 */
package com.lanbetro.prive.venue;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanbetro.prive.R;
import com.lanbetro.prive.realms.Venues;

public class ContinueView extends RelativeLayout {
    private LayoutInflater mInflater;
    private Button button;

    public ContinueView(Context context) {
        super(context);

        this.mInflater = LayoutInflater.from(context);
        this.init();
    }

    public ContinueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.mInflater = LayoutInflater.from(context);
        this.init();
    }

    public ContinueView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mInflater = LayoutInflater.from(context);
        this.init();
    }

    /**
     * Each constructor calls this after setting mInflater; with attachToRoot true, the layout is
     * added as a child of this view.
     */
    public void init() {
        View v = this.mInflater.inflate(R.layout.view_venue_continue, this, true);

        button = (Button) v.findViewById(R.id.button);
    }

    public void update(final Fragment parent, Venues venue) {
        this.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.continueToPurchase();
            }
        });

        // If quantityPickerView isnt visible, slide the ContinueView off screen. Otherwise, show it.
        int distance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65f, this.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
        // At a density of 2, 65dp is 130 pixels, so a bottom margin of -130 pushes the view that
        // far below its usual bottom edge while the picker is gone.
        if (parent.quantityPickerView.getVisibility() == View.GONE) {
            lp.bottomMargin = -1 * distance;
        } else {
            lp.bottomMargin = 0;
        }

        // Hide for non-staff with no shift quantity, unless a resident who has used no entrances yet.
        if (! Venues.rawStaffRoles().contains(venue.realmGet$role())
                && !(venue.realmGet$role() == Venues.VenueRoles.Resident.toInt()
                    && parent.residentUsedEntrances == 0)
                && venue.realmGet$currentShiftQuantity() == 0
                ) {
            // Overrides the margin set above, moving the view down by its own full height.
            lp.bottomMargin = -1 * lp.height;
        }

        this.setLayoutParams(lp);
    }
}
