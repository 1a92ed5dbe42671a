/*
 * Drives the venue screen of a view pager: it reads one venue, chosen by idVenue, and that venue's
 * orders from Realm, works out how many entrances may be picked, and pushes the result into a
 * stack of child views. onCreateView and onResume attach an async query over all venues, and each
 * change to it runs reloadData, which recomputes the entrance count and updates each child view in
 * a fixed order. continueToPurchase sends one of three reservation requests, picked by the user's
 * role at the venue. It then either shows the purchase-completed state on pager page 0 or hands an
 * Order to the purchase fragment on page 2. While a request is in flight, the listener field is
 * cleared, and each error or success handler assigns a new one.
 */
package com.lanbetro.prive.venue;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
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
import com.lanbetro.prive.purchase.Order;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;
import com.segment.analytics.Properties;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment extends android.support.v4.app.Fragment {
    /**
     * Must be set from outside before reloadData does anything; while it is null, reloadData is a
     * no-op, and the lookups in the other methods search for a null id.
     */
    public Integer idVenue;
    /**
     * Sum of free entrances already taken on the venue's current shift. reloadData recounts it,
     * and the resident reservation path reads it.
     */
    public int residentUsedEntrances = 0;
    /**
     * Rewritten on every reload: 50 for an Owner, 10 for every other role.
     */
    private int maxEntrances = 10; // constraint for normal users
    /**
     * Entrance count currently selected; set to 2 when the view is created, then clamped or
     * overridden by reloadData.
     */
    private int entrances = 0;

    public ScrollView scrollView;
    public HeaderView headerView;
    public UnredeemedView unredeemedView;
    public DateView dateView;
    public NoLimitsView noLimitsView;
    public PriceView priceView;
    public NotifyView notifyView;
    public SelectQuantityView selectQuantityView;
    public QuantityPickerView quantityPickerView;
    public ContinueView continueView;

    private Realm realm;
    private Activity root;

    private RealmResults<Venues> venueQueryResults;

    /**
     * The object stored here is the one handed to addChangeListener. Clearing or replacing the
     * field later does not detach the object already registered on venueQueryResults.
     */
    private RealmChangeListener venueQueryChangeListener = new RealmChangeListener() {
        @Override
        public void onChange(Object element) {
            Log.e("PRIVE", "venue onChange: " + element);

            reloadData();
        }
    };

    /**
     * Set by outside code to make the next reloadData restart the count from zero and hide the
     * header price instead of updating it. reloadData clears it again.
     */
    public boolean resetSoftly = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Opened here and closed in onDestroyView, so each created view has its own Realm instance
        // for its lifetime.
        realm = RealmStore.get();
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main_venue, container, false);
        root = (com.lanbetro.prive.main.Activity) getActivity();

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

        headerView = (HeaderView) rootView.findViewById(R.id.headerView);
        unredeemedView = (UnredeemedView) rootView.findViewById(R.id.unredeemedView);
        dateView = (DateView) rootView.findViewById(R.id.dateView);
        noLimitsView = (NoLimitsView) rootView.findViewById(R.id.noLimitsView);
        priceView = (PriceView) rootView.findViewById(R.id.priceView);
        notifyView = (NotifyView) rootView.findViewById(R.id.notifyMeView);
        selectQuantityView = (SelectQuantityView) rootView.findViewById(R.id.selectQuantityView);
        quantityPickerView = (QuantityPickerView) rootView.findViewById(R.id.quantityPickerView);
        continueView = (ContinueView) rootView.findViewById(R.id.continueView);

        // findAllAsync returns at once; the listener fires when the results first load and again
        // on each change to any venue, and every firing runs a full reloadData.
        venueQueryResults = realm.where(Venues.class).findAllAsync();
        venueQueryResults.addChangeListener(venueQueryChangeListener);

        // Only a starting value. The first reloadData can lower it to the shift quantity or force
        // it to 1 for staff and first-time residents.
        setEntrances(2);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (realm == null) {
            realm = RealmStore.get();
        }

        // Registers a fresh async query each time the fragment resumes, after taking the listeners
        // off the previous one. A listener cleared by an unfinished reservation is put back.
        if (venueQueryResults != null) {
            venueQueryResults.removeChangeListeners();
        }
        if (venueQueryChangeListener == null) {
            venueQueryChangeListener = new RealmChangeListener() {
                @Override
                public void onChange(Object element) {
                    reloadData();
                }
            };
        }
        venueQueryResults = realm.where(Venues.class).findAllAsync();
        venueQueryResults.addChangeListener(venueQueryChangeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with RealmStore.get() in onCreateView; queries made after this point run on a
        // closed instance.
        realm.close();
    }

    //---------------------------------------------------------------------------------------------- SETTERS / GETTERS
    public Activity getRoot() {
        return root;
    }

    public int getEntrances() {
        return entrances;
    }

    public int getMaxEntrances() { return maxEntrances; }

    /**
     * Maps the venue's stored role integer to a fixed label; any value that matches none of the
     * five named roles gives "Regular".
     */
    public String getPrivileges() {
        Venues venue = realm.where(Venues.class).equalTo("id", idVenue).findFirst();

        if (venue.realmGet$role() == Venues.VenueRoles.Owner.toInt()) {
            return "Owner";
        } else if (venue.realmGet$role() == Venues.VenueRoles.Manager.toInt()) {
            return "Manager";
        } else if (venue.realmGet$role() == Venues.VenueRoles.Doorman.toInt()) {
            return "Doorman";
        } else if (venue.realmGet$role() == Venues.VenueRoles.Resident.toInt()) {
            return "Resident";
        } else if (venue.realmGet$role() == Venues.VenueRoles.FriendAndFamily.toInt()) {
            return "FriendAndFamily";
        } else {
            return "Regular";
        }
    }

    //---------------------------------------------------------------------------------------------- FUNCTIONS
    public void scrollToTop() {
        // Called from outside to return the scroll view to its top edge.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Hides the quantity picker and lets the unredeemed view show again before the reload, so
     * child views start from their default visibility.
     */
    public void reset() {
        quantityPickerView.setVisibility(View.GONE);

        unredeemedView.setForceHide(false);

        reloadData();
    }

    /**
     * Recomputes the selected count, the maximum and the resident free-entrance total from Realm,
     * then has the header and every child view redraw. The child views receive this fragment, so
     * they can read the values set here.
     */
    public void reloadData() {
        if (idVenue != null) {

            // With entrances at 0, the third branch below picks a fresh default, up to 2, instead
            // of keeping the user's previous choice.
            if (resetSoftly) {
                entrances = 0;
            }

            Venues venue = realm.where(Venues.class).equalTo("id", idVenue).findFirst();
            // The shared header title is only rewritten while the pager is on index 1.
            if (root.pager.getCurrentItem() == 1) { // only upd header if it's visible
                root.venuesHeaderFrame.setTitle(venue.realmGet$name().toUpperCase());
            }

            // Staff, and residents with no free entrance used, are fixed at 1. Otherwise the count
            // shrinks to what is left, or starts at the smaller of the quantity and 2. With a
            // quantity of 5: 0 becomes 2, and 4 stays 4. With a quantity of 3, 4 becomes 3. With a
            // quantity of 0, any count drops to 0. residentUsedEntrances here still holds the
            // total from the previous reload, because the recount comes further down.
            if (Venues.rawStaffRoles().contains(venue.realmGet$role()) || (venue.realmGet$role() == Venues.VenueRoles.Resident.toInt() && residentUsedEntrances == 0)) {
                entrances = 1;
            } else if (venue.realmGet$currentShiftQuantity() < entrances) { // shrinks down on sellout
                entrances = venue.realmGet$currentShiftQuantity();
            } else if (entrances == 0 && venue.realmGet$currentShiftQuantity() > 0) {
                entrances = venue.realmGet$currentShiftQuantity() <= 2 ? venue.realmGet$currentShiftQuantity() : 2;
            }

            // A selected count above the new maximum is not lowered here.
            if (venue.realmGet$role() == Venues.VenueRoles.Owner.toInt()) {
                maxEntrances = 50;
            } else {
                maxEntrances = 10;
            }

            // Zeroed and summed afresh, so repeated reloads don't add to an old total.
            residentUsedEntrances = 0;

            // Sums the free entrances of this venue's orders on the current shift date. Only
            // Unredeemed or Redeemed orders with a positive free count are included, so orders in
            // other statuses never count.
            RealmQuery<Orders> query = realm.where(Orders.class)
                    .equalTo("idVenue", venue.realmGet$id())
                    .greaterThan("freeEntrancesQuantity", 0)
                    .beginGroup()
                    .equalTo("status", Orders.OrderStatus.Unredeemed.getValue())
                    .or()
                    .equalTo("status", Orders.OrderStatus.Redeemed.getValue())
                    .endGroup()
                    .equalTo("shiftDate", venue.realmGet$currentShiftDate());

            for (Orders order : query.findAll()) {
                residentUsedEntrances += order.realmGet$freeEntrancesQuantity();
            }

            // A soft reset hides the header price and skips headerView.update for this reload
            // only. The flag is cleared here, after the entrance count was zeroed above.
            if (resetSoftly) {
                headerView.hidePrice();

                resetSoftly = false;
            } else {
                headerView.update(this, venue);
            }

            // The calls run in this order every reload. unredeemedView gets only the fragment, and
            // dateView only the venue.
            unredeemedView.update(this);
            dateView.update(venue);
            noLimitsView.update(this, venue);
            priceView.update(this, venue);
            notifyView.update(this, venue);
            selectQuantityView.update(this, venue);
            quantityPickerView.update(this, venue);
            continueView.update(this, venue);
        }
    }

    /**
     * Adds up getQuantity() of this venue's Unredeemed orders on its current shift date. The local
     * counter shadows the entrances field, which stays unchanged.
     */
    public int countUnredeemed() {
        int entrances = 0;

        Venues venue = realm.where(Venues.class).equalTo("id", idVenue).findFirst();
        for (Orders order: realm.where(Orders.class).equalTo("idVenue", idVenue).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).equalTo("shiftDate", venue.realmGet$currentShiftDate()).findAll()) {
            entrances += order.getQuantity();
        }

        return entrances;
    }

    public void setEntrances(int entrances) {
        this.entrances = entrances;
    }

    /**
     * Reserves the selected entrances through one of three endpoints, chosen by role: staff roles
     * first, then Resident, then everyone else. Each request shows the non-cancellable HUD when it
     * starts. Each request also dismisses it in the network-unavailable, timeout, error and
     * success handlers.
     */
    public void continueToPurchase() {
        // Analytics
        PriveAnalytics.track("Venue - continue button pressed", new Properties().putValue("name", realm.where(Venues.class).equalTo("id", idVenue).findFirst().realmGet$name()));

        // The HUD is created up front but shown only from onRequestStarted. Because it can't be
        // cancelled, the dialog stays on screen until one of the request callbacks dismisses it.
        final KProgressHUD hud = KProgressHUD.create(root);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setDetailsLabel("Reserving Entrances")
                .setCancellable(false)
                .setAnimationSpeed(1);

        // Looked up again, though the analytics call above already read the same venue; every
        // branch below uses this reference.
        Venues venue = realm.where(Venues.class).equalTo("id", idVenue).findFirst();

        // api call
        if (Venues.rawStaffRoles().contains(venue.realmGet$role())) {
            // Staff reserve with only the venue id and count, with no price. The reads of
            // entrances inside the callbacks take the field's value when each callback runs.
            API.reserveForStaff(venue.realmGet$id(), entrances)
                    .additionalTimeout(2)
                    .onRequestStarted(new APIRequest.RequestStarted() {
                        @Override
                        public void callback() {
                            hud.show();
                            // With the field null, the next onResume builds and registers a new
                            // listener. Venue changes during the request still reach the listener
                            // registered earlier.
                            venueQueryChangeListener = null;
                        }
                    })
                    .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                        @Override
                        public void callback() {
                            // On network loss or timeout the field stays null, so only onResume
                            // puts a listener back.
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
                        public void callback(int statusCode, Throwable error, byte[] responseBody, String errorMessage) {
                            // Assigns a new listener object to the field. It gets registered the
                            // next time onResume runs.
                            venueQueryChangeListener = new RealmChangeListener() {
                                @Override
                                public void onChange(Object element) {
                                    reloadData();
                                }
                            };

                            hud.dismiss();
                            Toast.makeText(root, errorMessage, Toast.LENGTH_SHORT).show();
                            // Analytics
                            PriveAnalytics.track("Venue - reserving for staff error", new Properties()
                                    .putValue("entrances", entrances)
                                    .putValue("name", realm.where(Venues.class).equalTo("id", idVenue).findFirst().realmGet$name())
                                    .putValue("error", "API response status code "+statusCode));
                        }
                    })
                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        @Override
                        public void callback(final JSONObject data) { // main thread for realm upd and ui changes
                            // Posts to the UI thread, because the handlers below touch views, the
                            // pager and Realm.
                            root.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    venueQueryChangeListener = new RealmChangeListener() {
                                        @Override
                                        public void onChange(Object element) {
                                            reloadData();
                                        }
                                    };

                                    hud.dismiss();

                                    // Parsing
                                    Parser.unredeemedOrders(null);

                                    // Staff reservations skip the purchase page: the pager goes to
                                    // page 0 and the completed state is shown.
                                    root.pager.setCurrentItem(0);
                                    root.showPurchaseCompleted(true);
                                }
                            });
                        }
                    });
        } else if (venue.realmGet$role() == Venues.VenueRoles.Resident.toInt()) {
            // With no free entrances used yet, the count goes in the first slot. Otherwise it goes
            // in the second slot, as a paid count priced with venue.price(). The other slot is
            // null. The WebSocket can store the new order, and a reload recount this, before the
            // response comes: the callback follows the count the request was sent with.
            final int usedEntrances = residentUsedEntrances;
            API.reserveForResident(venue.realmGet$id(),
                    residentUsedEntrances == 0 ? entrances: null,
                    residentUsedEntrances > 0 ? entrances: null,
                    venue.price())
                    .additionalTimeout(2)
                    .onRequestStarted(new APIRequest.RequestStarted() {
                        @Override
                        public void callback() {
                            hud.show();
                            // Same in-flight handling as the staff branch: the HUD appears, and
                            // the listener field is cleared until a handler or onResume sets it
                            // again.
                            venueQueryChangeListener = null;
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
                        public void callback(int statusCode, Throwable error, byte[] responseBody, String errorMessage) {
                            // Errors leave the user on this page with the server's message; the
                            // analytics event records the field's current entrance count.
                            venueQueryChangeListener = new RealmChangeListener() {
                                @Override
                                public void onChange(Object element) {
                                    reloadData();
                                }
                            };

                            hud.dismiss();
                            Toast.makeText(root, errorMessage, Toast.LENGTH_SHORT).show();
                            // Analytics
                            PriveAnalytics.track("Venue - reserving for resident error", new Properties()
                                    .putValue("entrances", entrances)
                                    .putValue("name", realm.where(Venues.class).equalTo("id", idVenue).findFirst().realmGet$name())
                                    .putValue("error", "API response status code "+statusCode));
                        }
                    })
                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        @Override
                        public void callback(final JSONObject data) { // main thread for realm upd and ui changes
                            root.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    venueQueryChangeListener = new RealmChangeListener() {
                                        @Override
                                        public void onChange(Object element) {
                                            reloadData();
                                        }
                                    };

                                    hud.dismiss();

                                    // The response must carry an "id". Without one, no order is
                                    // built, and the user stays on this page with a toast.
                                    if (data.has("id")) {
                                        // Uses the count captured when the request was sent. With
                                        // free entrances already used, the reservation was sent as
                                        // paid and has to go through the purchase page. With none
                                        // used, it was free and completes at once.
                                        if (usedEntrances > 0) {
                                            // Analytics
                                            PriveAnalytics.track("Venue - reserved for resident (purchase)", new Properties()
                                                    .putValue("entrances", entrances)
                                                    .putValue("name", realm.where(Venues.class).equalTo("id", idVenue).findFirst().realmGet$name()));

                                            try {
                                                Order order = new Order();

                                                order.asResident = true;
                                                // org.json getInt throws JSONException when the "id"
                                                // value can't be read as an int; that leads to the
                                                // catch below, and the page does not change.
                                                order.idOrder = data.getInt("id");
                                                order.idVenue = idVenue;
                                                order.entrances = entrances;
                                                order.residentUsedEntrances = usedEntrances;

                                                // The order has to be assigned before loadData runs
                                                // on the purchase fragment. Then the pager moves to
                                                // page 2.
                                                root.adapter.purchaseFragment.order = order;
                                                root.adapter.purchaseFragment.loadData();

                                                root.pager.setCurrentItem(2);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            // Analytics
                                            PriveAnalytics.track("Venue - reserved for resident", new Properties()
                                                    .putValue("entrances", entrances)
                                                    .putValue("name", realm.where(Venues.class).equalTo("id", idVenue).findFirst().realmGet$name()));

                                            // Parsing
                                            Parser.unredeemedOrders(null);

                                            root.pager.setCurrentItem(0);
                                            root.showPurchaseCompleted(true);
                                        }
                                    } else {
                                        Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
        } else {
            // Regular users reserve at the current shift price, and the purchase page always
            // follows.
            API.reserve(venue.realmGet$id(), entrances, venue.realmGet$currentShiftPrice())
                    .additionalTimeout(2)
                    .onRequestStarted(new APIRequest.RequestStarted() {
                        @Override
                        public void callback() {
                            hud.show();
                            venueQueryChangeListener = null;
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
                        public void callback(int statusCode, Throwable error, byte[] responseBody, String errorMessage) {
                            venueQueryChangeListener = new RealmChangeListener() {
                                @Override
                                public void onChange(Object element) {
                                    reloadData();
                                }
                            };

                            hud.dismiss();
                            Toast.makeText(root, errorMessage, Toast.LENGTH_SHORT).show();
                            // Analytics
                            PriveAnalytics.track("Venue - reserving error", new Properties()
                                    .putValue("entrances", entrances)
                                    .putValue("name", realm.where(Venues.class).equalTo("id", idVenue).findFirst().realmGet$name())
                                    .putValue("error", "API response status code "+statusCode));
                        }
                    })
                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        // Unlike the other two branches, the success event is tracked before
                        // posting to the UI thread, so it runs on the thread that delivers this
                        // callback.
                        @Override
                        public void callback(final JSONObject data) {
                            // Analytics
                            PriveAnalytics.track("Venue - reserved", new Properties()
                                    .putValue("entrances", entrances)
                                    .putValue("name", realm.where(Venues.class).equalTo("id", idVenue).findFirst().realmGet$name()));

                            // main thread for realm upd and ui changes
                            root.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    venueQueryChangeListener = new RealmChangeListener() {
                                        @Override
                                        public void onChange(Object element) {
                                            reloadData();
                                        }
                                    };

                                    hud.dismiss();

                                    // As in the resident branch, a response without an "id" keeps
                                    // the user here with a toast.
                                    if (data.has("id")) {
                                        try {
                                            Order order = new Order();

                                            order.asResident = false;
                                            order.idOrder = data.getInt("id");
                                            order.idVenue = idVenue;
                                            // asResident is false and residentUsedEntrances is not
                                            // set on this order, so the purchase fragment gets
                                            // only the id, the venue and the count.
                                            order.entrances = entrances;

                                            root.adapter.purchaseFragment.order = order;
                                            root.adapter.purchaseFragment.loadData();

                                            root.pager.setCurrentItem(2);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
        }
    }
}
