/*
 * Runs the purchase screen for one order: it shows the venue, date, price, entrance and
 * payment-card sections, charges the chosen card, and can cancel the reservation. onCreateView
 * only inflates the layout and wires the buttons. loadData, which needs order set first, opens a
 * Realm, fills every section, watches the stored cards and starts a five-minute reservation timer.
 * The card id sent with the purchase lives in idPaymentCard, which is written by CardView.update
 * and by the card change listener. CardView calls back through CardViewDelegate to show either the
 * card with the purchase button, or the add-payment button.
 */
package com.lanbetro.prive.purchase;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.ConnectionTimeout;
import com.lanbetro.prive.dialogs.NetworkUnavailable;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.main.Activity;
import com.lanbetro.prive.realms.PaymentCards;
import com.lanbetro.prive.realms.RealmStore;
import com.segment.analytics.Properties;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Fragment extends android.support.v4.app.Fragment implements CardView.CardViewDelegate {

    /*--------------------- DATA ----------------------*/

    public Order order;
    /**
     * Host activity, cast to the main Activity so its pager and completion screen can be reached.
     */
    private Activity root;
    private Realm realm;
    private RealmChangeListener realmListener;
    /**
     * All stored payment cards; the change listener is attached to these results.
     */
    private RealmResults<PaymentCards> cards;
    /**
     * Set when the add-payment screen is opened; the next change to the stored cards clears it and
     * selects the main card.
     */
    private Boolean waitingForAddPayment = false;
    private Timer timer;
    /**
     * Card id passed to the purchase request; it stays null until CardView.update or the card
     * change listener finds a card.
     */
    public Integer idPaymentCard;

    /*--------------------- VIEWS ----------------------*/

    private VenueView venueView;
    private DateView dateView;
    private PriceView priceView;
    private EntrancesView entrancesView;
    public CardView cardView;
    private TextView footerLabel;
    private RelativeLayout addPaymentButtonView;
    private Button addPaymentButton;
    private RelativeLayout purchaseButtonView;
    private Button purchaseButton;

    /*------------------- VIEW INIT --------------------*/

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main_purchase, container, false);
        this.root = (Activity)this.getActivity();

        this.venueView = (VenueView)rootView.findViewById(R.id.venueView);
        this.dateView = (DateView)rootView.findViewById(R.id.dateView);
        this.priceView = (PriceView)rootView.findViewById(R.id.priceView);
        this.entrancesView = (EntrancesView)rootView.findViewById(R.id.entrancesView);
        this.cardView = (CardView)rootView.findViewById(R.id.cardView);
        this.footerLabel = (TextView)rootView.findViewById(R.id.footerLabel);
        this.addPaymentButtonView = (RelativeLayout)rootView.findViewById(R.id.addPaymentButtonView);
        this.addPaymentButton = (Button)rootView.findViewById(R.id.addPaymentButton);

        addPaymentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The card list's change listener selects the new card once it is stored.
                waitingForAddPayment = true;
                Intent intent = new Intent(Fragment.this.root, com.lanbetro.prive.payment.add.Activity.class);
                intent.putExtra("forResult", true);
                // Uses the same request code 4 as CardView's change button, so the activity
                // receives one code for both card screens.
                root.startActivityForResult(intent, 4);
                root.overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }
        });

        this.purchaseButtonView = (RelativeLayout)rootView.findViewById(R.id.purchaseButtonView);
        this.purchaseButton = (Button)rootView.findViewById(R.id.purchaseButton);

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                PriveAnalytics.track(
                        "Purchase - purchase button pressed",
                        new Properties()
                                .putValue("name", venueView.nameLabel.getText().toString())
                                .putValue("entrances", order.entrances)
                );

                // The user cannot cancel the spinner. It is shown when the request starts, and
                // each of the four outcome callbacks dismisses it.
                final KProgressHUD hud = KProgressHUD.create(root);
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setWindowColor(Color.argb(230, 19, 19, 19))
                        .setDetailsLabel("Purchasing")
                        .setCancellable(false)
                        .setAnimationSpeed(1);

                // Sends the order id with the card id picked by CardView; cardAvailable is what
                // shows this button, and CardView calls it only after writing that id.
                API.purchase(order.idOrder, idPaymentCard)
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
                        new NetworkUnavailable(root).show();
                    }
                })
                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        new ConnectionTimeout(root).show();
                    }
                })
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        hud.dismiss();
                        Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();

                        // Only the HTTP status code is tracked; the error and response body are
                        // not sent.
                        PriveAnalytics.track(
                            "Purchase - purchasing error",
                            new Properties()
                                    .putValue("name", venueView.nameLabel.getText().toString())
                                    .putValue("entrances", order.entrances)
                                    .putValue("error", "API response status code " + statusCode)
                        );
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(JSONObject data) {

                        PriveAnalytics.track(
                                "Purchase - purchasing success",
                                new Properties()
                                        .putValue("name", venueView.nameLabel.getText().toString())
                                        .putValue("entrances", order.entrances)
                        );

                        // The success work is posted to the UI thread because it changes views and
                        // the pager. Parser.unredeemedOrders is called, the pager returns to page
                        // 0 and the completion screen is shown.
                        root.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hud.dismiss();
                                Parser.unredeemedOrders(null);
                                root.pager.setCurrentItem(0);
                                root.showPurchaseCompleted(false);
                            }
                        });
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * Fills the screen for the current order; call it after onCreateView, with order set. A Realm
     * left open by an earlier call is closed first and its card listener removed, so repeated
     * calls do not stack listeners or keep old instances.
     */
    public void loadData () {
        if (this.realm != null && !this.realm.isClosed()) {
            if (this.cards != null) {
                this.cards.removeChangeListener(this.realmListener);
            }
            this.realm.close();
        }
        this.realm = RealmStore.get();
        // Fires on any change to the stored cards, but acts only once after the add-payment screen
        // was opened. It selects the card flagged isMain, if there is one, and refreshes cardView,
        // whose own lookup then starts from that id.
        this.realmListener = new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                if (waitingForAddPayment) {
                    waitingForAddPayment = false;
                    PaymentCards paymentCard = realm.where(PaymentCards.class).equalTo("isMain", true).findFirst();
                    if (paymentCard != null) {
                        idPaymentCard = paymentCard.realmGet$id();
                    }
                    cardView.update(Fragment.this, order);
                }
            }
        };
        // Kept in a field so the next loadData call can remove the listener from these same
        // results.
        this.cards = this.realm.where(PaymentCards.class).findAll();
        this.cards.addChangeListener(this.realmListener);
        this.venueView.update(order);
        this.dateView.update(order);
        this.priceView.update(order);
        this.entrancesView.update(order);
        // The delegate is set before the first update so that the update's cardAvailable or
        // cardNotAvailable call reaches this fragment.
        this.cardView.delegate = this;
        this.cardView.update(this, order);
        setupFooterText();

        // Any earlier countdown is cancelled, so only one reservation timer runs.
        invalidateReservationTimer();
        timer = new Timer();
        // After 5 * 60 * 1000 = 300,000 ms (five minutes), the timer thread posts to the UI
        // thread, which requests the venue and moves the pager to page 1.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                root.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        API.venue(order.idVenue).execute();
                        root.pager.setCurrentItem(1);
                    }
                });
            }
        }, 5 * 60 * 1000);
    }

    /*--------------------- BEHAVIOR ------------------*/

    public void invalidateReservationTimer() {
        // Cancelling an already cancelled Timer does nothing, so this can be called any number of
        // times.
        if (timer != null) {
            timer.cancel();
        }
    }

    /*---------------------- LIFECYCLE ---------------*/

    @Override
    public void onResume() {
        super.onResume();

        // Opens a realm only if none has been assigned yet; a realm closed by onDestroyView stays
        // closed until loadData replaces it.
        if (this.realm == null) {
            this.realm = RealmStore.get();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        this.realm.close();
    }

    /*---------------------- TEXT --------------------*/

    private void setupFooterText () {
        // Fixed legal notice; the newline characters split it over three lines.
        footerLabel.setText("By purchasing, you are subject to our general\nTerms of Use, as well as the venue’s separate Terms of Use.\nVenue reserves all rights.");
    }

    /*---------------------- CANCEL RESERVATION METHOD --------------------*/

    public void cancelReservation() {
        // Same blocking spinner as the purchase, without a label.
        final KProgressHUD hud = KProgressHUD.create(root);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setDetailsLabel(null)
                .setCancellable(false)
                .setAnimationSpeed(1);

        // After an error or a success the pager moves to page 1; after a network failure or a
        // timeout only a dialog is shown and the page stays.
        API.cancelReservation()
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
                new NetworkUnavailable(root).show();
            }
        })
        .onTimeout(new APIRequest.TimeoutResponse() {
            @Override
            public void callback() {
                hud.dismiss();
                new ConnectionTimeout(root).show();
            }
        })
        .onError(new APIRequest.ErrorResponse() {
            @Override
            public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                hud.dismiss();
                Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();

                PriveAnalytics.track("Purchase - cancel reservation error",
                        new Properties()
                                .putValue("name", venueView.nameLabel.getText().toString())
                                .putValue("entrances", order.entrances)
                                .putValue("error", "API response status code " + statusCode)
                );

                root.pager.setCurrentItem(1);
            }
        })
        .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
            @Override
            public void callback(JSONObject data) {
                root.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PriveAnalytics.track("Purchase - reservation cancelled",
                                new Properties()
                                        .putValue("name", venueView.nameLabel.getText().toString())
                                        .putValue("entrances", order.entrances)
                        );

                        hud.dismiss();
                        root.pager.setCurrentItem(1);
                    }
                });
            }
        });
    }

    /*----------------- DELEGATE ------------------------*/

    @Override
    public void cardAvailable() {
        // A card was found: show the card and the purchase button with the divider above them, and
        // hide the add-payment button.
        entrancesView.dividerView.setVisibility(View.VISIBLE);
        cardView.setVisibility(View.VISIBLE);
        addPaymentButtonView.setVisibility(View.GONE);
        purchaseButtonView.setVisibility(View.VISIBLE);
    }

    @Override
    public void cardNotAvailable() {
        // No card is stored: the inverse, leaving the add-payment button as the only action.
        entrancesView.dividerView.setVisibility(View.GONE);
        cardView.setVisibility(View.GONE);
        addPaymentButtonView.setVisibility(View.VISIBLE);
        purchaseButtonView.setVisibility(View.GONE);
    }
}
