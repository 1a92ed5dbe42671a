/*
 * Shows one venue's entry screen and turns the chosen entrance count into a reservation request.
 * reloadData reads the venue with id idVenue and its orders from Realm. It settles entrances and
 * residentUsedEntrances, then passes this fragment and the venue to each child view's update
 * method. continueToPurchase picks one of three reservation calls by the venue role and, on
 * success, hands order details to the activity's purchase fragment or shows the completed screen.
 * idVenue must be set and the Realm instance open before reloadData, getPrivileges,
 * countUnredeemed or continueToPurchase run, since each of them looks up the venue by that id.
 */
package com.lanbetro.prive;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;
import com.lanbetro.prive.venue.ContinueView;
import com.lanbetro.prive.venue.DateView;
import com.lanbetro.prive.venue.HeaderView;
import com.lanbetro.prive.venue.NoLimitsView;
import com.lanbetro.prive.venue.NotifyView;
import com.lanbetro.prive.venue.PriceView;
import com.lanbetro.prive.venue.QuantityPickerView;
import com.lanbetro.prive.venue.SelectQuantityView;
import com.lanbetro.prive.venue.UnredeemedView;
import com.segment.analytics.Properties;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMainVenue extends Fragment {

    /**
     * Primary key of the venue shown; the caller must set it first, because while it is null
     * reloadData does nothing and the other venue lookups have no id to match.
     */
    public Integer idVenue;
    private ActivityMain root;
    private Realm realm;
    /**
     * Kept in a field so the asynchronous results, and the listener registered on them, stay
     * referenced for as long as the fragment holds them.
     */
    private RealmResults<Venues> venueQueryResults;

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

    /**
     * Sum of free entrances already taken on the current shift, rebuilt on every reloadData; it is
     * public so the purchase hand-off and child views can read it, and its value from the previous
     * reload also decides the resident branch of the entrance rule.
     */
    public int residentUsedEntrances = 0;

    /**
     * Upper bound offered through getMaxEntrances; reloadData raises it to 50 for owners, and
     * nothing in this class lowers it again.
     */
    private int maxEntrances = 10;
    /**
     * Entrance count about to be reserved; changed by setEntrances, clamped by reloadData, then
     * sent unchanged in whichever reserve call continueToPurchase makes.
     */
    private int entrances = 0;

    /**
     * Reloads the screen whenever the asynchronous venue query registered in
     * bindVenueChangesListener reports a change.
     */
    private RealmChangeListener venueQueryChangeListener = new RealmChangeListener() {
        @Override
        public void onChange(Object element) {
            reloadData();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The Realm instance is taken before any view is wired, because reloadData at the end of
        // this method queries it.
        realm = RealmStore.get();
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dialog_purchase_complete, container, false);
        root = (ActivityMain) getActivity();
        scrollView = (ScrollView) rootView.findViewById(R.id.dark);
        headerView = (HeaderView) rootView.findViewById(R.id.namesView);
        unredeemedView = (UnredeemedView) rootView.findViewById(R.id.com_facebook_device_auth_instructions);
        dateView = (DateView) rootView.findViewById(R.id.tl_add_source_card_number_ml);
        noLimitsView = (NoLimitsView) rootView.findViewById(R.id.et_add_source_postal_ml);
        priceView = (PriceView) rootView.findViewById(R.id.et_add_source_card_number_ml);
        notifyView = (NotifyView) rootView.findViewById(R.id.tl_add_source_postal_ml);
        selectQuantityView = (SelectQuantityView) rootView.findViewById(R.id.confirmation_code);
        quantityPickerView = (QuantityPickerView) rootView.findViewById(R.id.com_facebook_fragment_container);
        continueView = (ContinueView) rootView.findViewById(R.id.progress_bar);
        // Starting from 2 lets reloadData's rules decide the real default: a shift with 1 left
        // drops it to 1, while a staff member, or a resident with no free entrances used, gets 1.
        setEntrances(2);
        reloadData();
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Fetches a Realm instance only when none is held; an instance already stored, even one
        // closed in onDestroyView, is kept as is.
        if (realm == null) {
            realm = RealmStore.get();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the Realm instance obtained in onCreateView or onResume once the view hierarchy
        // goes away.
        realm.close();
    }

    /**
     * Registers whatever listener instance the field holds at call time on an asynchronous query
     * for this venue, so later venue writes trigger reloadData; each call builds a new result set
     * with its own registration.
     */
    public void bindVenueChangesListener() {
        venueQueryResults = realm.where(Venues.class)
                .equalTo("id", idVenue)
                .findAllAsync();
        venueQueryResults.addChangeListener(venueQueryChangeListener);
    }

    public ActivityMain getRoot() {
        return root;
    }

    public int getEntrances() {
        return entrances;
    }

    public int getMaxEntrances() {
        return maxEntrances;
    }

    /**
     * Compares the venue's stored role number against each role in turn, owner first, and returns
     * the matching label; a number matching none of the five named roles yields "Regular".
     */
    public String getPrivileges() {
        Venues venue = realm.where(Venues.class).equalTo("id", idVenue).findFirst();
        return venue.realmGet$role() == Venues.VenueRoles.Owner.toInt()
                ? "Owner" : venue.realmGet$role() == Venues.VenueRoles.Manager.toInt()
                ? "Manager" : venue.realmGet$role() == Venues.VenueRoles.Doorman.toInt()
                ? "Doorman" : venue.realmGet$role() == Venues.VenueRoles.Resident.toInt()
                ? "Resident" : venue.realmGet$role() == Venues.VenueRoles.FriendAndFamily.toInt()
                ? "FriendAndFamily" : "Regular";
    }

    public void scrollToTop() {
        this.scrollView.fullScroll(View.FOCUS_UP);
    }

    /**
     * Collapses the quantity picker and lets the unredeemed view show again, then rebuilds every
     * view from current data.
     */
    public void reset() {
        quantityPickerView.setVisibility(View.GONE);
        unredeemedView.setForceHide(false);
        reloadData();
    }

    public void reloadData() {
        // Without a venue id there is nothing to query, so the whole refresh, including the child
        // view updates, is skipped.
        if (idVenue != null) {
            Venues venue = realm.where(Venues.class).equalTo("id", idVenue).findFirst();
            root.venuesHeaderFrame.setTitle(venue.realmGet$name().toUpperCase());
            // Because && binds tighter than ||, this reads as staff role, or resident with no free
            // entrances used. Such users are fixed at 1 entrance. The resident test uses
            // residentUsedEntrances from the previous reload, since the value is recomputed only
            // further down.
            if (Venues.rawStaffRoles().contains(venue.realmGet$role())
                    || venue.realmGet$role() == Venues.VenueRoles.Resident.toInt()
                    && residentUsedEntrances == 0) {
                entrances = 1;
            } else if (venue.realmGet$currentShiftQuantity() < entrances) {
                entrances = venue.realmGet$currentShiftQuantity();
            } else if (entrances == 0 && venue.realmGet$currentShiftQuantity() > 0) {
                entrances = venue.realmGet$currentShiftQuantity() <= 2
                        ? venue.realmGet$currentShiftQuantity() : 2;
            }
            if (venue.realmGet$role() == Venues.VenueRoles.Owner.toInt()) {
                maxEntrances = 50;
            }
            // Reset before summing so repeated reloads don't add onto totals from earlier calls.
            residentUsedEntrances = 0;
            // Selects this venue's orders that carry at least one free entrance, are either
            // unredeemed or redeemed, and belong to the venue's current shift date; orders from
            // other shifts or with other statuses don't count.
            RealmQuery<Orders> query = realm.where(Orders.class)
                    .equalTo("idVenue", venue.realmGet$id())
                    .greaterThan("freeEntrancesQuantity", 0)
                    .beginGroup()
                    .equalTo("status", Orders.OrderStatus.Unredeemed.getValue())
                    .or()
                    .equalTo("status", Orders.OrderStatus.Redeemed.getValue())
                    .endGroup()
                    .equalTo("shiftDate", venue.realmGet$currentShiftDate());
            for (Orders order :query.findAll()) {
                residentUsedEntrances += order.realmGet$freeEntrancesQuantity();
            }
            // Each child view reads the freshly settled entrances and residentUsedEntrances
            // through this fragment, so these updates must follow the calculations above.
            headerView.update(this, venue);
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
     * Adds up getQuantity of this venue's unredeemed orders on the current shift date and returns
     * 0 when none match. Unlike residentUsedEntrances, it ignores free-entrance counts and
     * redeemed orders.
     */
    public int countUnredeemed() {
        int unredeemedEntrances = 0;
        Venues venue = realm.where(Venues.class).equalTo("id", idVenue).findFirst();
        for (Orders order : realm.where(Orders.class)
                .equalTo("idVenue", idVenue)
                .equalTo("status", Orders.OrderStatus.Unredeemed.getValue())
                .equalTo("shiftDate", venue.realmGet$currentShiftDate())
                .findAll()) {
            unredeemedEntrances += order.getQuantity();
        }
        return unredeemedEntrances;
    }

    /**
     * Stores the count as given with no range check; the next reloadData applies the
     * shift-quantity clamps.
     */
    public void setEntrances(int entrancesCount) {
        entrances = entrancesCount;
    }

    /**
     * Sends the reservation matching the user's role for the current entrances value, and drives
     * the progress indicator and the follow-up screen from the request's callbacks.
     */
    public void continueToPurchase() {
        PriveAnalytics.track("Venue - continue button pressed", new Properties()
                .putValue("name", realm.where(Venues.class)
                        .equalTo("id", idVenue)
                        .findFirst()
                        .realmGet$name()));
        // Built here but shown only once the request reports it has started; the user cannot
        // cancel it, so each outcome callback below dismisses it.
        final KProgressHUD hud = KProgressHUD.create(root);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setDetailsLabel("Reserving Entrances")
                .setCancellable(false)
                .setAnimationSpeed(1);
        final Venues venueResult = realm.where(Venues.class).equalTo("id", idVenue).findFirst();
        // Staff roles reserve without a price and, on success, go straight to the completed screen
        // on page 0 with no purchase page.
        if (Venues.rawStaffRoles().contains(venueResult.realmGet$role())) {
            API.reserveForStaff(venueResult.realmGet$id(), entrances)
                    .additionalTimeout(2)
                    .onRequestStarted(new APIRequest.RequestStarted() {
                        @Override
                        public void callback() {
                            hud.show();
                            // Clears the listener field while the request runs; the error and
                            // success callbacks store a fresh reloadData listener back into it,
                            // while network loss and timeout leave it null.
                            venueQueryChangeListener = null;
                        }
                    })
                    .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                        @Override
                        public void callback() {
                            hud.dismiss();
                            new DialogNetworkUnavailable(root).show();
                        }
                    })
                    .onTimeout(new APIRequest.TimeoutResponse() {
                        @Override
                        public void callback() {
                            hud.dismiss();
                            new DialogConnectionTimeout(root).show();
                        }
                    })
                    .onError(new APIRequest.ErrorResponse() {
                        @Override
                        public void callback(int statusCode, Throwable error, byte[] response, String result) {
                            venueQueryChangeListener = new RealmChangeListener() {
                                @Override
                                public void onChange(Object element) {
                                    reloadData();
                                }
                            };
                            hud.dismiss();
                            Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();
                            PriveAnalytics.track("Venue - reserving for staff error", new Properties()
                                    .putValue("entrances", entrances)
                                    .putValue("name", realm
                                            .where(Venues.class)
                                            .equalTo("id", idVenue)
                                            .findFirst()
                                            .realmGet$name())
                                    .putValue("error", "API response status code " + statusCode));
                        }
                    })
                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        @Override
                        public void callback(final JSONObject data) {
                            // The work is posted through runOnUiThread so the indicator, pager and
                            // toasts are changed on the main thread.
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
                                    Parser.unredeemedOrders(null);
                                    root.setPagerItem(0);
                                    root.showPurchaseCompleted(true);
                                }
                            });
                        }
                    });
        } else if (venueResult.realmGet$role() == Venues.VenueRoles.Resident.toInt()) {
            // A resident's count goes in the first slot while no free entrances have been used on
            // this shift, and in the second slot once some have, with the other slot null. For
            // example, 0 used and entrances 1 sends (1, null), while 2 used and entrances 3 sends
            // (null, 3).
            API.reserveForResident(venueResult.realmGet$id(),
                    residentUsedEntrances == 0 ? entrances : null,
                    residentUsedEntrances >  0 ? entrances : null,
                    venueResult.price())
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
                            new DialogNetworkUnavailable(root).show();
                        }
                    })
                    .onTimeout(new APIRequest.TimeoutResponse() {
                        @Override
                        public void callback() {
                            hud.dismiss();
                            new DialogConnectionTimeout(root).show();
                        }
                    })
                    .onError(new APIRequest.ErrorResponse() {
                        @Override
                        public void callback(int statusCode, Throwable error, byte[] response, String result) {
                            venueQueryChangeListener = new RealmChangeListener() {
                                @Override
                                public void onChange(Object element) {
                                    reloadData();
                                }
                            };
                            hud.dismiss();
                            Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();
                            PriveAnalytics.track("Venue - reserving for resident error", new Properties()
                                    .putValue("entrances", entrances)
                                    .putValue("name", realm
                                            .where(Venues.class)
                                            .equalTo("id", idVenue)
                                            .findFirst()
                                            .realmGet$name())
                                    .putValue("error", "API response status code " + statusCode));
                        }
                    })
                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        @Override
                        public void callback(final JSONObject data) {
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
                                    // A response without an id counts as a failure and only shows
                                    // the toast.
                                    if (data.has("id")) {
                                        // If free entrances were already used, the order id,
                                        // venue, count and used total go to the purchase fragment
                                        // and the pager moves to page 2; otherwise page 0 shows
                                        // the completed message.
                                        if (residentUsedEntrances > 0) {
                                            PriveAnalytics.track("Venue - reserved for resident (purchase)", new Properties()
                                                    .putValue("entrances", entrances)
                                                    .putValue("name", realm
                                                            .where(Venues.class)
                                                            .equalTo("id", idVenue)
                                                            .findFirst()
                                                            .realmGet$name()));
                                            try {
                                                root.purchaseFragment.asResident = true;
                                                root.purchaseFragment.idOrder = data.getInt("id");
                                                root.purchaseFragment.idVenue = idVenue;
                                                root.purchaseFragment.entrances = entrances;
                                                root.purchaseFragment.residentUsedEntrances = residentUsedEntrances;
                                                root.purchaseFragment.loadData();
                                                root.setPagerItem(2);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            PriveAnalytics.track("Venue - reserved for resident", new Properties()
                                                    .putValue("entrances", entrances)
                                                    .putValue("name", realm
                                                            .where(Venues.class)
                                                            .equalTo("id", idVenue)
                                                            .findFirst()
                                                            .realmGet$name()));
                                            Parser.unredeemedOrders(null);
                                            root.setPagerItem(0);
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
            // Regular users reserve at the shift's current price and move on to the purchase page
            // when the response carries an order id.
            API.reserve(venueResult.realmGet$id(),
                    entrances,
                    venueResult.realmGet$currentShiftPrice())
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
                            new DialogNetworkUnavailable(root).show();
                        }
                    })
                    .onTimeout(new APIRequest.TimeoutResponse() {
                        @Override
                        public void callback() {
                            hud.dismiss();
                            new DialogConnectionTimeout(root).show();
                        }
                    })
                    .onError(new APIRequest.ErrorResponse() {
                        @Override
                        public void callback(int statusCode, Throwable error, byte[] response, String result) {
                            venueQueryChangeListener = new RealmChangeListener() {
                                @Override
                                public void onChange(Object element) {
                                    reloadData();
                                }
                            };
                            hud.dismiss();
                            Toast.makeText(root, "Something went wrong", Toast.LENGTH_SHORT).show();
                            PriveAnalytics.track("Venue - reserving error", new Properties()
                                    .putValue("entrances", entrances)
                                    .putValue("name", realm
                                            .where(Venues.class)
                                            .equalTo("id", idVenue)
                                            .findFirst()
                                            .realmGet$name())
                                    .putValue("error", "API response status code " + statusCode));
                        }
                    })
                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        @Override
                        public void callback(final JSONObject data) {
                            // This tracking call runs in the callback itself, before the switch to
                            // the UI thread below.
                            PriveAnalytics.track("Venue - reserved", new Properties()
                                    .putValue("entrances", entrances)
                                    .putValue("name", realm
                                            .where(Venues.class)
                                            .equalTo("id", idVenue)
                                            .findFirst()
                                            .realmGet$name()));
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
                                    // getInt can still throw if the id value is not numeric; the
                                    // catch turns that into the same toast.
                                    if (data.has("id")) {
                                        try {
                                            root.purchaseFragment.asResident = false;
                                            root.purchaseFragment.idOrder = data.getInt("id");
                                            root.purchaseFragment.idVenue = idVenue;
                                            root.purchaseFragment.entrances = entrances;
                                            root.purchaseFragment.loadData();
                                            root.setPagerItem(2);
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
