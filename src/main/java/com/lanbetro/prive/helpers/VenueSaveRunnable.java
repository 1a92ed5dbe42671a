/*
 * Upserts one venue JSON into Realm in its own transaction, then calls finish on this thread.
 */
package com.lanbetro.prive.helpers;

import android.location.Location;

import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;

import org.json.JSONObject;

class VenueSaveRunnable implements Runnable {
    final Parser.ParserCompletionHandler finish;
    final JSONObject data;

    VenueSaveRunnable(Parser.ParserCompletionHandler finish, JSONObject data) {
        this.finish = finish;
        this.data = data;
    }

    public void run() {
        Realm realm = RealmStore.get();
        realm.beginTransaction();
        Location lastLocation = Profile.getLastLocation();
        // With no last known location the venue isn't saved at all, yet the empty transaction
        // commits and finish still runs.
        if (lastLocation != null) {
            Parser.parseVenue(this.data, lastLocation, realm);
        }
        realm.commitTransaction();
        realm.close();
        this.finish.callback();
    }
}
