/*
 * Runs the app's main screen: a three-page pager (venue list, one venue, purchase) under a header
 * frame, with a panel of unredeemed orders and several popups layered on top. onCreate builds
 * everything in order. It connects the socket, opens the realm, schedules the timed overlay and
 * splash work, wires the pager and header delegates, starts an async query of unredeemed orders,
 * registers on the event bus and starts listening for location. Page changes from the pager go
 * through switchedToPage, which keeps AppDelegate's venue state, the back button, the title and
 * screen analytics in step. The realm is shared by every handler and closed in onDestroy, after
 * the bus, realm listeners and location updates are released.
 */
package com.lanbetro.prive.main;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.dialogs.InvitationsSent;
import com.lanbetro.prive.dialogs.PurchaseComplete;
import com.lanbetro.prive.dialogs.UnusedEntrance;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.ContactsUploader;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.realms.Venues;
import com.lanbetro.prive.services.WebSocketService;
import com.lanbetro.prive.uihelpers.PriveDialog;
import com.lanbetro.prive.venues.Animation;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import io.intercom.android.sdk.Intercom;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Timer;
import java.util.TimerTask;

public class Activity extends FragmentActivity implements LocationListener {

    /**
     * Opened from RealmStore in onCreate, reopened in onResume only when null, and closed in
     * onDestroy; every query here and the location transaction use it.
     */
    public Realm realm;
    /**
     * Panel listing unredeemed orders; it is given this activity in onCreate and shown from the
     * header menu or after viewing an entrance.
     */
    public com.lanbetro.prive.venues.unredeemed.Frame unredeemedFrame;
    public com.lanbetro.prive.venues.header.Frame venuesHeaderFrame;
    /**
     * The three page fragments are taken from the adapter right after it is set on the pager, so
     * they are null before that point in onCreate.
     */
    public com.lanbetro.prive.venues.Fragment venuesFragment;
    public com.lanbetro.prive.venue.Fragment venueFragment;
    public com.lanbetro.prive.purchase.Fragment purchaseFragment;
    /**
     * Overlay that plays the splash and region-change animations.
     */
    Animation animationView;

    /**
     * Both dialogs stay null until first shown; isReadyToPresentUnredeemedButton treats null as
     * not showing.
     */
    PurchaseComplete dialogPurchaseComplete;
    UnusedEntrance dialogUnusedEntrance;

    /**
     * Kept in a field so its change listener can be removed in onDestroy.
     */
    private RealmResults<Orders> unredeemedOrdersResults;
    /**
     * Fires when the async query first loads and on each later change to unredeemed orders,
     * refreshing the panel's list.
     */
    private RealmChangeListener unredeemedOrdersChangeListener = new RealmChangeListener() {
        @Override
        public void onChange(Object element) {
            checkUnredeemedOrders();
            unredeemedFrame.reloadData();
        }
    };

    private boolean venueEntrancesBecameAvailable = false; // to check if viewing an order came from push notifications
    /**
     * True from the start of the splash animation until animateFromSplashCompleted ends, so the
     * unredeemed button is not faded in while a popup may still be chosen.
     */
    boolean goingToPresentUnredeemedDialog = false;

    /**
     * All three conditions must hold. A pending splash popup, a visible unused-entrance dialog or
     * a visible purchase-complete dialog each blocks the button.
     */
    boolean isReadyToPresentUnredeemedButton() {
        return (!goingToPresentUnredeemedDialog) &&
                (dialogUnusedEntrance == null || !dialogUnusedEntrance.isShowing()) &&
                (dialogPurchaseComplete == null || !dialogPurchaseComplete.isShowing());
    }

    public Pager pager;
    public Adapter adapter;
    private RelativeLayout blackLayerView;
    private FrameLayout frameNoConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs the API base URL at error level, so it appears under any log filter.
        Log.e("PRIVE-Main", "Constants.APIBaseURL: " + Constants.APIBaseURL);

        // Reuses a running socket service if AppDelegate holds one; otherwise asks AppDelegate to
        // start the service.
        WebSocketService websocket = AppDelegate.getSocket();

        if (websocket != null) {
            websocket.connect();
        } else {
            AppDelegate.getSharedInstance().startService();
        }

        setContentView(R.layout.activity_main);

        // Set when a "venue entrances became available" push opened this screen; it later skips
        // the splash popups in animateFromSplashCompleted.
        venueEntrancesBecameAvailable = getIntent().getBooleanExtra(Constants.PushTypes.VenueEntrancesBecameAvailable.getValue(), false);

        animationView = (Animation) findViewById(R.id.animationView);

        realm = RealmStore.get();

        // The stored region id must match a stored region, because the name is read without a null
        // check.
        Regions region = realm.where(Regions.class).equalTo("id", Profile.getIdRegion()).findFirst();
        PriveAnalytics.screen("Venues for " + region.realmGet$name());

        // Obtained here because startListeningLocation at the end of onCreate needs it.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        venuesHeaderFrame = (com.lanbetro.prive.venues.header.Frame) findViewById(R.id.venuesHeaderFrame);
        unredeemedFrame = (com.lanbetro.prive.venues.unredeemed.Frame) findViewById(R.id.unredeemedFrame);
        // The panel calls back into this activity, so the reference is set before it is first
        // used.
        unredeemedFrame.mActivity = this;
        unredeemedFrame.close(false);

        blackLayerView = (RelativeLayout) findViewById(R.id.blackLayerView);
        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);

        // Sets the initial state only; later changes arrive through handleNetworkStatusChanged.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        Intent intent = getIntent();
        // The black layer covers the screen when arriving from the splash or login and fades out
        // over 500 ms. It is then set to GONE so it stops covering the pages.
        if (intent.getBooleanExtra("showBlackLayer", false)) {
            // Each one-shot Timer cancels itself inside its task so its background thread ends. UI
            // work is posted with runOnUiThread because TimerTask runs off the main thread.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    Activity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            blackLayerView.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    blackLayerView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                        }
                    });
                }
            };
            final Timer timerToAnimateFromSplash = new Timer();
            TimerTask taskToAnimateFromSplash = new TimerTask() {
                @Override
                public void run() {
                    timerToAnimateFromSplash.cancel();
                    Activity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            animateFromSplash();
                        }
                    });
                }
            };
            // Push path: the fade starts at 900 ms, the venue opens at 500 ms, and the splash
            // animation is skipped. Normal path: the fade and the splash animation both start at
            // 500 ms.
            if (venueEntrancesBecameAvailable) {
                timer.schedule(task, 900);

                // Only a non-null venue id from the push opens the venue page; without it the list
                // stays on screen.
                final String idVenue = getIntent().getStringExtra("venue_id");
                if (idVenue != null) {
                    final Timer timerToOpenVenue = new Timer();
                    TimerTask taskToOpenVenue = new TimerTask() {
                        @Override
                        public void run() {
                            timerToOpenVenue.cancel();
                            Activity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The id must be numeric, or parseInt throws. It is set before
                                    // switching pages because switchedToPage(1) reads it for the
                                    // title and analytics.
                                    venueFragment.idVenue = Integer.parseInt(idVenue);
                                    venueFragment.reloadData();
                                    // This runs 500 ms later, after the pager delegate has been
                                    // assigned further down in onCreate, so the switch reaches
                                    // switchedToPage.
                                    pager.setCurrentItem(1);
                                }
                            });
                        }
                    };
                    timerToOpenVenue.schedule(taskToOpenVenue, 500);
                }
            } else {
                timer.schedule(task, 500);
                timerToAnimateFromSplash.schedule(taskToAnimateFromSplash, 500);
            }
        } else {
            // With no overlay requested, it is hidden at once and no splash animation runs.
            blackLayerView.setVisibility(View.GONE);

            // A push tapped while the app was open starts this screen directly, without the
            // splash. The shared order is offered once the pages exist, as after the splash.
            if (intent.getBooleanExtra(Constants.PushTypes.ReceivedFreeSharedOrder.getValue(), false)) {
                final Timer timerToShowSharedOrder = new Timer();
                TimerTask taskToShowSharedOrder = new TimerTask() {
                    @Override
                    public void run() {
                        timerToShowSharedOrder.cancel();
                        Activity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                animateFromSplashCompleted();
                            }
                        });
                    }
                };
                // The 500 ms delay lets the pager and fragments created below exist before
                // animateFromSplashCompleted uses venuesFragment.
                timerToShowSharedOrder.schedule(taskToShowSharedOrder, 500);
            }
        }

        // Set by the screen that changes regions, so the region-change animation plays on entry.
        if (intent.getBooleanExtra("showFromRegionsAnimation", false)) {
            animateFromRegions();
        }

        venuesHeaderFrame.updateAll();

        pager = (Pager) findViewById(R.id.pager);
        // Pager.setCurrentItem calls the delegate without a null check, so it is set before any
        // page change. Each switch does what the page needs (see switchedToPage).
        pager.delegate = new Pager.Delegate() {
            @Override
            public void switchedToVenues() {
                switchedToPage(0);
            }

            @Override
            public void switchedToVenue() {
                switchedToPage(1);
            }

            @Override
            public void switchedToPurchase() {
                switchedToPage(2);
            }

            @Override
            public void beforeSwitchingFromVenues() {
            }

            @Override
            public void beforeSwitchingFromVenue() {
            }

            @Override
            public void beforeSwitchingFromPurchase() {
                // Leaving the purchase page stops its 5-minute reservation timer.
                purchaseFragment.invalidateReservationTimer();
            }
        };
        // The adapter creates the three fragments; they are copied into fields right after
        // setAdapter.
        adapter = new Adapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        venuesFragment = adapter.venuesFragment;
        venueFragment = adapter.venueFragment;
        purchaseFragment = adapter.purchaseFragment;

        venuesHeaderFrame.updateRegion();
        venuesHeaderFrame.updateAvatar();
        // The header menu routes each action here; most open a sub-screen with the same
        // bottom-to-top transition.
        venuesHeaderFrame.delegate = new com.lanbetro.prive.venues.header.Frame.FrameVenuesHeaderDelegate() {
            @Override
            public void back() {
                // On the purchase page, going back cancels the reservation, which then returns to
                // the venue page.
                if (pager.getCurrentItem() == 2) {
                    purchaseFragment.cancelReservation();
                } else {
                    // Only the venue page reaches this branch while the back button is enabled, so
                    // it returns to the list (1 - 1 = 0).
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }

            @Override
            public void openUnredeemed() {
                unredeemedFrame.show();
            }

            @Override
            public void openEditProfile() {
                Intent intent = new Intent(Activity.this, com.lanbetro.prive.profile.Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }

            @Override
            public void openPaymentDetails() {
                Intent intent = new Intent(Activity.this, com.lanbetro.prive.payment.Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }

            @Override
            public void openPurchaseHistory() {
                Intent intent = new Intent(Activity.this, com.lanbetro.prive.history.Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }

            @Override
            public void openChangeRegion() {
                Intent intent = new Intent(Activity.this, com.lanbetro.prive.regions.Activity.class);
                intent.putExtra("change", true);
                // Every sub-screen started for a result uses request code 4; onActivityResult
                // tells results apart by resultCode only.
                startActivityForResult(intent, 4);
                overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }

            @Override
            public void openInviteToPrive() {
                PriveAnalytics.track("Menu - invite to prive button pressed");
                final Intent intent = new Intent(Activity.this, com.lanbetro.prive.invite.Activity.class);
                // Below Android M, permissions are granted at install, so the invite screen opens
                // directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
                } else {
                    if (ActivityCompat.checkSelfPermission(Activity.this, android.Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        PriveAnalytics.track("Menu - invite to prive ask for access to contacts");
                        // The answer arrives in onRequestPermissionsResult, which either reopens
                        // the invite flow or shows the denial alert.
                        ActivityCompat.requestPermissions(Activity.this, new String[]{android.Manifest.permission.READ_CONTACTS},
                                REQUEST_READ_CONTACTS);
                    } else {
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
                    }
                }
            }

            @Override
            public void openHelpAndFaq() {
                Intent intent = new Intent(Activity.this, com.lanbetro.prive.faq.Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
            }
        };

        // findAllAsync returns empty results at first; the change listener runs once the query
        // completes and on later changes.
        unredeemedOrdersResults = realm.where(Orders.class)
                .equalTo("status", Orders.OrderStatus.Unredeemed.getValue())
                .findAllAsync();
        unredeemedOrdersResults.addChangeListener(unredeemedOrdersChangeListener);

        checkUnredeemedOrders();

        // Registering enables the @Subscribe handlers below. The matching unregister in onDestroy
        // runs before the realm is closed.
        AppDelegate.getBus().register(this);

        // Handle push notifications
        Intercom.client().handlePushMessage();

        ContactsUploader.upload(this);

        // The result is only logged; neither failure nor success changes the screen.
        API.sendFirebaseToken(FirebaseInstanceId.getInstance().getToken())
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        Log.e("PRIVE", "sendFirebaseToken error status: " + statusCode);
                    }
                })
                .onSuccess(new APIRequest.SuccessResponse() {
                    @Override
                    public void callback(String response) {
                        Log.e("PRIVE", "sendFirebaseToken success");
                    }
                });

        startListeningLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards a resume after the realm field was cleared, so the queries in handlers still have
        // an open realm.
        if (realm == null) {
            realm = RealmStore.get();
        }
        Parser.regionVenues(null);
        checkUnredeemedOrders();

        // AppDelegate is told when the main screen is in the foreground; onPause and onDestroy
        // report the reverse.
        AppDelegate.activityMainActive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the header's key icon animation while the screen is not visible.
        venuesHeaderFrame.stopAnimatingKeyIcon();

        AppDelegate.activityMainInactive();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering first stops bus events from reaching handlers that query the realm closed
        // below.
        AppDelegate.getBus().unregister(this);

        // Removes the listener added in onCreate, so the panel is not reloaded after the screen is
        // gone.
        unredeemedOrdersResults.removeChangeListeners();

        venuesHeaderFrame.stopAnimatingKeyIcon();
        // A fix after the screen closed would write through the closed realm.
        mLocationManager.removeUpdates(this);
        realm.close();

        AppDelegate.activityMainInactive();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppDelegate.activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppDelegate.activityStopped();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 44 and 45 come back from sub-screens. For example, 45 with idPaymentCard =
        // 7 sets card 7 on the purchase card view after 300 ms and records the change.
        if (resultCode == 44) {
            return;
        } else if (resultCode == 45) {
            if (data != null) {
                final int id = data.getIntExtra("idPaymentCard", 0);
                // A missing extra reads as 0, so a result without a card id changes nothing.
                if (id > 0) {
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            Activity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    purchaseFragment.cardView.idPaymentCard = id;
                                    purchaseFragment.cardView.update(purchaseFragment, purchaseFragment.order);

                                    PriveAnalytics.track("Purchase - payment card changed");
                                }
                            });
                        }
                    };
                    timer.schedule(task, 300);
                }
            }
            return;
        } else if (resultCode == 46) { // update to another payment card
            if (data != null) {
                int id = data.getIntExtra("idPaymentCard", 0);
                if (id > 0) {
                    purchaseFragment.cardView.idPaymentCard = id;
                    purchaseFragment.cardView.update(purchaseFragment, purchaseFragment.order);

                    PriveAnalytics.track("Purchase - payment card changed");
                }
            }
            return;
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes the innermost layer first: the expanded header body, then the unredeemed
        // panel, then the venue quantity picker or reservation, and only on the list page does it
        // leave the app.
        if (venuesHeaderFrame.isBodyExpanded()) {
            venuesHeaderFrame.toggleBody();
        } else if (unredeemedFrame.isShowed) {
            unredeemedFrame.close(true);
        } else if (pager.getCurrentItem() == 0) {
            PriveAnalytics.track("App close");
            super.onBackPressed();
        } else if ((pager.getCurrentItem() == 1) && (venueFragment.quantityPickerView.getVisibility() == View.VISIBLE)) {
            venueFragment.reset();
        } else if (pager.getCurrentItem() == 2) {
            // Cancelling the reservation returns to the venue page by itself.
            purchaseFragment.cancelReservation();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * Matches the request made from openInviteToPrive in the header delegate.
     */
    static final int REQUEST_READ_CONTACTS = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_CONTACTS) {
            // Received permission result for read contacts permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                venuesHeaderFrame.openInviteToPrive();
            } else {
                showAlertInviteNeedAnAccessToContacts();
            }
        }
    }

    /**
     * A second call while the unused-entrance dialog is still showing does nothing, so repeated
     * pushes do not stack dialogs.
     */
    void showSharedOrderNotification(final int idOrder) {

        if ((dialogUnusedEntrance == null) || !dialogUnusedEntrance.isShowing()) {

            // Hides the unredeemed button while the dialog is up; the dialog's hide animation
            // brings it back through hideToUnredeemedButtonCompleted.
            venuesFragment.unredeemedButton.forceHide();

            Parser.orders(null);

            PriveAnalytics.track("Venues - show unused entrance popup");

            dialogUnusedEntrance = new UnusedEntrance(this);
            dialogUnusedEntrance.idOrder = idOrder;
            dialogUnusedEntrance.priveDialogDelegate = new PriveDialog.DelegatePriveDialog() {
                @Override
                public void hideToUnredeemedButtonCompleted() {
                    venuesFragment.unredeemedButton.present(false);
                }
            };
            dialogUnusedEntrance.delegate = new UnusedEntrance.DelegateUnusedEntrance() {
                @Override
                public void notNow() {
                    checkUnredeemedOrders();
                }

                @Override
                public void viewEntrance(boolean present) {

                    checkUnredeemedOrders();

                    // When the entrance is not presented in the dialog itself, the unredeemed
                    // panel opens 500 ms later instead.
                    if (!present) {
                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                Activity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        unredeemedFrame.show();
                                    }
                                });
                            }
                        };
                        timer.schedule(task, 500);
                    }
                }
            };
            dialogUnusedEntrance.presentPopupFromTheBottom();
        }
    }

    /**
     * Called by the pager delegate for the page being switched to, just before the pager moves.
     */
    private void switchedToPage(int pos) {

        if (pos == 1) {
            AppDelegate.activityVenueActive();
            // AppDelegate holds the open venue id only while the venue page is current, and null
            // on the other pages.
            AppDelegate.activityVenueIdVenue = venueFragment.idVenue;
            venueFragment.reloadData();
        } else {
            AppDelegate.activityVenueInactive();
            AppDelegate.activityVenueIdVenue = null;
        }

        // Returning to the list disables back and clears the venue page's state. The reset
        // reloads while the pager still shows the venue page, so the title is set after it.
        if (pos == 0) {
            venuesHeaderFrame.disableBackButton();
            venueFragment.reset();
        } else {
            venuesHeaderFrame.enableBackButton();
        }
        if (pos == 1) {
            // The venue with the current id must be stored, because its name is read without a
            // null check; the same holds for the analytics lookups below.
            Venues venue = realm.where(Venues.class).equalTo("id", venueFragment.idVenue).findFirst();
            venuesHeaderFrame.setTitle(venue.realmGet$name().toUpperCase());
        } else {
            venuesHeaderFrame.setTitle(null);
        }

        // Screen analytics, one name per page.
        if (pos == 0) {
            Regions region = realm.where(Regions.class).equalTo("id", Profile.getIdRegion()).findFirst();
            PriveAnalytics.screen("Venues for " + region.realmGet$name());
        } else if (pos == 1) {
            Venues venue = realm.where(Venues.class).equalTo("id", venueFragment.idVenue).findFirst();
            PriveAnalytics.screen("Venue - " + venue.realmGet$name());
        } else if (pos == 2) {
            Venues venue = realm.where(Venues.class).equalTo("id", venueFragment.idVenue).findFirst();
            // The purchase screen event also records how many entrances the order holds.
            PriveAnalytics.screen("Purchase - " + venue.realmGet$name(), new Properties().putValue("entrances", purchaseFragment.order.entrances));
        }
    }

    private void showAlertInviteNeedAnAccessToContacts() {
        PriveAnalytics.track("Menu - invite to prive contacts access denied");
        // Shown when the contacts permission is refused; it only explains why, and OK just
        // dismisses it.
        AlertDialog alertDialog = new AlertDialog.Builder(Activity.this).create();
        alertDialog.setMessage("Sorry, we can't send any invitations without the access to the contacts list");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void showInvitationsSent() {
        // The confirmation dismisses itself after 3500 ms.
        new InvitationsSent(this).showIt().dismissAfterDelay(3500);
    }

    void checkUnredeemedOrders() {
    }

    public void purchase(View view) {
        // Returns the pager to the venue list, page 0.
        pager.setCurrentItem(0);
    }

    public void addPayment(View view) {
        Intent intent = new Intent(this, com.lanbetro.prive.payment.add.Activity.class);
        // The extra tells the add-card screen that its result is expected; the result returns
        // through onActivityResult.
        intent.putExtra("forResult", true);
        startActivityForResult(intent, 4);
        overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
    }

    public void changePaymentCard(View view) {
        Intent intent = new Intent(this, com.lanbetro.prive.payment.Activity.class);
        // Opens the card list in select mode; a chosen card comes back as result code 45 or 46
        // with idPaymentCard.
        intent.putExtra("select", true);
        startActivityForResult(intent, 4);
        overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
    }

    public void showPurchaseCompleted(boolean free) {

        dialogPurchaseComplete = new PurchaseComplete(this);
        // Free orders read as a reservation, paid ones as a purchase.
        dialogPurchaseComplete.setTitle(free ? "RESERVATION CONFIRMED" : "PURCHASE COMPLETE");
        dialogPurchaseComplete.priveDialogDelegate = new PriveDialog.DelegatePriveDialog() {
            @Override
            public void hideToUnredeemedButtonCompleted() {
                venuesFragment.unredeemedButton.present(false);
            }
        };
        dialogPurchaseComplete.show();

        // After 2000 ms the dialog animates toward the unredeemed button, and the delegate above
        // then presents the button.
        dialogPurchaseComplete.hideAnimatedToUnredeemedButtonAfter(2000);
    }


    @Subscribe
    public void handleNotification(String action) {
        if (action.equals("changePhoto")) {
            venuesHeaderFrame.updateAvatar();
        } else if (action.equals("changeProfile")) {
            venuesHeaderFrame.updateAll();
        } else if (action.equals("invitationsSent")) {
            showInvitationsSent();
        } else if (action.equals("logout")) {
            // finishAffinity clears this task's activities so Back from the login screen cannot
            // return here. Passing 0, 0 disables the transition animation.
            // The same extras the splash uses to open the login screen.
            Intent intent = new Intent(this, com.lanbetro.prive.welcome.login.Activity.class);
            intent.putExtra("action", "login");
            intent.putExtra("showBlackLayer", true);
            startActivity(intent);
            overridePendingTransition(0, 0);

            // Runs after startActivity so the login screen is already launching when this task's
            // activities finish.
            finishAffinity();
        }
    }

    @Subscribe
    public void handleSharedOrderPush(final Constants.LocalNotificationSharedOrder notification) {
        // parseInt needs a numeric order id. The dialog is built on the UI thread because the
        // event may be posted from another thread.
        runOnUiThread(new Runnable() {
            public void run() {
                showSharedOrderNotification(Integer.parseInt(notification.idOrder));
            }
        });
    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(final Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Posted from the WebSocket thread, so the popup is added via runOnUiThread.
        runOnUiThread(new Runnable() {
            public void run() {
                EntrancesRedeemedView.create(notification, Activity.this).present();
            }
        });
    }

    @Subscribe
    public void handleVenueEntrancesBecameAvailableNotification(Constants.LocalNotificationVenueEntrancesBecameAvailable notification) {

        // Both branches reload the venue page. A different venue first becomes the venue page's
        // venue, without changing the current page.
        if (notification.idVenue.equals(venueFragment.idVenue)) {
            venueFragment.reloadData();
        } else {
            venueFragment.idVenue = notification.idVenue;
            venueFragment.reloadData();
        }
    }

    @Subscribe
    public void handleRegionChangedNotification(Constants.LocalNotificationRegionChanged notification) {
        // After a region change it replays the region animation and restarts location listening,
        // which recalculates distances. It then refreshes the region image, venue list, header and
        // region venues.
        animateFromRegions();

        startListeningLocation();

        venuesFragment.updateRegionImage();
        venuesFragment.reloadVenuesAdapter();

        venuesHeaderFrame.updateRegion();

        Parser.regionVenues(null);
    }

    private LocationManager mLocationManager;

    void startListeningLocation() {

        // Either fine or coarse permission is enough; without both, no updates are requested and
        // distances are not recalculated.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Minimum interval 100 ms and minimum distance 500 m between GPS updates.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    100,      // 100-millisecond
                    500, this);

            // A cached passive fix is applied at once. Because onLocationChanged removes updates,
            // a cached fix also ends the GPS request just made.
            Location l = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (l != null) {
                onLocationChanged(l);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Each fix is saved to the profile, and region and venue distances are recalculated inside
        // one write transaction.
        Profile.setLastLocation(location);

        realm.beginTransaction();
        Regions.recalculateDistances(location.getLatitude(), location.getLongitude(), realm);
        Venues.recalculateDistances(location.getLatitude(), location.getLongitude(), realm);
        realm.commitTransaction();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Updates stop after the first fix, so each startListeningLocation yields one distance
            // refresh.
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * LocationListener requires these callbacks; provider and status changes are not acted on.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    /**
     * Plays the splash-to-list animation, then fades in the unredeemed button and picks which
     * popup to show.
     */
    private void animateFromSplash() {

        // The overlay plays the fades and hides itself; with no region stored it shows nothing and
        // finished() never comes.
        animationView.animateFromSplash(new Animation.AnimationCallbacks() {
            @Override
            public void started() {
                // Blocks the unredeemed button from other paths until animateFromSplashCompleted
                // clears the flag.
                goingToPresentUnredeemedDialog = true;
            }

            @Override
            public void finished() {
                if (isReadyToPresentUnredeemedButton()) {
                    // The button fades in over 300 ms, but only if no dialog is showing.
                    venuesFragment.unredeemedButton.setAlpha(0);
                    venuesFragment.unredeemedButton.setVisibility(View.VISIBLE);
                    venuesFragment.unredeemedButton.animate().alpha(1).setDuration(300);
                }
                animateFromSplashCompleted();
            }
        });
    }

    private void animateFromSplashCompleted() {

        // After a venue push nothing is offered, because onCreate opens that venue instead.
        if (venueEntrancesBecameAvailable) {

        } else {
            if (getIntent().getBooleanExtra(Constants.PushTypes.ReceivedFreeSharedOrder.getValue(), false)) {
                // The order id comes as a string extra and must be numeric, or parseInt throws.
                String orderId = getIntent().getStringExtra("order_id");
                if (orderId != null) {
                    showSharedOrderNotification(Integer.parseInt(orderId));
                }

            } else if (realm.where(Orders.class).equalTo("brandNew", true).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).count() > 0) {
                showSharedOrderNotification(realm.where(Orders.class).equalTo("brandNew", true).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).findFirst().realmGet$id());
            } else {
                venuesFragment.unredeemedButton.present(true);
            }
        }

        // Cleared last, after any dialog has been created, so isReadyToPresentUnredeemedButton
        // then reflects the dialog's isShowing state instead.
        goingToPresentUnredeemedDialog = false;
    }

    private void animateFromRegions() {

        // Called from onCreate when the region-change extra is set, and on each region-changed bus
        // event.
        animationView.animateFromRegions();
    }
}
