/*
 * Shows a note that the user's role has no limits, or that a resident's guests are free. The view
 * is visible only for staff roles and for residents whose parent Fragment reports zero used
 * resident entrances. update sets the visibility and then always refreshes the text through
 * updateDescription, so the label is filled even while the view is hidden.
 */
package com.lanbetro.prive.venue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.realms.Venues;

public class NoLimitsView extends RelativeLayout {

    private LayoutInflater mInflater;
    private TextView descriptionLabel;

    public NoLimitsView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public NoLimitsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public NoLimitsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public void init() {
        View v = mInflater.inflate(R.layout.view_venue_no_limits, this, true);
        descriptionLabel = (TextView) v.findViewById(R.id.descriptionLabel);
    }

    public void update(Fragment parent, Venues venue) {
        if (Venues.rawStaffRoles().contains(venue.realmGet$role()) || (venue.realmGet$role() == Venues.VenueRoles.Resident.toInt() && parent.residentUsedEntrances == 0)) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }

        updateDescription(parent, venue);
    }

    /**
     * Staff get a fixed line. Residents with zero used entrances get their free guest count with
     * singular or plural wording, so 1 gives "+ 1 guest" and 2 gives "+ 2 guests". Every other
     * case, including those in which update hides the view, gets the fixed one-guest text.
     */
    public void updateDescription(Fragment parent, Venues venue) {
        if (Venues.rawStaffRoles().contains(venue.realmGet$role())) {
            descriptionLabel.setText("Your role has no limitations");
        } else if (venue.realmGet$role() == Venues.VenueRoles.Resident.toInt() && parent.residentUsedEntrances == 0) {
            String description = "Your residency allows you + " +
                    venue.realmGet$residentGuestsForFree() + " " + (venue.realmGet$residentGuestsForFree() == 1 ? "guest" : "guests") + "\nat no charge";
            descriptionLabel.setText(description);
        } else {
            descriptionLabel.setText("Your residency allows you + 1 guest\nat no charge");
        }
    }
}
