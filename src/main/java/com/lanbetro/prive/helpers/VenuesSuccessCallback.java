/*
 * Second step of a region-venue sync. It holds the venue array from an earlier response, and when
 * the requests object arrives it replaces that region's cached venues and updates their requested
 * flags. The work runs on AsyncTask's serial executor in one transaction. Deletions and flag
 * clearing are limited to idRegion, while requested flags are set on matching venues in any
 * region. finish runs on the background thread after commit and close.
 */
package com.lanbetro.prive.helpers;

import android.location.Location;
import android.os.AsyncTask;

import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VenuesSuccessCallback implements APIRequest.SuccessJSONObjectResponse {
    final Parser.ParserCompletionHandler finish;
    /**
     * A venue is reached by the region-scoped queries only when its stored idRegion equals this
     * value.
     */
    final Integer idRegion;
    final JSONArray venues;

    VenuesSuccessCallback(Parser.ParserCompletionHandler finish, Integer idRegion, JSONArray venues) {
        this.finish = finish;
        this.idRegion = idRegion;
        this.venues = venues;
    }

    public void callback(final JSONObject data) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                Integer id;
                Realm realm = RealmStore.get();
                realm.beginTransaction();
                Location location = Profile.getLastLocation();
                // A null or empty venue array deletes every cached venue of the region. Example:
                // when region 4 returns ids [10, 11], cached region-4 venue 12 is deleted but
                // venues of other regions stay.
                if (VenuesSuccessCallback.this.venues == null || VenuesSuccessCallback.this.venues.length() <= 0) {
                    realm.where(Venues.class).equalTo("idRegion", VenuesSuccessCallback.this.idRegion).findAll().deleteAllFromRealm();
                } else {
                    List<Integer> ids = new ArrayList();
                    for (int i = 0; i < VenuesSuccessCallback.this.venues.length(); i++) {
                        try {
                            JSONObject venue = VenuesSuccessCallback.this.venues.getJSONObject(i);
                            id = Parser.parseVenue(venue, location, realm);
                            if (id != null) {
                                ids.add(id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // If every venue fails to parse, ids is empty and nothing is deleted, unlike
                    // an empty array, which clears the region.
                    if (ids != null && ids.size() > 0) {
                        Integer[] idsArray = new Integer[ids.size()];
                        RealmQuery<Venues> otherVenuesQuery = realm.where(Venues.class).equalTo("idRegion", VenuesSuccessCallback.this.idRegion).not().in("id", ids.toArray(idsArray));
                        if (otherVenuesQuery.count() > 0) {
                            otherVenuesQuery.findAll().deleteAllFromRealm();
                        }
                    }
                }
                int i;
                try {
                    // An absent or wrongly typed "venues" key throws here, skipping the flags,
                    // while the venue changes above still commit.
                    JSONArray venuesArray = data.getJSONArray("venues");
                    List<Integer> requestedVenues = new ArrayList();
                    for (i = 0; i < venuesArray.length(); i++) {
                        requestedVenues.add(Integer.valueOf(venuesArray.getInt(i)));
                    }
                    // An empty requested list changes no flags.
                    if (requestedVenues != null && requestedVenues.size() > 0) {
                        for (Venues venue2 : realm.where(Venues.class).in("id", Helper.convertIntegers(requestedVenues)).findAll()) {
                            venue2.realmSet$requested(true);
                        }
                        Integer[] idsArray2 = new Integer[requestedVenues.size()];
                        // Only this region's venues that aren't listed lose the flag; requested
                        // venues in other regions keep theirs.
                        RealmQuery<Venues> otherVenuesQuery2 = realm.where(Venues.class).equalTo("idRegion", VenuesSuccessCallback.this.idRegion).not().in("id", requestedVenues.toArray(idsArray2));
                        if (otherVenuesQuery2.count() > 0) {
                            for (Venues venue3 : otherVenuesQuery2.findAll()) {
                                venue3.realmSet$requested(false);
                            }
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                realm.commitTransaction();
                realm.close();
                VenuesSuccessCallback.this.finish.callback();
            }
        });
    }
}
