/*
 * Shows the per-person price and an info button that opens the DescriptionOfAccess dialog. update
 * hides the whole view and returns early for staff and for residents with zero used entrances, so
 * for them the info button gets no click listener. Announced and Exclusive venues only get the PER
 * PERSON label and lose the info button. Other venues show ___ and no info button when the current
 * shift quantity is 0, and otherwise the formatted unit price with the button.
 */
package com.lanbetro.prive.venue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.DescriptionOfAccess;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.realms.Venues;

public class PriceView extends RelativeLayout {

    private LayoutInflater mInflater;

    private TextView priceLabel;
    private TextView priceRightLabel;
    private ImageButton infoButton;

    public PriceView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public PriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public PriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public void init() {
        View v = mInflater.inflate(R.layout.view_venue_price, this, true);

        priceLabel = (TextView) v.findViewById(R.id.priceLabel);
        priceRightLabel = (TextView) v.findViewById(R.id.priceRightLabel);
        infoButton = (ImageButton) v.findViewById(R.id.infoButton);
    }

    public void update(final Fragment parent, final Venues venue) {
        if (Venues.rawStaffRoles().contains(venue.realmGet$role()) || (venue.realmGet$role() == Venues.VenueRoles.Resident.toInt() && parent.residentUsedEntrances == 0)) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        if (venue.realmGet$status() == Venues.VenueStatus.Announced.getValue() || venue.realmGet$status() == Venues.VenueStatus.Exclusive.getValue()) {
            priceRightLabel.setText("PER PERSON");
            priceRightLabel.setVisibility(View.VISIBLE);

            infoButton.setVisibility(View.GONE);
        } else {
            if (parent.quantityPickerView.getVisibility() == View.GONE) {
                priceRightLabel.setText("PER PERSON");
                priceRightLabel.setVisibility(View.VISIBLE);
            } else {
                priceRightLabel.setText("PER PERSON");
                priceRightLabel.setVisibility(View.VISIBLE);
            }

            if (venue.realmGet$currentShiftQuantity() == 0) {
                priceRightLabel.setText("PER PERSON");
                priceRightLabel.setVisibility(View.VISIBLE);
                priceLabel.setText("___");
                infoButton.setVisibility(View.GONE);
            } else {
                updatePrice(parent, venue);
                infoButton.setVisibility(View.VISIBLE);
            }
        }

        // Set again on each update that gets past the early return, so the dialog opens on the
        // parent's current root.
        infoButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        new DescriptionOfAccess(parent.getRoot()).show();
                    }
                }
        );
    }

    /**
     * Always the unit price, whereas the header multiplies by entrances. The quantity picker calls
     * this after each press, alongside the header's updatePrice.
     */
    public void updatePrice(Fragment parent, Venues venue) {
        priceLabel.setText(Helper.formatPrice(venue.price()));
    }
}
