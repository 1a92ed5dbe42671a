/*
 * Shows the venue's name and a two-line address, upper-cased, for the order's venue id taken from
 * the local Realm store. When no venue matches, update leaves the labels as they were.
 */
package com.lanbetro.prive.purchase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;

public class VenueView extends RelativeLayout {

    private LayoutInflater mInflater;

    /*--------------------- VIEWS ----------------------*/

    public TextView nameLabel;
    private TextView addressLabel;

    /*------------------- VIEW INIT --------------------*/

    public VenueView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public VenueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public VenueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /*------------------ LAYOUT --------------------*/

    private void init () {

        /*------------------ INFLATING --------------------*/

        View view = mInflater.inflate(R.layout.view_purchase_venue, this, true);

        /*------------------- VIEWS SETUP ----------------------*/

        nameLabel = (TextView)view.findViewById(R.id.nameLabel);
        addressLabel = (TextView)view.findViewById(R.id.addressLabel);
    }

    /**
     * Sets label text, so it must run on the UI thread; it reads only the order's idVenue.
     */
    public void update (Order purchaseOrder) {
        Realm realm = RealmStore.get();
        Venues venue = realm.where(Venues.class).equalTo("id", purchaseOrder.idVenue).findFirst();

        if (venue != null) {
            this.nameLabel.setText(venue.realmGet$name().toUpperCase());
            // The first line is the stored address and the second is the venue's locationAddress;
            // each is upper-cased separately and the two are joined with a newline.
            this.addressLabel.setText(venue.realmGet$address().toUpperCase() + "\n" + venue.locationAddress().toUpperCase());
        }
    }
}
