/*
 * Shows the order's total price and a per-person breakdown, reading the venue's price from the
 * local Realm store by the order's venue id. Nothing changes when no venue with that id is stored.
 */
package com.lanbetro.prive.purchase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;

public class PriceView extends RelativeLayout {

    private LayoutInflater mInflater;

    /*--------------------- VIEWS ----------------------*/

    private TextView priceLabel;
    private TextView descriptionLabel;

    /*------------------- VIEW INIT --------------------*/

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

    /*------------------ LAYOUT --------------------*/

    private void init () {

        /*------------------ INFLATING --------------------*/

        View view = mInflater.inflate(R.layout.view_purchase_price, this, true);

        /*------------------- VIEWS SETUP ----------------------*/

        priceLabel = (TextView)view.findViewById(R.id.priceLabel);
        descriptionLabel = (TextView)view.findViewById(R.id.descriptionLabel);
    }

    public void update (Order purchaseOrder) {
        Realm realm = RealmStore.get();
        Venues venue = realm.where(Venues.class).equalTo("id", purchaseOrder.idVenue).findFirst();

        if (venue != null) {
            // The total is the venue price times the entrance count, taken before formatting; with
            // a price of 25 and 3 entrances, 75 goes to Helper.formatPrice. No currency sign is
            // added here.
            priceLabel.setText("" + Helper.formatPrice(venue.price() * purchaseOrder.entrances));
            // Reads X, the entrance count, a dollar sign, the formatted unit price and PER PERSON;
            // for example, X3 $ followed by the formatted 25, then PER PERSON.
            descriptionLabel.setText("X" + purchaseOrder.entrances + " $" + Helper.formatPrice(venue.price()) + " PER PERSON");
        }
    }
}
