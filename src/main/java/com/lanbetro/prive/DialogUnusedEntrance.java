/*
 * A prompt about the unused entrance of order idOrder that offers to open it or defer. "Not now"
 * notifies the delegate and calls hideAnimatedToUnredeemedButton. "View entrance" loads the order
 * from Realm and collects all unredeemed orders at the same venue. It folds them into one
 * TonightOrder and opens ActivityTonightEntranceNew with its fields as extras. The delegate learns
 * through the boolean whether the screen was opened, so idOrder and delegate must be set before a
 * button is pressed.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.uihelpers.PriveDialog;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class DialogUnusedEntrance extends PriveDialog
{
    public interface DelegateUnusedEntrance
    {
        void notNow();
        /**
         * True only when the entrance screen was started; false when the order or its unredeemed
         * group is missing.
         */
        void viewEntrance(boolean isCurrentVenueExists);
    }

    private TextView titleLabel;
    private Button viewEntranceButton;
    private Button notNowButton;
    /**
     * Primary key of the order this prompt is about, matched against the "id" field in Realm.
     */
    public int idOrder;

    public DelegateUnusedEntrance delegate;

    public DialogUnusedEntrance(@NonNull Context context)
    {
        super(context);
        if (context instanceof Activity)
        {
            setOwnerActivity((Activity) context);
        }

        setContentView(R.layout.dialog_entrances_quantity_picker);

        titleLabel = (TextView) findViewById(R.id.confirmButton);

        notNowButton = findViewById(R.id.et_expiry_date);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PriveAnalytics.track("Unused entrance prompt view - not now button pressed");
                delegate.notNow();
                // This path calls the inherited animation instead of dismiss.
                hideAnimatedToUnredeemedButton();
            }
        });

        viewEntranceButton = findViewById(R.id.bottomMenu);
        viewEntranceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PriveAnalytics.track("Unused entrance prompt view - view entrance button pressed");

                Realm realm = RealmStore.get();

                Orders order = realm.where(Orders.class).equalTo("id", idOrder).findFirst();
                // The order is no longer stored, so the delegate is told nothing was opened.
                if (order == null) {
                    delegate.viewEntrance(false);
                    dismiss();
                    return;
                }

                // Newest first, so the first order in the loop supplies the venue, type and
                // inviter fields of the combined entrance.
                RealmResults<Orders> entrances = realm.where(Orders.class)
                        .equalTo("idVenue", order.realmGet$idVenue())
                        .equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).findAll()
                        .sort("createdAt", Sort.DESCENDING);

                // merge all unredeemed orders of the venue into one entrance
                FragmentMainTonightEntrances.TonightOrder combinedOrder = null;
                // Ids are joined with commas and quantities summed. For example, orders 12
                // (quantity 2) and then 9 (quantity 1) give idOrders "12,9" and quantity 3, while
                // sharedQuantity and createdAt come from order 12 alone.
                for (Orders currentOrder : entrances) {
                    if (combinedOrder != null) {
                        if (combinedOrder.idOrders == null) {
                            combinedOrder.idOrders = "";
                        }
                        if (combinedOrder.idOrders != null && combinedOrder.idOrders.length() > 0) {
                            combinedOrder.idOrders += ",";
                        }
                        combinedOrder.idOrders += currentOrder.realmGet$id();
                        combinedOrder.quantity += currentOrder.getQuantity();
                    } else {
                        combinedOrder = new FragmentMainTonightEntrances.TonightOrder();
                        if (combinedOrder.idOrders == null) {
                            combinedOrder.idOrders = "";
                        }
                        if (combinedOrder.idOrders != null && combinedOrder.idOrders.length() > 0) {
                            combinedOrder.idOrders += ",";
                        }
                        combinedOrder.idOrders += currentOrder.realmGet$id();
                        combinedOrder.idVenue = currentOrder.realmGet$idVenue();
                        combinedOrder.type = currentOrder.realmGet$type();
                        combinedOrder.inviterFullName = currentOrder.realmGet$inviterFullName();
                        combinedOrder.quantity = currentOrder.getQuantity();
                        combinedOrder.sharedQuantity = currentOrder.realmGet$sharedEntrancesQuantity();
                        combinedOrder.createdAt = currentOrder.realmGet$createdAt();
                        combinedOrder.venueName = currentOrder.realmGet$venueName();
                        combinedOrder.venuePostCode = currentOrder.realmGet$venuePostCode();
                        combinedOrder.venueCity = currentOrder.realmGet$venueCity();
                        combinedOrder.venueAddress = currentOrder.realmGet$venueAddress();
                        combinedOrder.venueLocationAddress = currentOrder.venueLocationAddress();
                        combinedOrder.venueState = currentOrder.realmGet$venueState();
                        combinedOrder.venueMainImagePath = currentOrder.realmGet$venueMainImagePath();
                        combinedOrder.venueLat = currentOrder.realmGet$venueLat();
                        combinedOrder.venueLng = currentOrder.realmGet$venueLng();
                    }
                }

                // Reached when the venue has no unredeemed orders left, for example when the
                // looked-up order itself has been redeemed.
                if (combinedOrder == null) {
                    delegate.viewEntrance(false);
                    dismiss();
                    return;
                }

                Intent intent = new Intent(getOwnerActivity(), ActivityTonightEntranceNew.class);
                // The extra keys mirror the TonightOrder fields; idOrders is the comma-joined
                // list, so the receiver gets every merged order.
                intent.putExtra("idOrders", combinedOrder.idOrders);
                intent.putExtra("idVenue", combinedOrder.idVenue);
                intent.putExtra("type", combinedOrder.type);
                intent.putExtra("inviterFullName", combinedOrder.inviterFullName);
                intent.putExtra("quantity", combinedOrder.quantity);
                intent.putExtra("sharedQuantity", combinedOrder.sharedQuantity);
                intent.putExtra("venueName", combinedOrder.venueName);
                intent.putExtra("venuePostCode", combinedOrder.venuePostCode);
                intent.putExtra("venueCity", combinedOrder.venueCity);
                intent.putExtra("venueAddress", combinedOrder.venueAddress);
                intent.putExtra("venueLocationAddress", combinedOrder.venueLocationAddress);
                intent.putExtra("venueState", combinedOrder.venueState);
                intent.putExtra("venueMainImagePath", combinedOrder.venueMainImagePath);
                intent.putExtra("venueLat", combinedOrder.venueLat);
                intent.putExtra("venueLng", combinedOrder.venueLng);
                getOwnerActivity().startActivity(intent);
                // The new screen slides in from the bottom while this one slides out.
                getOwnerActivity().overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);

                dismiss();
                // The delegate is told after dismiss, once the entrance screen has been started.
                delegate.viewEntrance(true);
            }
        });
   }
}
