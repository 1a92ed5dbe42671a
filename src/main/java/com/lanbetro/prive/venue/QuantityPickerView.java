/*
 * Lets the user step the parent Fragment's entrance count up and down. The count lives in the
 * parent. Each button changes it through setEntrances and tracks the new value with
 * PriveAnalytics. It then refreshes this label, the parent's price view, and the header's price
 * and description, so they all show the same count. update sets the visibility and wires both
 * buttons, so the buttons do nothing until update has run.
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
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Venues;
import com.segment.analytics.Properties;

public class QuantityPickerView extends RelativeLayout {

    private LayoutInflater mInflater;

    private TextView quantityLabel;

    private ImageButton plusButton;
    private ImageButton minusButton;

    public QuantityPickerView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public QuantityPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public QuantityPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public void init() {
        View v = mInflater.inflate(R.layout.view_venue_quantity_picker, this, true);

        quantityLabel = (TextView) v.findViewById(R.id.quantityLabel);
        plusButton = (ImageButton) v.findViewById(R.id.plusButton);
        minusButton = (ImageButton) v.findViewById(R.id.minusButton);
    }

    public void update(final Fragment parent, final Venues venue) {
        // The view is only ever hidden here. That happens for users who are neither staff nor
        // residents with zero used entrances, when the current shift quantity is 0; otherwise the
        // visibility is left as set before.
        if (Venues.rawStaffRoles().contains(venue.realmGet$role()) || (venue.realmGet$role() == Venues.VenueRoles.Resident.toInt() && parent.residentUsedEntrances == 0)) {
        } else if (venue.realmGet$currentShiftQuantity() == 0) {
            setVisibility(View.GONE);
        }

        updateQuantityLabel(parent);

        plusButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // The cap depends on role. Staff stop at the parent's maximum. Residents
                        // with zero used entrances stop at their free guests plus themselves, so 2
                        // free guests allows 3. Other residents stop at the parent's maximum.
                        // Everyone else stops at the smaller of the shift quantity and the
                        // parent's maximum, so quantity 4 with maximum 6 allows 4. At the cap a
                        // press changes nothing but is still tracked and still refreshes the
                        // views.
                        if (Venues.rawStaffRoles().contains(venue.realmGet$role())) {
                            if (parent.getEntrances() < parent.getMaxEntrances()) {
                                parent.setEntrances(parent.getEntrances() + 1);
                            }
                        } else if (Venues.rawResidentRoles().contains(venue.realmGet$role())) {
                            if (parent.residentUsedEntrances == 0) {
                                if (parent.getEntrances() < venue.realmGet$residentGuestsForFree() + 1) {
                                    parent.setEntrances(parent.getEntrances() + 1);
                                }
                            } else {
                                if (parent.getEntrances() < parent.getMaxEntrances()) {
                                    parent.setEntrances(parent.getEntrances() + 1);
                                }
                            }
                        } else {
                            int maxEntrances = (venue.realmGet$currentShiftQuantity() < parent.getMaxEntrances()) ? venue.realmGet$currentShiftQuantity() : parent.getMaxEntrances();

                            if (parent.getEntrances() < maxEntrances) {
                                parent.setEntrances(parent.getEntrances() + 1);
                            }
                        }

                        PriveAnalytics.track("Venue - plus button pressed", new Properties().putValue("entrances", parent.getEntrances()));

                        updateQuantityLabel(parent);
                        parent.priceView.updatePrice(parent, venue);
                        parent.headerView.updatePrice(parent, venue);
                        parent.headerView.updateDescription(parent, venue);
                    }
                }
        );

        minusButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // This button never takes the count below 1; a press at 1 is still tracked
                        // and the views are still redrawn.
                        if (parent.getEntrances() > 1) {
                            parent.setEntrances(parent.getEntrances() - 1);
                        }

                        PriveAnalytics.track("Venue - minus button pressed", new Properties().putValue("entrances", parent.getEntrances()));

                        updateQuantityLabel(parent);
                        parent.priceView.updatePrice(parent, venue);
                        parent.headerView.updatePrice(parent, venue);
                        parent.headerView.updateDescription(parent, venue);
                    }
                }
        );
    }

    public void updateQuantityLabel(Fragment parent) {
        quantityLabel.setText("" + parent.getEntrances());
    }
}
