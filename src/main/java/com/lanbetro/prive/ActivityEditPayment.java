/*
 * Shows one saved payment card, found in the local Realm store by the integer "id" intent extra,
 * and lets the user make it the main card or delete it. onCreate reads the card once to fill in
 * the masked number, the expiration and the brand logo, and hides the make-default button when the
 * card is already main. The same id then drives both server calls. makeDefault and delete each
 * build an API request whose spinner appears when the request starts and is dismissed in every
 * outcome callback. The activity registers on the app event bus in onCreate and unregisters in
 * onDestroy, so its @Subscribe handlers update the offline banner and present redeemed-entrance
 * views only while it is alive.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.squareup.otto.Subscribe;

import io.realm.Realm;

public class ActivityEditPayment extends Activity {
    /**
     * Realm handle opened in onCreate and fetched again in onResume if null; the success callback
     * in delete uses it to remove the local copy of the card.
     */
    private Realm realm;

    private FrameLayout frameNoConnection;
    private ImageView  cardLogoImageView;
    private TextView   cardNumberLabel;
    private TextView   expirationLabel;
    private Button  makeDefaultButton;

    /**
     * Card id from the intent, 0 when the extra is absent; it is the key for the local query and
     * for both API calls.
     */
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_passes);
        PriveAnalytics.screen("Edit Payment");

        frameNoConnection = (FrameLayout)findViewById(R.id.containerView);
        // The first banner state comes from a direct connectivity check; later changes arrive
        // through handleNetworkStatusChanged.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        // Paired with the unregister in onDestroy; the bus delivers events to the @Subscribe
        // methods below only between these two calls.
        AppDelegate.getBus().register(this);

        cardLogoImageView = (ImageView) findViewById(R.id.submenuarrow);
        cardNumberLabel   = (TextView) findViewById(R.id.action_bar_root);
        expirationLabel   = (TextView) findViewById(R.id.action_mode_bar_stub);
        makeDefaultButton = (Button) findViewById(R.id.action_mode_bar);

        id = getIntent().getIntExtra("id", 0);

        realm = RealmStore.get();

        // findFirst gives the first stored card with this id, and the next lines dereference it,
        // so the card must already be in the local store when the screen opens.
        PaymentCards paymentCard = realm.where(PaymentCards.class).equalTo("id", id).findFirst();
        cardNumberLabel.setText(paymentCard.maskedNumber());

        expirationLabel.setText(paymentCard.realmGet$expiration());

        // Builds the logo resource name from the brand, for example a trimmed brand of "Visa"
        // gives "cb_visa".
        String mDrawableName = "cb_" + paymentCard.trimmedBrand().toLowerCase();

        // The name is resolved to a drawable id at runtime, so each brand logo is found by
        // following the cb_ naming pattern rather than through a fixed mapping.
        Integer resID = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
        Drawable drawable = getResources().getDrawable(resID);

        cardLogoImageView.setImageDrawable(drawable);

        // The make-default button is visible only for a card that is not already the main one.
        makeDefaultButton.setVisibility(!paymentCard.realmGet$isMain() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the Realm handle again only if it was cleared; onCreate normally sets it first.
        if (realm == null) realm = RealmStore.get();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the base teardown, so bus events stop reaching the handlers before
        // the views go away.
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide-down exit animation as close and the post-delete finish.
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
            PriveAnalytics.track("Edit Payment - back button pressed");
    }

    /**
     * Called with a View, as an XML onClick handler. It asks the server to mark this card as main.
     * On success it re-runs the payment-card parser, and only that parser's completion hides the
     * spinner and the button, so the screen changes after the local card data is refreshed.
     */
    public void makeDefault(View v) {
        PriveAnalytics.track("Edit Payment - Make Default button pressed");

        final KProgressHUD hud = KProgressHUD.create(this);
        // The spinner cannot be cancelled by the user while the request runs; its window is a dark
        // gray at alpha 230 of 255, nearly opaque.
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setWindowColor(Color.argb(230, 19, 19, 19)).setCancellable(false).setAnimationSpeed(1);

        API.setPaymentCardAsMain(id)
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
                        new DialogNetworkUnavailable(ActivityEditPayment.this).show();
                    }
                })
                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();

                        new DialogConnectionTimeout(ActivityEditPayment.this).show();
                    }
                })
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        hud.dismiss();
                        // The status code, body and server message are not shown; every server
                        // error gets the same generic toast.
                        Toast.makeText(ActivityEditPayment.this, "Something went wrong...", Toast.LENGTH_SHORT).show();
                    }
                })
                .onSuccess(new APIRequest.SuccessResponse() {
                    @Override
                    public void callback(String data) {
                        Parser.paymentCards(new Parser.ParserCompletionHandler() {
                            @Override
                            public void callback() {
                                hud.dismiss();
                                makeDefaultButton.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    /**
     * Shows a confirmation dialog first; only its Delete button sends the delete request.
     */
    public void delete(View v) {
        PriveAnalytics.track("Edit Payment - delete button pressed");

        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        ad.setMessage("Are you sure you want to delete this card?");
        ad.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The spinner is created inside the click handler, so it exists only after the
                // user confirms.
                final KProgressHUD hud = KProgressHUD.create(ActivityEditPayment.this);
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setWindowColor(Color.argb(230, 19, 19, 19)).setCancellable(false).setAnimationSpeed(1);

                API.deletePaymentCard(id)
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
                                new DialogNetworkUnavailable(ActivityEditPayment.this).show();
                            }
                        })
                        .onTimeout(new APIRequest.TimeoutResponse() {
                            @Override
                            public void callback() {
                                hud.dismiss();
                                new DialogConnectionTimeout(ActivityEditPayment.this).show();
                            }
                        })
                        .onError(new APIRequest.ErrorResponse() {
                            @Override
                            public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                                hud.dismiss();
                                Toast.makeText(ActivityEditPayment.this, "Something went wrong...", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .onSuccess(new APIRequest.SuccessResponse() {
                            @Override
                            public void callback(String data) {
                                // After the server confirms, the local record is removed inside a
                                // write transaction. It is queried again by id instead of reusing
                                // the object read in onCreate.
                                hud.dismiss();
                                realm.beginTransaction();
                                PaymentCards paymentCard = realm.where(PaymentCards.class).equalTo("id", id).findFirst();
                                paymentCard.deleteFromRealm();
                                realm.commitTransaction();
                                makeDefaultButton.setVisibility(View.GONE);
                                // The screen closes right after the local delete, with the same
                                // slide-down animation as close.
                                finish();
                                overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
                            }
                        });
            }
        });
        // A null listener means Cancel only dismisses the dialog, and setCancelable lets back or
        // an outside tap dismiss it without deleting anything.
        ad.setNegativeButton("Cancel", null);
        ad.setCancelable(true);
        ad.show();
    }

    /**
     * XML onClick handler for the close control; it finishes with the slide-down animation and
     * then logs the press.
     */
    public void close(View v) {
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
        PriveAnalytics.track("Edit Payment - close button pressed");
    }

    @Subscribe public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification){
        // Hides the no-connection banner when connected and shows it otherwise, each time the bus
        // reports a network change.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Presents the redeemed-entrances view over this screen whenever that bus event arrives
        // while the activity is registered.
        EntrancesRedeemedView.create(notification, this).present();
    }
}
