/*
 * Shows a prompt about one order's unused entrance and lets the user either postpone it or open
 * the entrance screen for that order. The owner must set delegate and idOrder before either button
 * is pressed, because both handlers read those fields at click time. "Not now" reports to the
 * delegate and then hides the dialog with an animation. "View entrance" looks up the order in
 * Realm, starts the entrance screen with the order's details as extras, dismisses, and tells the
 * delegate whether that screen was opened.
 */
package com.lanbetro.prive.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.uihelpers.PriveDialog;

import io.realm.Realm;

public class UnusedEntrance extends PriveDialog {
    private TextView titleLabel;
    private Button notNowButton;
    private Button viewEntranceButton;

    public UnusedEntrance(@NonNull Context context) {
        super(context);
        // The owner activity is set here so the view-entrance handler can start the entrance
        // screen and set its transition from it.
        if (context instanceof Activity) setOwnerActivity((Activity) context);
        setContentView(R.layout.dialog_unused_entrance);

        titleLabel = (TextView) findViewById(R.id.titleLabel);

        notNowButton = (Button) findViewById(R.id.notNowButton);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PriveAnalytics.track("Unused entrance prompt view - not now button pressed");
                delegate.notNow();
                hideAnimatedToUnredeemedButton();
            }
        });

        viewEntranceButton = (Button) findViewById(R.id.viewEntranceButton);
        viewEntranceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PriveAnalytics.track("Unused entrance prompt view - view entrance button pressed");
                Realm realm = RealmStore.get();
                // idOrder is read when the button is clicked, not at construction, so it may be
                // assigned after the dialog is built; the first stored order whose "id" matches is
                // used.
                Orders order = realm.where(Orders.class)
                        .equalTo("id", idOrder)
                        .findFirst();
                if (order != null) {
                    Intent i = new Intent(getOwnerActivity(), com.lanbetro.prive.entrance.Activity.class);
                    // The order id is sent as a String by concatenating it with an empty string,
                    // while the other extras keep their own types.
                    i.putExtra("idOrders", "" + order.realmGet$id());
                    i.putExtra("idVenue", order.realmGet$idVenue());
                    i.putExtra("type", order.realmGet$type());
                    i.putExtra("inviterFullName", order.realmGet$inviterFullName());
                    i.putExtra("quantity", order.getQuantity());
                    i.putExtra("sharedQuantity", order.realmGet$sharedEntrancesQuantity());
                    i.putExtra("venueName", order.realmGet$venueName());
                    i.putExtra("venuePostCode", order.realmGet$venuePostCode());
                    i.putExtra("venueCity", order.realmGet$venueCity());
                    i.putExtra("venueAddress", order.realmGet$venueAddress());
                    i.putExtra("venueLocationAddress", order.venueLocationAddress());
                    i.putExtra("venueState", order.realmGet$venueState());
                    i.putExtra("venueMainImagePath", order.realmGet$venueMainImagePath());
                    i.putExtra("venueLat", order.realmGet$venueLat());
                    i.putExtra("venueLng", order.realmGet$venueLng());
                    getOwnerActivity().startActivity(i);
                    getOwnerActivity().overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
                    // The dialog is dismissed before the delegate learns the entrance screen was
                    // opened.
                    dismiss();
                    delegate.viewEntrance(true);
                } else {
                    // When no stored order matches idOrder, the delegate is told nothing was
                    // opened, and the dialog still closes.
                    delegate.viewEntrance(false);
                    dismiss();
                }
            }
        });

    }

    /**
     * Both button handlers call this without a null check, so it must be set before the dialog is
     * shown.
     */
    public DelegateUnusedEntrance delegate;
    public int idOrder;

    public interface DelegateUnusedEntrance {
        void viewEntrance(boolean opened);

        void notNow();
    }

}
