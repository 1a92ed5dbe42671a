/*
 * Collects card details from a Stripe card input widget, turns them into a Stripe token, sends
 * only the token id to the server, then refreshes the locally stored cards before closing the
 * screen. A non-cancellable spinner covers the screen from just before tokenizing until a failure
 * callback or the final main-thread step dismisses it. Offline and timeout failures show dialogs,
 * a server error shows an alert, and a tokenizing error shows a toast. When started with the
 * boolean extra "forResult" set to true, the screen returns the highest stored card id. It
 * registers on the app bus in onCreate and unregisters in onDestroy, where its Realm is also
 * closed.
 */
package com.lanbetro.prive.payment.add;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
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
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class Activity extends android.app.Activity {
	private CardInputWidget cardInputWidget;
	private Realm realm;
	private RelativeLayout rootView;
	private FrameLayout frameNoConnection;
	/**
	 * Read only in the final main-thread step of add, where it decides whether a card id is handed
	 * back to the caller.
	 */
	boolean forResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PriveAnalytics.screen("Add Payment");
		setContentView(R.layout.activity_add_payment);

		Intent intent = getIntent();
		// A missing extra counts as false, so a plain launch just closes after adding.
		boolean active = intent.getBooleanExtra("forResult", false);

		if (active)
			forResult = true;

		frameNoConnection = (FrameLayout)findViewById(R.id.frameNoConnection);
		// Sets the banner's starting state; later changes arrive through
		// handleNetworkStatusChanged.
		frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

		// Without this registration the @Subscribe handlers below never receive events; it is
		// paired with the unregister in onDestroy.
		AppDelegate.getBus().register(this);

		realm = RealmStore.get();

		cardInputWidget = (CardInputWidget) findViewById(R.id.cardInputWidget);
		rootView = (RelativeLayout) findViewById(R.id.rootView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (realm == null) realm = RealmStore.get();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		PriveAnalytics.track("Add Payment - back button pressed");
		// Runs after super.onBackPressed so the exit slides downward, with no enter animation (0)
		// for the screen underneath.
		overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppDelegate.getBus().unregister(this);
		// Only this instance is closed here; the background lookup in add opens and closes its own
		// instance.
		realm.close();
	}

	public void close(View v) {
		PriveAnalytics.track("Add Payment - close button pressed");
		finish();
		overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
	}

	public void add(View v) {
		// getCard returns null while the widget does not hold a complete, valid card; in that case
		// only an analytics event is recorded and the user sees no message.
		if (cardInputWidget.getCard() != null) {
			// Moving focus to the root view takes it off the card fields before the keyboard is
			// hidden.
			rootView.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

			// Connectivity is checked before the spinner is created, so an offline tap shows only
			// the dialog.
			if (!(NetworkUtil.isConnected(this))) {
				NetworkUnavailable networkUnavailable = new NetworkUnavailable(Activity.this);
				networkUnavailable.show();
				return;
			}

			// The spinner is not cancellable, so every outcome path below has to dismiss it.
			final KProgressHUD hud = KProgressHUD.create(this);
			hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
					.setWindowColor(Color.argb(230, 19, 19, 19))
					.setCancellable(false)
					.setAnimationSpeed(1)
					.show();

			// Exceptions thrown while building Stripe or starting createToken are only printed.
			try {
				Stripe stripe = new Stripe(this, Constants.StripeToken);
				stripe.createToken(
						cardInputWidget.getCard(),
						new TokenCallback() {
							public void onSuccess(Token token) {
								// Only the Stripe token id goes to the server; the raw card data
								// stays in the widget.
								API.createPaymentCard(token.getId())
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
											public void callback(int statusCode, Throwable error, byte[] responseBody, final String serverErrorMessage) {
												hud.dismiss();
												PriveAnalytics.track("Add Payment - adding card error", new Properties().putValue("error", error));
												Log.e("PRIVE", "API add card error: " + error);

												AlertDialog alertDialog = new AlertDialog.Builder(Activity.this).create();
												alertDialog.setMessage("Something went wrong...");
												alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														cardInputWidget.requestFocus();
													}
												});
												alertDialog.show();
											}
										})
										.onSuccess(new APIRequest.SuccessResponse() {
											@Override
											public void callback(String data) {
												PriveAnalytics.track("Add Payment - card successfully added");
												// The local PaymentCards store is re-synced from the
												// server, and only when that finishes is the new
												// card looked up.
												Parser.paymentCards(new Parser.ParserCompletionHandler() {
													@Override
													public void callback() {
														// Realm instances are bound to the thread that
														// opened them, so this worker opens its own instead
														// of using the activity's field.
														Runnable backgroundTask = new Runnable() {
															@Override
															public void run() {
																Realm realm = RealmStore.get();
																// The card with the highest id is the one the
																// server created last, the new card.
																RealmResults<PaymentCards> cards = realm.where(PaymentCards.class).findAllSorted("id", Sort.DESCENDING);
																PaymentCards card = (cards.size() > 0 ? cards.first() : null);
																// The id is copied into a plain Integer before
																// close, because managed Realm objects cannot be
																// read after their Realm is closed; it stays null
																// when no cards are stored.
																final Integer idCard = (card != null ? Integer.valueOf(card.realmGet$id()) : null);
																realm.close();

																// Dismissing the spinner, setResult and finish must
																// run on the main thread, so the result is posted
																// back to the main looper.
																Handler handler = new Handler(Looper.getMainLooper());
																handler.post(new Runnable() {
																	@Override
																	public void run() {
																		hud.dismiss();

																		// For example, with forResult true and a highest id
																		// of 12, the caller gets result code 45 and
																		// "idPaymentCard"=12; otherwise the screen finishes
																		// without setting a result.
																		if (forResult && idCard != null) {
																			Intent intent = new Intent();
																			intent.putExtra("idPaymentCard", idCard);
																			setResult(45, intent);
																			finish();
																		} else finish();

																		overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
																	}
																});
															}
														};
														AsyncTask.execute(backgroundTask);
													}
												});
											}
										});
								// Logged once the server request has been set up, before any
								// server reply arrives.
								Log.e("PRIVE", "Card token created");
							}

							// Stripe could not tokenize the card, so no server request was made.
							public void onError(Exception error) {
								hud.dismiss();
								Log.e("PRIVE", "Card error: " + error);
								PriveAnalytics.track("Add Payment - adding card error", new Properties().putValue("error", error));
								Toast.makeText(Activity.this, "Something went wrong...", Toast.LENGTH_SHORT).show();
							}
						});
			} catch (Exception e) { e.printStackTrace(); }
		} else {
			PriveAnalytics.track("Add Payment - adding card error", new Properties().putValue("error", "Some errors in card from"));
		}
	}

	@Subscribe
	public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
		// Posted on the app bus whenever connectivity changes, so the banner tracks the live
		// state.
		frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
	}

	@Subscribe
	public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed n) {
		EntrancesRedeemedView.create(n, Activity.this).present();
	}
}
