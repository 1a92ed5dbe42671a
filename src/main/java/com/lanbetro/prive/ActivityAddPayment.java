/*
 * Lets the user enter a card, turns it into a Stripe token, sends that token's id to the app's
 * API, then refreshes the locally stored cards and closes. onCreate reads whether a result is
 * wanted, shows the offline banner from the current connection state, registers with the app event
 * bus and opens a Realm. onDestroy undoes the last two. The add handler runs a chain of callbacks:
 * Stripe token creation, then API.createPaymentCard, then Parser.paymentCards, and only after that
 * last step does it query the Realm for the new card. A spinner stays up across the chain, and
 * each failure branch dismisses it.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.PaymentCards;
import com.lanbetro.prive.realms.RealmStore;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class ActivityAddPayment extends Activity {

    /**
     * Opened in onCreate and closed in onDestroy. The card lookup after a successful add reads
     * from it, so it must still be open when that callback runs.
     */
    private Realm realm;
    private CardInputWidget cardInputWidget;
    private RelativeLayout rootView;

    private FrameLayout frameNoConnection;
    /**
     * Set from the "forResult" intent extra. When true, a successful add hands the new card's id
     * back to the caller instead of just closing.
     */
    boolean forResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PriveAnalytics.screen("Add Payment");

        setContentView(R.layout.activity_add_payment);

        // A missing extra defaults to false, so a plain launch finishes without setting a result.
        if (getIntent().getBooleanExtra("forResult",false)) {
            forResult = true;
        }

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        // The banner reflects connectivity at launch. Later changes arrive through
        // handleNetworkStatusChanged once the activity is registered on the bus below.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        AppDelegate.getBus().register(this);

        realm = RealmStore.get();

        cardInputWidget = (CardInputWidget) findViewById(R.id.cardInputWidget);
        rootView = (RelativeLayout) findViewById(R.id.rootView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reacquires a Realm only if the field is null, so an instance opened in onCreate is
        // reused rather than opened again.
        if (realm == null)
            realm = RealmStore.get();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Add Payment - back button pressed");
        // Passing 0 gives no enter animation for the screen underneath while this one slides out
        // downwards. The call must follow the finish step to apply to this transition.
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate, so the bus stops calling the subscriber methods on
        // a destroyed activity.
        AppDelegate.getBus().unregister(this);
        realm.close();
    }

    /**
     * Called when the "Close" button is pressed
     * @param v the button view
     */
    public void close(View v) {
        PriveAnalytics.track("Add Payment - close button pressed");
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Called when the "Add" button is pressed
     * @param v the button view
     */
    public void add(View v) {

        // getCard returns null while the widget's input is not a complete card. In that case the
        // else branch only records an analytics event and shows the user nothing.
        if(cardInputWidget.getCard() != null) {

            // Moving focus to the root view takes it off the card fields before the soft keyboard
            // is hidden.
            rootView.requestFocus();

            InputMethodManager inputManager = (InputMethodManager)
                    this.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

            String StripeToken = Constants.StripeToken;

            // The connection check comes after the keyboard is hidden, so an offline tap still
            // closes the keyboard before the dialog appears.
            if(!NetworkUtil.isConnected(this)) {
                new DialogNetworkUnavailable(this).show();
                return;
            }

            // Not cancellable, so the spinner stays until one of the callbacks below dismisses it.
            final KProgressHUD hud = KProgressHUD.create(ActivityAddPayment.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setWindowColor(Color.argb(230,19,19,19))
                    .setCancellable(false)
                    .setAnimationSpeed(1);
            hud.show();

            try {
                // The Stripe client is built with the key from Constants. The card data goes to
                // Stripe, and only the returned token id is sent to the app's API.
                Stripe stripe = new Stripe(ActivityAddPayment.this, StripeToken);
                stripe.createToken(
                        cardInputWidget.getCard(),
                        new TokenCallback() {
                            public void onSuccess(Token token) {
                                // Send token to your server
                                API.createPaymentCard(token.getId())
                                        .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                                            @Override
                                            public void callback() {
                                                hud.dismiss();
                                                new DialogNetworkUnavailable(ActivityAddPayment.this).show();
                                            }
                                        })
                                        .onTimeout(new APIRequest.TimeoutResponse() {
                                            @Override
                                            public void callback() {
                                                hud.dismiss();
                                                new DialogConnectionTimeout(ActivityAddPayment.this).show();
                                            }
                                        })
                                        .onError(new APIRequest.ErrorResponse() {
                                            @Override
                                            public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                                                hud.dismiss();

                                                // API failures and Stripe failures use the same
                                                // analytics event name; only the error value
                                                // differs.
                                                PriveAnalytics.track("Add Payment - adding card error", new Properties()
                                                        .putValue("error", error));

                                                Log.e("PRIVE","API add card error: " + error);

                                                AlertDialog alertDialog = new AlertDialog.Builder(ActivityAddPayment.this).create();
                                                alertDialog.setMessage("Something went wrong...");
                                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                // Returning focus to the card widget after OK lets
                                                                // the user correct the card and tap add again.
                                                                cardInputWidget.requestFocus();
                                                            }
                                                        });

                                                alertDialog.show();
                                            }
                                        }).onSuccess(new APIRequest.SuccessResponse() {
                                    @Override
                                    public void callback(String data) {
                                        PriveAnalytics.track("Add Payment - card successfully added");
                                        // The new card is looked up only after the parser's
                                        // completion handler fires, so the Realm query sees the
                                        // refreshed card list.
                                        Parser.paymentCards(new Parser.ParserCompletionHandler() {
                                            @Override
                                            public void callback() {
                                                hud.dismiss();

                                                // The card with the highest id is the one the server
                                                // created last, the new card.
                                                RealmResults<PaymentCards> paymentCards = realm.where(PaymentCards.class).findAllSorted("id", Sort.DESCENDING);
                                                // With no cards stored, paymentCard stays null and
                                                // the screen simply finishes without returning an
                                                // id.
                                                PaymentCards paymentCard = (paymentCards.size() > 0 ? paymentCards.first() : null);

                                                if(forResult && paymentCard != null) {
                                                    Intent resultIntent = new Intent();

                                                    resultIntent.putExtra("idPaymentCard", paymentCard.realmGet$id());
                                                    // The caller receives result code 45 with the card
                                                    // id under "idPaymentCard". Without forResult no
                                                    // result is set, so Android reports RESULT_CANCELED
                                                    // to any caller.
                                                    setResult(45, resultIntent);

                                                    finish();

                                                } else {
                                                    finish();
                                                }

                                                overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
                                            }
                                        });
                                    }
                                });

                                // Runs as soon as the API request is chained, before any of its
                                // callbacks fire.
                                Log.e("PRIVE","Card token created");
                            }

                            // Stripe token creation failed, so nothing was sent to the API and
                            // only a toast is shown.
                            public void onError(Exception error) {
                                // Show error message
                                hud.dismiss();
                                Log.e("PRIVE","Card error: " + error);

                                PriveAnalytics.track("Add Payment - adding card error", new Properties()
                                        .putValue("error", error));

                                Toast.makeText(ActivityAddPayment.this, "Something went wrong...", Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            PriveAnalytics.track("Add Payment - adding card error", new Properties()
                    .putValue("error", "Some errors in card from"));
        }
    }

    /**
     * Network status was changed
     * @param notification notification object
     */
    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        // Hides the offline banner when connected and shows it otherwise.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    /**
     * Handle local notification for entrances redeemed
     * @param notification
     */
    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Shows the entrances-redeemed view over this screen whenever that local notification is
        // posted on the bus.
        EntrancesRedeemedView.create(notification,ActivityAddPayment.this).present();
    }
}
