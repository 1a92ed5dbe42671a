/*
 * Applies one combined response to local state in a single Realm transaction on the calling
 * thread. Legal-document timestamps go to shared preferences, regions are replaced, the profile is
 * updated on the main thread, venues are upserted, requested flags are set, tonight's orders are
 * upserted, and payment cards are replaced. The sections run in that fixed order, each reading a
 * required key with getJSONArray or getJSONObject. An absent or wrongly typed key throws and skips
 * every later section, while the changes made so far are still committed. finish runs on this
 * thread after commit and close.
 */
package com.lanbetro.prive.helpers;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.realms.PaymentCards;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LegalDocsSyncRunnable implements Runnable {
    final Parser.ParserCompletionHandler finish;
    final JSONObject data;

    LegalDocsSyncRunnable(Parser.ParserCompletionHandler finish, JSONObject data) {
        this.finish = finish;
        this.data = data;
    }

    public void run() {
        Realm realm = RealmStore.get();
        realm.beginTransaction();
        try {
            // These locals are shared across sections, so later loops reuse them for other
            // objects: region holds each venue, statusObject each order, and legalDoc each payment
            // card.
            Integer date;
            String name;
            JSONObject legalDoc;
            String imagePath;
            String latString;
            float lat;
            float lng;
            Integer id;
            JSONObject statusObject;
            Integer status;
            String regionName;
            int i;
            JSONObject region;
            // An absent "legal_docs" key throws here, so no section runs and the empty transaction
            // still commits.
            JSONArray legalDocs = this.data.getJSONArray("legal_docs");
            if (legalDocs != null) {
                Log.e("legalDocs", "data: " + legalDocs);
                // Each document's name becomes a preference key holding its updated_at_timestamp
                // as an int. Example: name "terms" with timestamp 1500 stores terms = 1500.
                SharedPreferences.Editor editor = AppDelegate.getSharedPreferences().edit();
                for (int j = 0; j < legalDocs.length(); j++) {
                    legalDoc = legalDocs.getJSONObject(j);
                    // A document without a name or timestamp throws out of the whole body, so the
                    // puts made so far are never committed and all later sections are skipped.
                    name = legalDoc.getString("name");
                    date = Integer.valueOf(legalDoc.getInt("updated_at_timestamp"));
                    if (!(name == null || date == null)) {
                        editor.putInt(name, date.intValue());
                    }
                }
                // commit() writes the preferences synchronously, which is acceptable here because
                // this runs off the main thread.
                editor.commit();
            } else {
                Log.e("legalDocs", "data: empty");
            }
            // An empty "regions" array keeps every cached region, because ids stays empty, whereas
            // Parser.regions clears them all.
            JSONArray regions = this.data.getJSONArray("regions");
            if (regions != null) {
                List<Integer> ids = new ArrayList();
                for (int i2 = 0; i2 < regions.length(); i2++) {
                    region = regions.getJSONObject(i2);
                    try {
                        id = Integer.valueOf(region.getInt("id"));
                        statusObject = region.getJSONObject("status");
                        regionName = region.getString("name");
                        latString = region.getString("lat");
                        String lngString = region.getString("lng");
                        imagePath = region.getString("image_path");
                        // A region is kept only when all five fields and its status id can be read
                        // and both coordinates parse. A failure is logged, and the region is left
                        // out of ids, so any cached copy is deleted below.
                        if (!(id == null || statusObject == null || regionName == null || latString == null || lngString == null || imagePath == null)) {
                            status = Integer.valueOf(statusObject.getInt("id"));
                            if (status != null) {
                                lat = Float.parseFloat(latString);
                                lng = Float.parseFloat(lngString);
                                Regions newRegion = new Regions();
                                // When the region exists, the managed object's setters write
                                // directly into the store; otherwise an unmanaged object carrying
                                // the id is copied in.
                                Regions r = realm.where(Regions.class).equalTo("id", id).findFirst();
                                if (r != null) {
                                    newRegion = r;
                                } else {
                                    newRegion.realmSet$id(id);
                                }
                                newRegion.realmSet$name(regionName);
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
                if (ids != null && ids.size() > 0) {
                    Integer[] idsArray = new Integer[ids.size()];
                    // Example: ids [1, 2] delete cached region 3.
                    RealmQuery<Regions> otherRegionsQuery = realm.where(Regions.class).not().in("id", ids.toArray(idsArray));
                    if (otherRegionsQuery.count() > 0) {
                        otherRegionsQuery.findAll().deleteAllFromRealm();
                    }
                }
            } else {
                realm.where(Regions.class).findAll().deleteAllFromRealm();
            }
            // An absent "data" object throws here, after the preferences and regions are done.
            JSONObject profile = this.data.getJSONObject("data");
            Log.e("legalDocs", "profile: " + profile);
            if (profile != null) {
                // Profile.update runs later on the main thread and may run after this transaction
                // has committed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Profile.update(profile);
                    }
                });
            }
            // Venues are only upserted here, so no stale venue is deleted and an empty array
            // changes nothing.
            JSONArray venues = this.data.getJSONArray("venues");
            if (venues != null) {
                for (int i3 = 0; i3 < venues.length(); i3++) {
                    region = venues.getJSONObject(i3);
                    // A venue that fails inside parseVenue is skipped, but a non-object element
                    // aborts every remaining section.
                    Parser.parseVenue(region, Profile.getLastLocation(), realm);
                }
            } else {
                realm.where(Venues.class).findAll().deleteAllFromRealm();
            }
            // Requested flags follow Parser.myRequests: listed ids become true, all others false,
            // and an empty list clears every flag of that kind.
            JSONObject requests = this.data.getJSONObject("requests");
            if (requests != null) {
                // An absent "regions" array inside requests throws, skipping the venue flags,
                // orders and cards.
                JSONArray regionsArray = requests.getJSONArray("regions");
                if (regionsArray == null || regionsArray.length() <= 0) {
                    for (Regions storedRegion : realm.where(Regions.class).findAll()) {
                        storedRegion.realmSet$requested(false);
                    }
                } else {
                    List<Integer> requestedRegions = new ArrayList();
                    // i is shared with the venue-id loop below and reset by each for statement.
                    for (i = 0; i < regionsArray.length(); i++) {
                        requestedRegions.add(Integer.valueOf(regionsArray.getInt(i)));
                    }
                    if (requestedRegions.size() > 0) {
                        for (Regions requestedRegion : realm.where(Regions.class).in("id", Helper.convertIntegers(requestedRegions)).findAll()) {
                            requestedRegion.realmSet$requested(true);
                        }
                        if (requestedRegions != null && requestedRegions.size() > 0) {
                            Integer[] idsArray = new Integer[requestedRegions.size()];
                            RealmQuery<Regions> otherRegions = realm.where(Regions.class).not().in("id", requestedRegions.toArray(idsArray));
                            if (otherRegions.count() > 0) {
                                for (Regions otherRegion : otherRegions.findAll()) {
                                    otherRegion.realmSet$requested(false);
                                }
                            }
                        }
                    }
                }
                JSONArray venuesArray = requests.getJSONArray("venues");
                if (venuesArray == null || venuesArray.length() <= 0) {
                    for (Venues venue : realm.where(Venues.class).findAll()) {
                        venue.realmSet$requested(false);
                    }
                } else {
                    List<Integer> requestedVenues = new ArrayList();
                    for (i = 0; i < venuesArray.length(); i++) {
                        requestedVenues.add(Integer.valueOf(venuesArray.getInt(i)));
                    }
                    for (Venues requestedVenue : realm.where(Venues.class).in("id", Helper.convertIntegers(requestedVenues)).findAll()) {
                        requestedVenue.realmSet$requested(true);
                    }
                    if (requestedVenues != null && requestedVenues.size() > 0) {
                        Integer[] array = new Integer[requestedVenues.size()];
                        RealmQuery<Venues> otherVenuesQuery = realm.where(Venues.class).not().in("id", requestedVenues.toArray(array));
                        if (otherVenuesQuery.count() > 0) {
                            for (Venues otherVenue : otherVenuesQuery.findAll()) {
                                otherVenue.realmSet$requested(false);
                            }
                        }
                    }
                }
            }
            // Tonight's orders are only upserted, never deleted, and a failure inside parseOrder
            // skips just that order.
            JSONArray tonightOrders = this.data.getJSONArray("tonight_orders");
            if (tonightOrders != null) {
                for (int i4 = 0; i4 < tonightOrders.length(); i4++) {
                    statusObject = tonightOrders.getJSONObject(i4);
                    Parser.parseOrder(statusObject, realm);
                }
            }
            // An empty or absent-length payment card array clears every cached card, unlike
            // Parser.paymentCards, which keeps them; if every card fails to parse, nothing is
            // deleted.
            JSONArray paymentCards = this.data.getJSONArray("payment_cards");
            if (paymentCards != null && paymentCards.length() > 0) {
                List<Integer> cardIds = new ArrayList();
                for (int i5 = 0; i5 < paymentCards.length(); i5++) {
                    legalDoc = paymentCards.getJSONObject(i5);
                    id = Parser.parsePaymentCard(legalDoc, realm);
                    if (id != null) {
                        cardIds.add(id);
                    }
                }
                if (cardIds != null && cardIds.size() > 0) {
                    Integer[] cardIdsArray = new Integer[cardIds.size()];
                    // Example: cached cards 1, 2 and 3 with kept ids [2, 3] delete card 1.
                    RealmQuery<PaymentCards> otherPaymentCardsQuery = realm.where(PaymentCards.class).not().in("id", cardIds.toArray(cardIdsArray));
                    if (otherPaymentCardsQuery.count() > 0) {
                        otherPaymentCardsQuery.findAll().deleteAllFromRealm();
                    }
                }
            } else {
                realm.where(PaymentCards.class).findAll().deleteAllFromRealm();
            }
        } catch (JSONException e) {
            // One catch covers every section, so the first JSON error ends the sync without
            // rolling back; the commit follows.
            e.printStackTrace();
        }
        realm.commitTransaction();
        realm.close();
        this.finish.callback();
    }
}
