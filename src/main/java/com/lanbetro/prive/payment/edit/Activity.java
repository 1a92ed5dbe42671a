/*
 * Shows one stored payment card, chosen by the "id" intent extra, with its masked number,
 * expiration and brand logo. From this screen the user can make the card the default or delete it
 * on the server. Each action builds a non-cancellable spinner that is shown from onRequestStarted
 * and dismissed by every outcome callback. Making a card the default re-syncs the stored cards
 * before hiding the button. A confirmed delete removes the local Realm record and closes the
 * screen. The screen registers on the app bus in onCreate and unregisters in onDestroy.
 */
package com.lanbetro.prive.payment.edit;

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
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.ConnectionTimeout;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.dialogs.NetworkUnavailable;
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

import java.util.Locale;

public class Activity extends android.app.Activity {
	private ImageView cardLogoImageView;
	private TextView cardNumberLabel;
	private TextView expirationLabel;
	private Button makeDefaultButton;
	/**
	 * Taken from the "id" extra, defaulting to 0; it keys the Realm lookup and both server calls.
	 */
	private int id;
	private Realm realm;
	private FrameLayout frameNoConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_payment);
		PriveAnalytics.screen("Edit Payment");

		frameNoConnection = (FrameLayout)findViewById(R.id.frameNoConnection);
		frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

		AppDelegate.getBus().register(this);

		cardLogoImageView = (ImageView) findViewById(R.id.cardLogoImageView);
		cardNumberLabel = (TextView) findViewById(R.id.cardNumberLabel);
		expirationLabel = (TextView) findViewById(R.id.expirationLabel);
		makeDefaultButton = (Button) findViewById(R.id.makeDefaultButton);

		id = getIntent().getIntExtra("id", 0);
		realm = RealmStore.get();
		// findFirst returns null when no card has this id, and the lines below read it directly,
		// so callers must pass the id of a stored card.
		final PaymentCards paymentCards = realm.where(PaymentCards.class).equalTo("id", id).findFirst();

		cardNumberLabel.setText(paymentCards.maskedNumber());
		expirationLabel.setText(paymentCards.realmGet$expiration());

		// Builds the logo resource name from the brand, e.g. "Visa" gives "cb_visa"; Locale.ROOT
		// keeps lowercasing the same on every device locale.
		String mDrawableName = "cb_" + paymentCards.trimmedBrand().toLowerCase(Locale.ROOT);
		Integer resID = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
		// getIdentifier returns 0 when no drawable has that name; the logo is then cleared with
		// null.
		Drawable drawable = resID != 0 ? getResources().getDrawable(resID) : null;
		cardLogoImageView.setImageDrawable(drawable);

		// A card that is already the main one gets no "make default" button.
		makeDefaultButton.setVisibility(paymentCards.realmGet$isMain() ? View.GONE : View.VISIBLE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (realm == null) realm = RealmStore.get();
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy so no bus event reaches a screen that is being torn
		// down.
		AppDelegate.getBus().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
		PriveAnalytics.track("Edit Payment - back button pressed");
	}

	public void makeDefault(View v) {
		PriveAnalytics.track("Edit Payment - Make Default button pressed");

		final KProgressHUD hud = KProgressHUD.create(this);
		// The spinner is only configured here; onRequestStarted is what shows it.
		hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setWindowColor(Color.argb(230, 19, 19, 19))
				.setCancellable(false)
				.setAnimationSpeed(1);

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
						NetworkUnavailable networkUnavailable = new NetworkUnavailable(Activity.this);
						networkUnavailable.show();
					}
				})
				.onTimeout(new APIRequest.TimeoutResponse() {
					@Override
					public void callback() {
						hud.dismiss();
						ConnectionTimeout connectionTimeout = new ConnectionTimeout(Activity.this);
						connectionTimeout.show();
					}
				})
				.onError(new APIRequest.ErrorResponse() {
					@Override
					public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
						hud.dismiss();
						Toast.makeText(Activity.this, "Something went wrong...", Toast.LENGTH_SHORT).show();
					}
				})
				.onSuccess(new APIRequest.SuccessResponse() {
					@Override
					public void callback(String data) {
						// The button is hidden only after the cards are re-parsed from the server,
						// so the stored cards are refreshed first.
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

	public void delete(View v) {
		PriveAnalytics.track("Edit Payment - delete button pressed");

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage("Are you sure you want to delete this card?");
		// Only the "Delete" button starts the server call; "Cancel" or dismissing the dialog does
		// nothing.
		ad.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				final KProgressHUD hud = KProgressHUD.create(Activity.this);
				hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
						.setWindowColor(Color.argb(230, 19, 19, 19))
						.setCancellable(false)
						.setAnimationSpeed(1);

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
								NetworkUnavailable networkUnavailable = new NetworkUnavailable(Activity.this);
								networkUnavailable.show();
							}
						})
						.onTimeout(new APIRequest.TimeoutResponse() {
							@Override
							public void callback() {
								hud.dismiss();
								ConnectionTimeout connectionTimeout = new ConnectionTimeout(Activity.this);
								connectionTimeout.show();
							}
						})
						.onError(new APIRequest.ErrorResponse() {
							@Override
							public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
								hud.dismiss();
								Toast.makeText(Activity.this, "Something went wrong...", Toast.LENGTH_SHORT).show();
							}
						})
						.onSuccess(new APIRequest.SuccessResponse() {
							@Override
							public void callback(String data) {
								hud.dismiss();

								// This uses the activity's main-thread Realm, so this callback
								// must run on the thread that opened it; the transaction keeps the
								// removal atomic.
								realm.beginTransaction();
								PaymentCards card = realm.where(PaymentCards.class).equalTo("id", id).findFirst();
								card.deleteFromRealm();
								realm.commitTransaction();

								// The button is hidden even though the screen closes right away.
								makeDefaultButton.setVisibility(View.GONE);
								finish();
								overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
							}
						});
			}
		});
		ad.setNegativeButton("Cancel", null);
		ad.setCancelable(true);
		ad.show();
	}

	public void close(View v) {
		finish();
		overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
		PriveAnalytics.track("Edit Payment - close button pressed");
	}

	@Subscribe
	public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
		// Bus event posted on connectivity changes; it keeps the offline banner in sync with the
		// live state.
		frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
	}

	@Subscribe
	public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed n) {
		// Any redeemed-entrances notification on the bus is presented over this screen while it is
		// registered.
		EntrancesRedeemedView.create(n, Activity.this).present();
	}
}
