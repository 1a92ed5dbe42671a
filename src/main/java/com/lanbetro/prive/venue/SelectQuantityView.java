/*
 * Shows a button that replaces itself with the parent's quantity picker. For staff and for
 * residents with zero used entrances, the button is shown whenever the picker is not VISIBLE. For
 * other users it is shown only when the picker is not VISIBLE and the current shift quantity is
 * nonzero. update reads the picker's current visibility, so its result depends on the picker's
 * state when it is called.
 */
package com.lanbetro.prive.venue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanbetro.prive.R;
import com.lanbetro.prive.realms.Venues;

public class SelectQuantityView extends RelativeLayout {

    private LayoutInflater mInflater;

    private Button selectQuantityButton;

    public SelectQuantityView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public SelectQuantityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public SelectQuantityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public void init() {
        View v = mInflater.inflate(R.layout.view_venue_select_quantity, this, true);

        selectQuantityButton = (Button) v.findViewById(R.id.selectQuantityButton);
    }

    public void update(final Fragment parent, final Venues venue) {
        if (Venues.rawStaffRoles().contains(venue.realmGet$role()) || (venue.realmGet$role() == Venues.VenueRoles.Resident.toInt() && parent.residentUsedEntrances == 0)) {
            if (parent.quantityPickerView.getVisibility() == View.VISIBLE) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        } else if (parent.quantityPickerView.getVisibility() != View.VISIBLE && venue.realmGet$currentShiftQuantity() != 0) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }

        selectQuantityButton.setOnClickListener(
                new OnClickListener() {
                    // HeaderView and PriceView branch on the picker's visibility, so the picker is
                    // opened and the unredeemed view force-hidden before parent.reloadData is
                    // called; the parent then scrolls to the top.
                    public void onClick(View v) {
                        setVisibility(View.GONE);
                        parent.quantityPickerView.setVisibility(View.VISIBLE);
                        parent.unredeemedView.setForceHide(true);
                        parent.reloadData();
                        parent.scrollToTop();
                    }
                }
        );
    }
}
