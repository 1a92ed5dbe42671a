/*
 * Upserts each friend in the JSON array into Realm inside one transaction, deletes cached friends
 * whose mobile was not returned, and calls finish after the commit.
 */
package com.lanbetro.prive.helpers;

import com.lanbetro.prive.realms.Friends;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class FriendsSyncRunnable implements Runnable {
    final Parser.ParserCompletionHandler finish;
    final JSONArray data;

    FriendsSyncRunnable(Parser.ParserCompletionHandler finish, JSONArray data) {
        this.finish = finish;
        this.data = data;
    }

    public void run() {
        Realm realm = RealmStore.get();
        realm.beginTransaction();
        List<String> ids = new ArrayList();
        // data must be non-null; an entry that isn't an object, or that parseFriend rejects, is
        // skipped.
        for (int i = 0; i < this.data.length(); i++) {
            try {
                String id = Parser.parseFriend(this.data.getJSONObject(i), realm);
                if (id != null) {
                    ids.add(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When no friend parsed, as with an empty array, nothing is deleted.
        if (ids.size() > 0) {
            String[] idsArray = new String[ids.size()];
            RealmQuery<Friends> otherFriendsQuery = realm.where(Friends.class).not().in("mobile", ids.toArray(idsArray));
            if (otherFriendsQuery.count() > 0) {
                otherFriendsQuery.findAll().deleteAllFromRealm();
            }
        }
        realm.commitTransaction();
        realm.close();
        // finish runs on this background thread and is not posted to the main looper.
        this.finish.callback();
    }
}
