/*
 * Purchase screen for a number of entrances at one venue, paid with a stored payment card. The
 * caller sets the public idVenue, entrances and idOrder fields, then calls loadData() after
 * onCreateView has bound the views and opened the Realm. loadData fills the venue, date and price
 * labels and picks the main card. updatePaymentCard switches between showing that card with the
 * purchase button and showing an add-payment button; in the second case it arms a flag that the
 * Realm listener on payment cards uses to adopt a newly added main card. completePurchase sends
 * the order and card to the API behind a progress spinner and, on success, refreshes unredeemed
 * orders and returns to the first pager page.
 */
package com.lanbetro.prive;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.PaymentCards;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;
import com.segment.analytics.Properties;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class FragmentMainPurchase extends Fragment {

    public boolean asResident = false;
    public int idVenue;
    public int entrances;
    public int residentUsedEntrances;
    public int idOrder;
    /**
     * Card used for the purchase; it stays null until a main card is found, and null makes
     * updatePaymentCard show the add-payment state.
     */
    public Integer idPaymentCard;

    private ActivityMain root;

    private RelativeLayout cardView;

    private TextView venueNameLabel;
    private TextView venueAddressLabel;
    private TextView entrancesQuantityLabel;
    private TextView entrancesQuantitySubLabel;
    private TextView dateLabel;
    private TextView priceLabel;
    private TextView subTotalLabel;
    private ImageView cardLogoImageView;
    private TextView cardNumberLabel;
    private Button addPaymentButton;
    private Button purchaseButton;
    private TextView purchaseNoteLabel;

    private Realm realm;
    /**
     * Kept in a field so the query results, and the listener attached to them, stay referenced
     * while the view exists.
     */
    private RealmResults<PaymentCards> cards;
    private RealmChangeListener realmListener;
    /**
     * Set when no usable card is shown; the Realm listener acts only while this is true and clears
     * it, so each add-payment prompt is answered once.
     */
    private Boolean waitingForAddPayment = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dialog_invitations_sent, container, false);
        root = (ActivityMain) getActivity();

        venueNameLabel = (TextView) rootView.findViewById(R.id.namesInsideView);
        venueAddressLabel = (TextView) rootView.findViewById(R.id.firstNameTextField);
        entrancesQuantityLabel = (TextView) rootView.findViewById(R.id.payment_methods_progress_bar);
        entrancesQuantitySubLabel = (TextView) rootView.findViewById(R.id.action_divider);
        dateLabel = (TextView) rootView.findViewById(R.id.payment_methods_recycler);
        priceLabel = (TextView) rootView.findViewById(R.id.notification_main_column_container);
        subTotalLabel = (TextView) rootView.findViewById(R.id.right_side);
        cardView = (RelativeLayout) rootView.findViewById(R.id.radio);
        cardLogoImageView = (ImageView) rootView.findViewById(R.id.submenuarrow);
        cardNumberLabel = (TextView) rootView.findViewById(R.id.action_bar_root);
        addPaymentButton = (Button) rootView.findViewById(R.id.tl_add_source_expiry_ml);
        purchaseButton = (Button) rootView.findViewById(R.id.et_add_source_cvc_ml);
        purchaseNoteLabel = (TextView) rootView.findViewById(R.id.second_row_layout);


        realm = RealmStore.get();
        realmListener = new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                // Any change to the payment cards results fires this listener; such updates are
                // ignored unless the screen is waiting for a card.
                if (waitingForAddPayment) {
                    waitingForAddPayment = false;
                    PaymentCards paymentCard = realm.where(PaymentCards.class).equalTo("isMain", true).findFirst();
                    if (paymentCard != null) {
                        // If no main card exists and none was chosen before, updatePaymentCard
                        // below re-arms the flag for the next change.
                        idPaymentCard = paymentCard.realmGet$id();
                    }
                    updatePaymentCard();
                }
            }
        };
        cards = realm.where(PaymentCards.class).findAll();
        cards.addChangeListener(realmListener);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopens the Realm when the field is empty, so that later queries in loadData and
        // updatePaymentCard have an instance.
        if (realm == null) {
            realm = RealmStore.get();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the Realm opened in onCreateView, tying its lifetime to the view.
        realm.close();
    }

    public void loadData() {
        // The card flagged isMain becomes the purchase card; if there is none, the previous
        // idPaymentCard is kept.
        PaymentCards paymentCard = realm.where(PaymentCards.class).equalTo("isMain", true).findFirst();
        if (paymentCard != null) {
            idPaymentCard = paymentCard.realmGet$id();
        }

        // The venue row for idVenue supplies the name, address and price shown below.
        Venues venue = realm.where(Venues.class).equalTo("id", idVenue).findFirst();

        venueNameLabel.setText(venue.realmGet$name().toUpperCase());
        venueAddressLabel.setText(venue.realmGet$address().toUpperCase() + "\n" + venue.locationAddress().toUpperCase());
        entrancesQuantityLabel.setText("" + entrances);

        // date shown is three hours before the current time
        Date date = new Date(Calendar.getInstance().getTimeInMillis() - 10800000);
        // Formats the date as full weekday, abbreviated month, day and year in US English, then
        // upper-cases it.
        DateFormat df = new SimpleDateFormat("EEEE MMM d, y", Locale.US);
        String formattedDate = df.format(date).toUpperCase();
        dateLabel.setText(formattedDate);

        // The total is the per-entry price times entrances. For example, 3 entrances at 20 give
        // formatPrice(60), and the subtotal reads 3X ENTRIES @ followed by the unit price and
        // (PER).
        priceLabel.setText(Helper.formatPrice(venue.price()*entrances));
        subTotalLabel.setText(entrances + "X ENTRIES @ " + Helper.formatPrice(venue.price()) + " (PER)");

        updatePaymentCard();
    }

    public void updatePaymentCard() {
        // The card must be chosen and must still exist in Realm; a card that has been deleted
        // falls through to the add-payment state.
        if (idPaymentCard != null && realm.where(PaymentCards.class).equalTo("id", idPaymentCard).findFirst() != null) {
            PaymentCards paymentCard = realm.where(PaymentCards.class).equalTo("id", idPaymentCard).findFirst();

            Resources res = root.getResources();
            // Builds a drawable name from the card brand, so a trimmed brand of Visa gives
            // cb_visa. getIdentifier returns 0 when no such drawable exists, and the logo is then
            // cleared.
            String mDrawableName = "cb_"+paymentCard.trimmedBrand().toLowerCase();
            Integer resID = res.getIdentifier(mDrawableName , "drawable", root.getPackageName());
            Drawable drawable = resID != 0 ? res.getDrawable(resID) : null;
            cardLogoImageView.setImageDrawable(drawable);

            cardNumberLabel.setText(paymentCard.maskedNumber());

            // With a card present, the card row, purchase button and note replace the add-payment
            // button.
            cardView.setVisibility(View.VISIBLE);
            addPaymentButton.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.VISIBLE);
            purchaseNoteLabel.setVisibility(View.VISIBLE);
        }
        else {
            cardView.setVisibility(View.GONE);
            addPaymentButton.setVisibility(View.VISIBLE);
            purchaseButton.setVisibility(View.GONE);
            purchaseNoteLabel.setVisibility(View.GONE);
            // Arms the Realm listener so that a card added later refreshes this view.
            waitingForAddPayment = true;
        }
    }

    public void completePurchase() {
        PriveAnalytics.track("Purchase - purchase button pressed",
                new Properties()
                        .putValue("name", venueNameLabel.getText().toString())
                        .putValue("entrances", entrances));

        // Spinner HUD that the user cannot cancel; it is shown when the request starts and
        // dismissed on every outcome handled below.
        final KProgressHUD hud = KProgressHUD.create(root);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setDetailsLabel("Purchasing")
                .setCancellable(false)
                .setAnimationSpeed(1);

        // Sends idOrder with idPaymentCard; the purchase button is visible only after
        // updatePaymentCard has found a card.
        API.purchase(idOrder, idPaymentCard)
                .additionalTimeout(2)
                .onRequestStarted(new APIRequest.RequestStarted() {
                    @Override
                    public void callback() {
                        hud.show();
                    }
                })
                .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        DialogNetworkUnavailable dialog = new DialogNetworkUnavailable(root);
                        dialog.show();
                    }
                })
                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        DialogConnectionTimeout dialog = new DialogConnectionTimeout(root);
                        dialog.show();
                    }
                })
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        hud.dismiss();
                        // An error response only gets a generic toast; the status code is sent to
                        // analytics.
                        Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();
                        PriveAnalytics.track("Purchase - purchasing error",
                                new Properties()
                                        .putValue("name", venueNameLabel.getText().toString())
                                        .putValue("entrances", entrances)
                                        .putValue("error", "API response status code " + statusCode));
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(JSONObject data) {
                        PriveAnalytics.track("Purchase - purchasing success",
                                new Properties()
                                        .putValue("name", venueNameLabel.getText().toString())
                                        .putValue("entrances", entrances));

                        // The HUD, pager and completion screen are changed inside runOnUiThread,
                        // which runs the block on the main thread.
                        root.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hud.dismiss();
                                // Refreshes unredeemed orders so the new purchase appears, passing
                                // null as the completion handler.
                                Parser.unredeemedOrders(null);
                                // Switches the main pager to its first page before showing the
                                // purchase-completed screen.
                                root.setPagerItem(0);
                                root.showPurchaseCompleted(false);
                            }
                        });
                    }
                });
    }

}
