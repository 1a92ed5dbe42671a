/*
 * Fetches server data through the API request builders and mirrors it into the Realm store, then
 * reports back through ParserCompletionHandler. Each public sync method wraps its caller's handler
 * in a finish handler that posts to the main looper. On success, the Realm writes run on
 * AsyncTask's serial background executor inside one transaction, and that transaction is committed
 * even when parsing stops early. The static parse methods upsert one JSON record into a Realm that
 * already has a transaction open, and return its key, or null after a JSON error. Callers collect
 * the kept keys and delete the rest. allForAuthedUser starts nine syncs together and counts their
 * completions.
 */
package com.lanbetro.prive.helpers;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanbetro.prive.realms.Friends;
import com.lanbetro.prive.realms.OrderShares;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.PaymentCards;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.realms.VenueImages;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

    // Tools
    public interface ParserCompletionHandler {
        /**
         * Takes no arguments and carries no result, so a caller learns only that the sync ended,
         * not whether its request failed or its data was written.
         */
        void callback();
    }

    // Public
    public static void allForAuthedUser(final ParserCompletionHandler completion) {

        // Starts nine independent syncs and calls completion once all nine have reported. The
        // local class is a mutable counter because the anonymous handler below may only capture
        // effectively final locals; the reference stays final while its field changes. completion
        // must be non-null.
        class AllForAuthedUserCounter {
            int completed = 0;
        }
        final AllForAuthedUserCounter counter = new AllForAuthedUserCounter();

        // Each child sync posts its completion to the main looper, so these increments all run on
        // the main thread and never race. Example: after eight children report, completed is 8 and
        // nothing happens; the ninth report makes it 9 and calls completion.
        ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                counter.completed++;

                if (counter.completed == 9) {
                    completion.callback();
                }
            }
        };

        // All nine requests start back to back without waiting on each other, so their completion
        // order follows the network. regionVenues therefore reads Profile.getIdRegion() as it
        // stands at this moment, not after myProfile's response. Their Realm writes still run one
        // after another on AsyncTask's serial executor.
        Parser.regions(finish);
        Parser.regionVenues(finish);
        Parser.orders(finish);
        Parser.myProfile(finish);
        Parser.myVenues(finish);
        Parser.myLegalDocs(finish);
        Parser.myRequests(finish);
        Parser.unredeemedOrders(finish);
        Parser.paymentCards(finish);
    }

    /**
     * Requests the profile and hands the JSON object to Profile.update; no Realm work happens
     * here. completion must be non-null because the posted runnable calls it unguarded.
     */
    public static void myProfile(final ParserCompletionHandler completion) {
        // Posting to the main looper means the caller's completion runs on the main thread,
        // whichever thread reported the result.
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.callback();
                    }
                });
            }
        };

        API.myProfile()
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        // An error of any status skips the update but still completes, so through
                        // the handler a caller can't tell failure from success.
                        finish.callback();
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(JSONObject data) {
                        // Profile.update runs directly inside the success callback, before finish
                        // posts the completion.
                        Profile.update(data);
                        finish.callback();
                    }
                });
    }

    /**
     * Replaces the cached region list with the server's. It upserts each valid region, then
     * deletes every cached region whose id was not kept. completion must be non-null.
     */
    public static void regions(final ParserCompletionHandler completion) {
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.callback();
                    }
                });
            }
        };

        API.regions()
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        finish.callback();
                    }
                })
                .onSuccessJSONArray(new APIRequest.SuccessJSONArrayResponse() {
                    @Override
                    public void callback(final JSONArray regions) {
                        // The Realm is opened, written, committed and closed on one background
                        // thread, off the thread that delivered the response.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Realm realm = RealmStore.get();

                                realm.beginTransaction();

                                try {
                                    if (regions != null && regions.length() > 0) {
                                        List<Integer> ids = new ArrayList<Integer>();

                                        for (int i = 0; i < regions.length(); i++) {
                                            JSONObject region = regions.getJSONObject(i);

                                            try {
                                                // Every field is read before the store is touched,
                                                // so a region missing any key throws here and is
                                                // skipped without being written.
                                                Integer id = region.getInt("id");
                                                JSONObject statusObject = region.getJSONObject("status");
                                                String name = region.getString("name");
                                                String latString = region.getString("lat");
                                                String lngString = region.getString("lng");
                                                String imagePath = region.getString("image_path");

                                                if (id != null && statusObject != null && name != null && latString != null && lngString != null && imagePath != null) {
                                                    // The status is stored as the nested object's id,
                                                    // not as the object itself.
                                                    Integer status = statusObject.getInt("id");

                                                    if (status != null) {
                                                        // Float.parseFloat throws NumberFormatException on a
                                                        // non-numeric coordinate, and the catch below
                                                        // handles it like a JSON error. Example: lat "abc"
                                                        // leaves that region out of ids, so if it was cached
                                                        // it is deleted further down.
                                                        float lat = Float.parseFloat(latString);
                                                        float lng = Float.parseFloat(lngString);

                                                        // When a region with this id exists, the managed
                                                        // object is reused and its setters write straight
                                                        // into the store. Otherwise a new unmanaged object
                                                        // carrying only the id is filled in and copied in by
                                                        // insertOrUpdate.
                                                        Regions newRegion = new Regions();
                                                        Regions r = realm.where(Regions.class).equalTo("id", id).findFirst();

                                                        if (r != null) {
                                                            newRegion = r;
                                                        } else {
                                                            newRegion.realmSet$id(id);
                                                        }

                                                        newRegion.realmSet$name(name);
                                                        newRegion.realmSet$status(status);
                                                        newRegion.realmSet$lat(lat);
                                                        newRegion.realmSet$lng(lng);
                                                        newRegion.realmSet$imagePath(imagePath);
                                                        realm.insertOrUpdate(newRegion);
                                                        ids.add(id);
                                                    }
                                                }
                                            } catch (JSONException | NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Example: the server sends ids 1, 2 and 5, but region 5
                                        // fails to parse, so ids is [1, 2]. Cached regions 3 and 5
                                        // are then deleted. If every region fails, ids is empty
                                        // and nothing is deleted, unlike a truly empty response,
                                        // which clears all regions.
                                        if (ids != null && ids.size() > 0) {
                                            Integer[] idsArray = new Integer[ids.size()];
                                            idsArray = ids.toArray(idsArray);

                                            RealmQuery<Regions> otherRegionsQuery = realm.where(Regions.class).not().in("id", idsArray);

                                            if (otherRegionsQuery.count() > 0) {
                                                otherRegionsQuery.findAll().deleteAllFromRealm();
                                            }
                                        }
                                    } else {  // no regions => delete cached data
                                        realm.where(Regions.class).findAll().deleteAllFromRealm();
                                    }
                                } catch (JSONException e) {
                                    // A non-object array element aborts the loop here, but the
                                    // commit below still keeps the regions already written.
                                    e.printStackTrace();
                                }

                                // The commit comes before close and finish, so completion is
                                // posted only after the changes are committed.
                                realm.commitTransaction();
                                realm.close();
                                finish.callback();
                            }
                        });

                    }
                });
    }

    /**
     * Upserts each of the user's venues and computes distance from the last known location. A
     * response, empty or not, deletes nothing, so region venues synced alongside are kept. A null
     * one deletes every cached venue, including venues in other regions. The completion must be
     * non-null.
     */
    public static void myVenues(final ParserCompletionHandler completion) {
        // completion must be non-null; the posted runnable calls it unguarded.
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.callback();
                    }
                });
            }
        };

        API.myVenues()
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        // On failure the cached venues are left exactly as they were.
                        finish.callback();
                    }
                })
                .onSuccessJSONArray(new APIRequest.SuccessJSONArrayResponse() {
                    @Override
                    public void callback(final JSONArray venues) {
                        // The writes run on AsyncTask's serial executor, one after another with
                        // the other syncs' writes.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Realm realm = RealmStore.get();

                                realm.beginTransaction();

                                try {
                                    if (venues != null) {
                                        for (int i = 0; i < venues.length(); i++) {
                                            JSONObject venue = venues.getJSONObject(i);
                                            // Profile.getLastLocation() is read again for each
                                            // venue; when it returns null, parseVenue leaves that
                                            // venue's stored distance unchanged.
                                            Parser.parseVenue(venue, Profile.getLastLocation(), realm);
                                        }
                                    } else {  // no my venues => delete cached data
                                        realm.where(Venues.class).findAll().deleteAllFromRealm();
                                    }
                                } catch (JSONException e) {
                                    // A non-object element stops the loop, but the commit below
                                    // keeps the venues already upserted.
                                    e.printStackTrace();
                                }

                                realm.commitTransaction();
                                realm.close();
                                finish.callback();
                            }
                        });

                    }
                });
    }

    /**
     * Stores each legal document's date as an int preference under its name (e.g. customer_tos,
     * which the splash compares with the user's acceptance), through LegalDocsSyncRunnable.
     */
    public static void myLegalDocs(final ParserCompletionHandler completion) {
        // completion must be non-null; the posted runnable calls it unguarded.
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.callback();
                    }
                });
            }
        };

        API.myLegalDocs()
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        // On failure nothing is written: no preferences, regions, venues, orders
                        // or cards change.
                        finish.callback();
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(JSONObject data) {
                        // LegalDocsSyncRunnable also rewrites regions, venues, requested flags,
                        // tonight's orders and payment cards from this same object. It calls
                        // finish after its own commit.
                        AsyncTask.execute(new LegalDocsSyncRunnable(finish, data));
                    }
                });
    }

    /**
     * Sets the requested flag on cached regions and venues from the server's two id lists: listed
     * ids become true and all others false. Listed ids with no cached record are ignored, because
     * only existing records are queried. completion must be non-null.
     */
    public static void myRequests(final ParserCompletionHandler completion) {
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.callback();
                    }
                });
            }
        };

        API.myRequests()
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        finish.callback();
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(final JSONObject requests) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Realm realm = RealmStore.get();

                                realm.beginTransaction();

                                try {
                                    if (requests != null) {
                                        // getJSONArray throws when "regions" is absent or not an
                                        // array. The catch then skips the venue flags as well, and
                                        // the empty transaction still commits.
                                        JSONArray regionsArray = requests.getJSONArray("regions");

                                        // Example: regions [3, 7] marks regions 3 and 7 as
                                        // requested and clears every other region; an empty array
                                        // clears all regions.
                                        if (regionsArray != null && regionsArray.length() > 0) {
                                            List<Integer> requestedRegions = new ArrayList<Integer>();

                                            for (int i = 0; i < regionsArray.length(); i++) {
                                                // A non-numeric entry throws here and abandons the
                                                // rest of this sync, including the venue list.
                                                requestedRegions.add(regionsArray.getInt(i));
                                            }

                                            if (requestedRegions.size() > 0) {
                                                RealmResults<Regions> results = realm.where(Regions.class).in("id", Helper.convertIntegers(requestedRegions)).findAll();

                                                for (Regions region : results) {
                                                    region.realmSet$requested(true);
                                                }

                                                if (requestedRegions != null && requestedRegions.size() > 0) {
                                                    Integer[] idsArray = new Integer[requestedRegions.size()];
                                                    idsArray = requestedRegions.toArray(idsArray);

                                                    // The not-in query uses the same id list as the
                                                    // marking above, so no region is set both true and
                                                    // false.
                                                    RealmQuery<Regions> otherRegions = realm.where(Regions.class).not().in("id", idsArray);

                                                    if (otherRegions.count() > 0) {
                                                        for (Regions region : otherRegions.findAll()) { // unmark all not requested regions
                                                            region.realmSet$requested(false);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            for (Regions region : realm.where(Regions.class).findAll()) {
                                                region.realmSet$requested(false);
                                            }
                                        }

                                        JSONArray venuesArray = requests.getJSONArray("venues");

                                        // Venue flags follow the same rule across every region,
                                        // unlike regionVenues, which clears flags only within one
                                        // region.
                                        if (venuesArray != null && venuesArray.length() > 0) {
                                            List<Integer> requestedVenues = new ArrayList<Integer>();

                                            for (int i = 0; i < venuesArray.length(); i++) {
                                                requestedVenues.add(venuesArray.getInt(i));
                                            }

                                            // The same id list feeds both queries; the in query
                                            // receives it through Helper.convertIntegers, and the
                                            // not-in query receives it as an Integer array.
                                            RealmResults<Venues> results = realm.where(Venues.class).in("id", Helper.convertIntegers(requestedVenues)).findAll();

                                            for (Venues region : results) {
                                                region.realmSet$requested(true);
                                            }

                                            if (requestedVenues != null && requestedVenues.size() > 0) {
                                                Integer[] idsArray = new Integer[requestedVenues.size()];
                                                idsArray = requestedVenues.toArray(idsArray);

                                                RealmQuery<Venues> otherVenues = realm.where(Venues.class).not().in("id", idsArray);

                                                if (otherVenues.count() > 0) {
                                                    for (Venues venue : otherVenues.findAll()) { // unmark all not requested venues
                                                        venue.realmSet$requested(false);
                                                    }
                                                }
                                            }
                                        } else {
                                            for (Venues venue : realm.where(Venues.class).findAll()) {
                                                venue.realmSet$requested(false);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                realm.commitTransaction();
                                realm.close();
                                finish.callback();

                            }
                        });

                    }
                });
    }

    /**
     * Syncs unredeemed reservations. A non-empty response upserts each order and deletes nothing.
     * An empty one checks whether the store still holds orders with Unredeemed status and, if so,
     * starts a full orders sync to reconcile them. completion may be null.
     */
    public static void unredeemedOrders(final ParserCompletionHandler completion){
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The null check lets callers that need no notification pass null.
                        if(completion != null) {
                            completion.callback();
                        }
                    }
                });
            }
        };

        API.getUnredeemedReservations()
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        // On failure the stored orders are left untouched and no follow-up sync
                        // starts.
                        finish.callback();
                    }
                })
                .onSuccessJSONArray(new APIRequest.SuccessJSONArrayResponse() {
                    @Override
                    public void callback(final JSONArray data) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // data must be non-null, since length() is called on it unguarded.
                                if(data.length() > 0){
                                    Log.e("Nightlife", "unredeemed reservations > 0");
                                    Realm realm = RealmStore.get();

                                    realm.beginTransaction();

                                    for (int i = 0; i < data.length(); i++) {
                                        try {
                                            JSONObject order = data.getJSONObject(i);

                                            // An order that fails inside parseOrder is skipped,
                                            // while the others still go into the same transaction.
                                            parseOrder(order, realm);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    realm.commitTransaction();
                                    realm.close();

                                    finish.callback();
                                }else{
                                    Log.e("Nightlife", "unredeemed reservations == 0");
                                    // This branch only reads, so no transaction is opened.
                                    Realm realm = RealmStore.get();
                                    // Example: the server lists no unredeemed reservations, but
                                    // the store holds one order with Unredeemed status. finish is
                                    // posted, and orders(null) then reloads the whole order list,
                                    // which either updates that order from the server or deletes
                                    // it.
                                    if(realm.where(Orders.class).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).count() > 0) {
                                        Log.e("Nightlife", "unredeemed orders in realm > 0");
                                        // finish is called before orders(null), so the caller's
                                        // completion doesn't wait for the follow-up sync. That
                                        // sync gets null because its own finish tolerates a
                                        // missing handler.
                                        finish.callback();
                                        Parser.orders(null);
                                    }else{
                                        Log.e("Nightlife", "unredeemed orders in realm == 0");
                                        finish.callback();
                                    }
                                    // The Realm is closed after finish, which only posts a
                                    // runnable and doesn't use this Realm.
                                    realm.close();
                                }
                            }
                        });
                    }
                });

    }

    /**
     * Replaces the cached orders with the server's list. It upserts each order, deletes cached
     * orders whose id was not returned, and clears all orders when none parsed. completion may be
     * null, as when unredeemedOrders calls it.
     */
    public static void orders(final ParserCompletionHandler completion) {
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(completion != null) {
                            completion.callback();
                        }
                    }
                });

            }
        };

        API.getOrders()
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        // On failure the cached orders are kept as they were.
                        finish.callback();
                    }
                })
                .onSuccessJSONArray(new APIRequest.SuccessJSONArrayResponse() {
                    @Override
                    public void callback(final JSONArray data) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Realm realm = RealmStore.get();

                                realm.beginTransaction();

                                List<Integer> ids = new ArrayList<Integer>();

                                // data must be non-null, since its length is read unguarded.
                                for (int i = 0; i < data.length(); i++) {
                                    try {
                                        JSONObject order = data.getJSONObject(i);

                                        // Shares listed on each order are stored through
                                        // parseOrder as a side effect.
                                        Integer id = parseOrder(order, realm);

                                        if (id != null) {
                                            ids.add(id);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Unlike regions, a response where every order fails is treated as
                                // empty. Example: three orders that each lack "venue" give ids []
                                // and wipe every cached order. Only Orders rows are deleted here;
                                // their OrderShares rows stay.
                                if (ids.size() > 0) {
                                    if (ids != null && ids.size() > 0) {
                                        Integer[] idsArray = new Integer[ids.size()];
                                        idsArray = ids.toArray(idsArray);

                                        RealmQuery<Orders> otherOrdersQuery = realm.where(Orders.class).not().in("id", idsArray);

                                        if (otherOrdersQuery.count() > 0) {
                                            otherOrdersQuery.findAll().deleteAllFromRealm();
                                        }
                                    }
                                } else {
                                    // no orders => delete cached data
                                    Log.e("Nightlife", "getOrders ids.size() == 0");
                                    realm.where(Orders.class).findAll().deleteAllFromRealm();
                                }

                                realm.commitTransaction();
                                realm.close();

                                finish.callback();
                            }
                        });
                    }
                });
    }

    /**
     * Fetches one venue by id and upserts it, deleting nothing else. completion must be non-null.
     */
    public static void venue(int id, final ParserCompletionHandler completion) {
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.callback();
                    }
                });
            }
        };

        API.venue(id)
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        // On failure the cached venue keeps its previous data.
                        finish.callback();
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(final JSONObject data) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Realm realm = RealmStore.get();

                                realm.beginTransaction();

                                // With no last location, parseVenue leaves the venue's stored
                                // distance unchanged.
                                Location lastLocation = Profile.getLastLocation();

                                // parseVenue catches its own JSON errors and returns null, so the
                                // transaction below still commits.
                                Parser.parseVenue(data, lastLocation, realm);

                                realm.commitTransaction();
                                realm.close();

                                finish.callback();
                            }
                        });
                    }
                });
    }

    /**
     * Syncs the venues of the profile's current region and their requested flags. It chains two
     * requests, the venue list and then my requests, and writes only after both succeed. If either
     * fails it completes with nothing written, and with no region id it completes at once.
     * completion may be null.
     */
    public static void regionVenues(final ParserCompletionHandler completion) {
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (completion != null) {
                            completion.callback();
                        }
                    }
                });
            }
        };

        // The id is read once and captured, so every region-scoped query below uses the value
        // current at call time, even if the profile changes while the requests are in flight.
        final Integer idRegion = Profile.getIdRegion();

        if (idRegion != null) {
            API.venues(idRegion)
                    .onError(new APIRequest.ErrorResponse() {
                        @Override
                        public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                            finish.callback();
                        }
                    })
                    .onSuccessJSONArray(new APIRequest.SuccessJSONArrayResponse() {
                        @Override
                        public void callback(final JSONArray venues) {
                            // The second request is sent only after the venue list arrives, and
                            // both responses are captured for the write below.
                            API.getMyRequests()
                                    .onError(new APIRequest.ErrorResponse() {
                                        @Override
                                        public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                                            // Failing the second request discards the venue list
                                            // that was already fetched.
                                            finish.callback();
                                        }
                                    })
                                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                                        @Override
                                        public void callback(final JSONObject data) {
                                            AsyncTask.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Realm realm = RealmStore.get();

                                                    realm.beginTransaction();

                                                    Location location = Profile.getLastLocation();

                                                    // Stale venues are deleted only within this region.
                                                    // Example: region 4 returning ids [10, 11] deletes
                                                    // cached region-4 venue 12 but keeps every venue of
                                                    // region 9. A null or empty list clears the whole
                                                    // region.
                                                    if (venues != null && venues.length() > 0) {
                                                        List<Integer> ids = new ArrayList<Integer>();

                                                        for (int i = 0; i < venues.length(); i++) {
                                                            try {
                                                                JSONObject venue = venues.getJSONObject(i);

                                                                // parseVenue sets idRegion only when the venue JSON
                                                                // has a "region" object. A venue without one keeps
                                                                // its old idRegion, and a new venue gets none from
                                                                // this call, which decides whether the region-scoped
                                                                // queries reach it.
                                                                Integer id = Parser.parseVenue(venue, location, realm);

                                                                if (id != null) {
                                                                    ids.add(id);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        // If every venue fails to parse, ids is empty and
                                                        // nothing is deleted, unlike an empty response.
                                                        if (ids != null && ids.size() > 0) {
                                                            Integer[] idsArray = new Integer[ids.size()];
                                                            idsArray = ids.toArray(idsArray);

                                                            RealmQuery<Venues> otherVenuesQuery = realm.where(Venues.class).equalTo("idRegion", idRegion).not().in("id", idsArray);

                                                            if (otherVenuesQuery.count() > 0) {
                                                                otherVenuesQuery.findAll().deleteAllFromRealm();
                                                            }
                                                        }
                                                    } else {
                                                        realm.where(Venues.class).equalTo("idRegion", idRegion).findAll().deleteAllFromRealm();
                                                    }

                                                    // The requests part has its own try, so a malformed
                                                    // requests object doesn't stop the venue changes
                                                    // above from committing.
                                                    try {
                                                        JSONArray venuesArray = data.getJSONArray("venues");

                                                        if (venuesArray != null) {
                                                            List<Integer> requestedVenues = new ArrayList<Integer>();

                                                            for (int i = 0; i < venuesArray.length(); i++) {
                                                                requestedVenues.add(venuesArray.getInt(i));
                                                            }

                                                            // An empty requested list changes no flags, unlike
                                                            // myRequests, where it clears them all.
                                                            if (requestedVenues != null && requestedVenues.size() > 0) {
                                                                RealmResults<Venues> results = realm.where(Venues.class).in("id", Helper.convertIntegers(requestedVenues)).findAll();

                                                                for (Venues venue : results) {
                                                                    // Marking reaches any cached venue with a listed id,
                                                                    // in any region, while clearing below is limited to
                                                                    // this region.
                                                                    venue.realmSet$requested(true);
                                                                }

                                                                Integer[] idsArray = new Integer[requestedVenues.size()];
                                                                idsArray = requestedVenues.toArray(idsArray);

                                                                RealmQuery<Venues> otherVenuesQuery = realm.where(Venues.class).equalTo("idRegion", idRegion).not().in("id", idsArray);

                                                                if (otherVenuesQuery.count() > 0) {
                                                                    for (Venues venue : otherVenuesQuery.findAll()) {
                                                                        venue.realmSet$requested(false);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    realm.commitTransaction();
                                                    realm.close();

                                                    // finish runs after commit and close, so the caller
                                                    // sees the committed venues.
                                                    finish.callback();
                                                }
                                            });
                                        }
                                    });
                        }
                    });
        }else{
            finish.callback();
        }
    }

    /**
     * Replaces the cached payment cards with the server's. It upserts each card and deletes cards
     * whose id was not returned. An empty response, or one where every card fails to parse,
     * deletes nothing, unlike LegalDocsSyncRunnable, which clears all cards on an empty array.
     * completion must be non-null.
     */
    public static void paymentCards(final ParserCompletionHandler completion) {
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.callback();
                    }
                });
            }
        };

        API.getPaymentCards()
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        // On failure the stored cards stay as they were.
                        finish.callback();
                    }
                })
                .onSuccessJSONArray(new APIRequest.SuccessJSONArrayResponse() {
                    @Override
                    public void callback(final JSONArray data) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Realm realm = RealmStore.get();

                                realm.beginTransaction();
                                {
                                    List<Integer> ids = new ArrayList<Integer>();

                                    // data must be non-null, since length() is read unguarded.
                                    for (int i = 0; i < data.length(); i++) {
                                        try {
                                            JSONObject paymentCard = data.getJSONObject(i);

                                            Integer id = parsePaymentCard(paymentCard, realm);

                                            if (id != null) {
                                                ids.add(id);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Example: cached cards 1, 2 and 3 with response [2, 3] delete
                                    // card 1.
                                    if (ids.size() > 0) {
                                        Integer[] idsArray = new Integer[ids.size()];
                                        idsArray = ids.toArray(idsArray);

                                        RealmQuery<PaymentCards> otherPaymentCardsQuery = realm.where(PaymentCards.class).not().in("id", idsArray);

                                        if (otherPaymentCardsQuery.count() > 0) {
                                            otherPaymentCardsQuery.findAll().deleteAllFromRealm();
                                        }
                                    }
                                }
                                realm.commitTransaction();
                                realm.close();

                                finish.callback();
                            }
                        });
                    }
                });
    }

    /**
     * Replaces the cached friends with the server's list, keyed by the mobile string instead of a
     * numeric id. The deletion rule is the same as for paymentCards, so an empty list keeps every
     * friend. completion must be non-null.
     */
    public static void friendsPendingAndConfirmed(final ParserCompletionHandler completion) {
        final ParserCompletionHandler finish = new ParserCompletionHandler() {
            @Override
            public void callback() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completion.callback();
                    }
                });
            }
        };

        API.getFriendsPendingAndConfirmed()
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        // On failure the cached friends stay unchanged.
                        finish.callback();
                    }
                })
                .onSuccessJSONArray(new APIRequest.SuccessJSONArrayResponse() {
                    @Override
                    public void callback(final JSONArray data) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                Realm realm = RealmStore.get();

                                realm.beginTransaction();
                                {
                                    List<String> ids = new ArrayList<String>();

                                    for (int i = 0; i < data.length(); i++) {
                                        try {
                                            JSONObject friend = data.getJSONObject(i);

                                            String id = parseFriend(friend, realm);

                                            if (id != null) {
                                                ids.add(id);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Example: cached mobiles A, B and C with a response listing B
                                    // deletes A and C.
                                    if (ids.size() > 0) {
                                        String[] idsArray = new String[ids.size()];
                                        idsArray = ids.toArray(idsArray);

                                        // Because friends are matched by mobile, two entries with
                                        // the same mobile end up as one record, holding the later
                                        // entry's name and status.
                                        RealmQuery<Friends> otherFriendsQuery = realm.where(Friends.class).not().in("mobile", idsArray);

                                        if (otherFriendsQuery.count() > 0) {
                                            otherFriendsQuery.findAll().deleteAllFromRealm();
                                        }
                                    }
                                }
                                realm.commitTransaction();
                                realm.close();

                                finish.callback();
                            }
                        });
                    }
                });
    }

    /**
     * Upserts one card and returns its id, or null when any of the five keys is missing or wrongly
     * typed. Every value is read before the store is touched, so a failure leaves the stored card
     * unchanged. The caller must already have a transaction open.
     */
    public static Integer parsePaymentCard(JSONObject paymentCard, Realm realm) {
        Integer id = null;

        try {
            id = paymentCard.getInt("id");
            String brand = paymentCard.getString("brand");
            String lastFourDigits = paymentCard.getString("last_four_digits");
            String expiration = paymentCard.getString("expiration");
            Boolean isMain = paymentCard.getBoolean("is_main");

            PaymentCards newPaymentCard = new PaymentCards();
            PaymentCards pc = realm.where(PaymentCards.class).equalTo("id", id).findFirst();

            if (pc != null) {
                newPaymentCard = pc;
            } else {
                newPaymentCard.realmSet$id(id);
            }

            newPaymentCard.realmSet$brand(brand);
            newPaymentCard.realmSet$lastFourDigits(lastFourDigits);
            newPaymentCard.realmSet$expiration(expiration);
            newPaymentCard.realmSet$isMain(isMain);

            realm.insertOrUpdate(newPaymentCard);
        } catch (JSONException e) {
            e.printStackTrace();
            // id may already hold the card's id when a later key fails, which is why it is reset
            // here.
            id = null;
        }

        return id;
    }

    /**
     * Upserts one friend keyed by mobile and returns the mobile, or null after a JSON error. The
     * caller must have a transaction open.
     */
    public static String parseFriend(JSONObject friend, Realm realm) {
        String mobile = null;

        try {
            mobile = friend.getString("mobile");

            Friends newFriend = new Friends();
            Friends o = realm.where(Friends.class).equalTo("mobile", mobile).findFirst();

            if (o != null) {
                newFriend = o;
            } else {
                newFriend.realmSet$mobile(mobile);
            }

            // The name and the nested status id are read after the lookup. For an existing record
            // the name is written at once, so if reading the status then throws, the new name
            // stays in the open transaction.
            newFriend.realmSet$name(friend.getString("name"));
            newFriend.realmSet$status(friend.getJSONObject("status").getInt("id"));

            realm.insertOrUpdate(newFriend);
        } catch (JSONException e) {
            e.printStackTrace();
            mobile = null;
        }

        return mobile;
    }

    /**
     * Upserts one order and returns its id, or null when a required JSON key is missing or wrongly
     * typed. It also stores the order's shares through parseOrderShare. The caller must have a
     * transaction open.
     */
    public static Integer parseOrder (JSONObject order, Realm realm) {
        Integer id = null;

        try {
            id = order.getInt("id");

            Orders newOrder = new Orders();
            Orders o = realm.where(Orders.class).equalTo("id", id).findFirst();
            if (o != null) {
                newOrder = o;
            } else {
                newOrder.realmSet$id(id);
                // brandNew is set only when the order is first stored; updating an existing order
                // leaves the flag as it was.
                newOrder.realmSet$brandNew(true);
            }

            if (order.has("public_id")) {
                newOrder.realmSet$publicId(order.getString("public_id"));
            }

            // From here on, a required key throws JSONException and the method returns null. For
            // an existing managed order, the fields set before the failure stay changed in the
            // open transaction, while a new order is never inserted.
            JSONObject venueInfo = order.getJSONObject("venue");
            newOrder.realmSet$idVenue(venueInfo.getInt("id"));
            newOrder.realmSet$venueName(venueInfo.getString("name"));
            newOrder.realmSet$venuePostCode(venueInfo.getString("postcode"));
            newOrder.realmSet$venueCity(venueInfo.getString("city"));
            newOrder.realmSet$venueAddress(venueInfo.getString("address"));
            newOrder.realmSet$venueState(venueInfo.getString("state"));
            newOrder.realmSet$venueMainImagePath(venueInfo.getString("image_path"));

            String latString = venueInfo.getString("lat");
            newOrder.realmSet$venueLat(Double.parseDouble(latString));

            String lngString = venueInfo.getString("lng");
            newOrder.realmSet$venueLng(Double.parseDouble(lngString));

            // If customer_had_role is present but isn't an object with an int id, -1 is stored; if
            // it is absent, the previous value is kept.
            if (order.has("customer_had_role")) {
                try {
                    JSONObject customerHadRole = order.getJSONObject("customer_had_role");
                    newOrder.realmSet$customerHadRole(customerHadRole.getInt("id"));
                } catch (JSONException e) {
                    newOrder.realmSet$customerHadRole(-1);
                }
            }

            JSONObject status = order.getJSONObject("status");
            newOrder.realmSet$status(status.getInt("id"));

            JSONObject type = order.getJSONObject("type");
            newOrder.realmSet$type(type.getInt("id"));

            newOrder.realmSet$shiftDate(order.getString("shift_date"));
            newOrder.realmSet$createdAt(order.getInt("created_at_timestamp"));

            newOrder.realmSet$freeEntrancesQuantity(order.getInt("free_entrances_quantity"));
            newOrder.realmSet$sharedEntrancesQuantity(order.getInt("shared_entrances_quantity"));
            newOrder.realmSet$returnedEntrancesQuantity(order.getInt("returned_entrances_quantity"));

            if (order.has("doorman")) {
                JSONObject doorman = order.getJSONObject("doorman");
                newOrder.realmSet$doormanName(doorman.getString("name"));
                // photo_path under doorman is optional, but name is required once a doorman object
                // is present.
                if (doorman.has("photo_path")) newOrder.realmSet$doormanPhotoPath(doorman.getString("photo_path"));
            }

            if (order.has("redeemed_with")) {
                JSONObject redeemedWith = order.getJSONObject("redeemed_with");
                newOrder.realmSet$redeemedWithName(redeemedWith.getString("name"));
                newOrder.realmSet$redeemedWithPhotoPath(redeemedWith.getString("photo_path"));
            }

            // redeemed_at_timestamp and shared_by are optional one by one; a wrongly typed value
            // is ignored rather than failing the order.
            try {
                if (order.has("redeemed_at_timestamp")) newOrder.realmSet$redeemedAt(order.getInt("redeemed_at_timestamp"));
            } catch (JSONException e) {
            }

            try {
                if (order.has("shared_orders")) {
                    JSONArray orderShares = order.getJSONArray("shared_orders");

                    for (int i = 0; i < orderShares.length(); i++) {
                        try {
                            // Shares are stored before the order itself is inserted, reading the
                            // parent id and venue id from newOrder, which hold them even while it
                            // is unmanaged. A share that fails is skipped, and the order carries
                            // on.
                            parseOrderShare(newOrder.realmGet$id(), newOrder.realmGet$idVenue(), orderShares.getJSONObject(i), realm);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
            }

            try {
                if (order.has("shared_by")) {
                    newOrder.realmSet$inviterFullName(order.getString("shared_by"));
                }
            } catch (JSONException e) {
            }

            // The quantity and price are required, so an order without them returns null even
            // after its shares have been written.
            newOrder.realmSet$entrancesQuantity(order.getInt("entrances_quantity"));
            newOrder.realmSet$entrancesPrice(order.getDouble("entrances_price"));

            // The purchase transaction is optional, and each of its sub-fields is copied only when
            // present, so absent ones keep their earlier values.
            if (order.has("purchase_transaction")) {
                JSONObject financeTransaction = order.getJSONObject("purchase_transaction");

                if (financeTransaction.has("payment_card")) {
                    JSONObject paymentCard = financeTransaction.getJSONObject("payment_card");

                    newOrder.realmSet$idPaymentCard(paymentCard.getInt("id"));
                }

                if (financeTransaction.has("created_at_timestamp")) {
                    newOrder.realmSet$purchaseTransactionCreatedAt(financeTransaction.getInt("created_at_timestamp"));
                }

                if (financeTransaction.has("total_amount")) {
                    newOrder.realmSet$totalAmount(financeTransaction.getDouble("total_amount"));
                }
            }

            // For a new order this copies the unmanaged object into the store; an existing one was
            // already updated through its setters.
            realm.insertOrUpdate(newOrder);
        } catch (JSONException e) {
            e.printStackTrace();
            id = null;
        }

        return id;
    }

    /**
     * Upserts one share of a root order and returns its id, or null after a JSON error, which is
     * also logged. The root order id and venue id come from the caller, not from the share JSON.
     * Shares that the server no longer lists are not deleted here.
     */
    public static Integer parseOrderShare(int idRootOrder, int idVenue, JSONObject order, Realm realm) {
        Integer id = null;

        try {
            id = order.getInt("id");

            OrderShares newOrder = new OrderShares();
            OrderShares o = realm.where(OrderShares.class).equalTo("id", id).findFirst();
            if (o != null) {
                newOrder = o;
            } else {
                newOrder.realmSet$id(id);
            }

            newOrder.realmSet$idRootOrder(idRootOrder);
            newOrder.realmSet$idVenue(idVenue);
            newOrder.realmSet$createdAt(order.getInt("created_at_timestamp"));

            JSONObject customer = order.getJSONObject("customer");
            newOrder.realmSet$firstName(customer.getString("first_name"));
            newOrder.realmSet$lastName(customer.getString("last_name"));
            newOrder.realmSet$phone(customer.getString("mobile"));

            newOrder.realmSet$quantity(order.getInt("entrances_quantity"));

            realm.insertOrUpdate(newOrder);
        } catch (JSONException e) {
            Log.e("NIGHTLIFE-Parser", "parseOrderShare error: " + e.getLocalizedMessage());
            e.printStackTrace();
            id = null;
        }

        return id;
    }

    /**
     * Upserts one venue from a full or partial JSON object and returns its id, or null after a
     * JSON error. Only id, name and a status object are required. Most other fields are copied
     * only when present, but tonight's hours, opened and role are reset when absent. The caller
     * must have a transaction open.
     */
    public static Integer parseVenue(JSONObject venue, Location location, Realm realm) {
        Integer id = null;

        try {
            id = venue.getInt("id");

            Venues newVenue = new Venues();
            Venues v = realm.where(Venues.class).equalTo("id", id).findFirst();

            if (v != null) {
                newVenue = v;
            } else {
                newVenue.realmSet$id(id);
            }

            newVenue.realmSet$name(venue.getString("name"));

            // The status object is required, but its id is optional and falls back to -1.
            JSONObject status = venue.getJSONObject("status");
            if (status.has("id")) {
                newVenue.realmSet$status(status.getInt("id"));
            } else {
                newVenue.realmSet$status(-1);
            }

            if (venue.has("country")) {
                newVenue.realmSet$country(venue.getString("country"));
            }
            if (venue.has("state")) {
                newVenue.realmSet$state(venue.getString("state"));
            }
            if (venue.has("region")) {
                JSONObject region = venue.getJSONObject("region");

                newVenue.realmSet$idRegion(region.getInt("id"));
            }
            if (venue.has("city")) {
                newVenue.realmSet$city(venue.getString("city"));
            }
            if (venue.has("address")) {
                newVenue.realmSet$address(venue.getString("address"));
            }

            if (venue.has("postcode")) {
                newVenue.realmSet$postCode(venue.getString("postcode"));
            }

            if (venue.has("lat")) {
                String latString = venue.getString("lat");
                newVenue.realmSet$lat(Float.parseFloat(latString));
            }

            if (venue.has("lng")) {
                String lngString = venue.getString("lng");
                newVenue.realmSet$lng(Float.parseFloat(lngString));
            }

            if (venue.has("phone")) {
                newVenue.realmSet$phone(venue.getString("phone"));
            }

            // check venue opened
            if (venue.has("tonight_hours")) {
                // Example: ["22:00", "04:00"] sets both times and marks the venue opened; an empty
                // array or one with three entries stores empty strings and opened false.
                JSONArray tonightHours = venue.getJSONArray("tonight_hours");

                if (tonightHours.length() == 2) {
                    newVenue.realmSet$tonightOpenTime(tonightHours.getString(0));
                    newVenue.realmSet$tonightCloseTime(tonightHours.getString(1));
                } else {
                    newVenue.realmSet$tonightOpenTime("");
                    newVenue.realmSet$tonightCloseTime("");
                }


                newVenue.realmSet$opened(tonightHours.length() == 2);
            } else {
                newVenue.realmSet$tonightOpenTime("");
                newVenue.realmSet$tonightCloseTime("");

                newVenue.realmSet$opened(false);
            }


            if (venue.has("default_entrance_price")) {
                newVenue.realmSet$defaultEntrancePrice(venue.getDouble("default_entrance_price"));
            }

            if (venue.has("summary")) {
                newVenue.realmSet$summary(venue.getString("summary"));
            }

            if (venue.has("url")) {
                newVenue.realmSet$url(venue.getString("url"));
            }

            if (venue.has("current_shift_price")) {
                newVenue.realmSet$currentShiftPrice(venue.getDouble("current_shift_price"));
            }

            if (venue.has("current_shift_quantity")) {
                newVenue.realmSet$currentShiftQuantity(venue.getInt("current_shift_quantity"));
            }

            if(venue.has("current_shift_date")){
                newVenue.realmSet$currentShiftDate(venue.getString("current_shift_date"));
            }

            // role takes precedence over my_role; with neither present the role becomes -1, so a
            // partial payload resets it.
            if (venue.has("role")) {
                JSONObject myRole = venue.getJSONObject("role");
                newVenue.realmSet$role(myRole.getInt("id"));
            } else if (venue.has("my_role")) {
                JSONObject myRole = venue.getJSONObject("my_role");
                newVenue.realmSet$role(myRole.getInt("id"));
            } else {
                newVenue.realmSet$role(-1);
            }

            // privileged_options takes precedence over my_privileged_options, and all three of its
            // fields are required inside whichever object is chosen. With neither present, the
            // earlier values are kept.
            if (venue.has("privileged_options")) {
                JSONObject privilegedOptions = venue.getJSONObject("privileged_options");

                newVenue.realmSet$residentSpecialPrice(privilegedOptions.getDouble("price"));
                newVenue.realmSet$residentGuestsForFree(privilegedOptions.getInt("max_guests_for_free"));
                newVenue.realmSet$canAlwaysBuy(privilegedOptions.getBoolean("can_buy_always"));
            } else if (venue.has("my_privileged_options")) {
                JSONObject myPrivilegedOptions = venue.getJSONObject("my_privileged_options");

                newVenue.realmSet$residentSpecialPrice(myPrivilegedOptions.getDouble("price"));
                newVenue.realmSet$residentGuestsForFree(myPrivilegedOptions.getInt("max_guests_for_free"));
                newVenue.realmSet$canAlwaysBuy(myPrivilegedOptions.getBoolean("can_buy_always"));
            }

            // The distance is measured to the venue's stored coordinates after the updates above.
            // A venue whose JSON lacks lat or lng is therefore measured from its earlier values,
            // or from the field defaults if it is new. Without a location, the distance stays as
            // it was.
            if (location != null) {
                newVenue.realmSet$distance(Helper.calculateDistanceInMiles(location.getLatitude(), location.getLongitude(), newVenue.realmGet$lat(), newVenue.realmGet$lng()));
            }


            // The venue is inserted before its images are processed, so a failing image can't keep
            // the venue out of the store.
            realm.insertOrUpdate(newVenue);


            // Images are matched by path and repointed to this venue. Stale images of this venue
            // are deleted only when at least one image parsed, so an empty array deletes nothing.
            // Example: cached paths a and b with response paths b and c delete a.
            if (venue.has("images")) {
                JSONArray images = venue.getJSONArray("images");
                List<String> paths = new ArrayList<String>();
                for (int i = 0; i < images.length(); i++) {
                    try {
                        JSONObject image = images.getJSONObject(i);

                        String imagePath = image.getString("path");
                        Boolean isMain = image.getBoolean("is_main");
                        Integer ordering = image.getInt("ordering");

                        paths.add(imagePath);

                        VenueImages newVenueImage = new VenueImages();
                        // The lookup is by path alone, so a path already stored for another venue
                        // is moved to this one.
                        VenueImages vi = realm.where(VenueImages.class).equalTo("path", imagePath).findFirst();
                        if (vi != null) {
                            newVenueImage = vi;
                        } else {
                            newVenueImage.realmSet$path(imagePath);
                        }
                        newVenueImage.realmSet$isMain(isMain);
                        newVenueImage.realmSet$ordering(ordering);
                        newVenueImage.realmSet$idVenue(id);

                        realm.insertOrUpdate(newVenueImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (paths != null && paths.size() > 0) {
                    String[] pathsArray = new String[paths.size()];
                    pathsArray = paths.toArray(pathsArray);

                    RealmQuery<VenueImages> otherVenueImages = realm.where(VenueImages.class).equalTo("idVenue", id).not().in("path", pathsArray);
                    otherVenueImages.findAll().deleteAllFromRealm();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            id = null;
        }

        return id;
    }
}
