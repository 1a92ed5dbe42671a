/*
 * Upserts each payment card from the JSON array in one Realm transaction, deletes cached cards
 * whose id was not returned, then commits, closes, and calls finish on this same thread.
 */
package com.lanbetro.prive.helpers;

import com.lanbetro.prive.realms.PaymentCards;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class PaymentCardsSyncRunnable implements Runnable {
    final Parser.ParserCompletionHandler finish;
    final JSONArray data;

    PaymentCardsSyncRunnable(Parser.ParserCompletionHandler finish, JSONArray data) {
        this.finish = finish;
        this.data = data;
    }

    public void run() {
        Realm realm = RealmStore.get();
        realm.beginTransaction();
        List<Integer> ids = new ArrayList();
        // data must be non-null; an entry that isn't an object, or a card that parsePaymentCard
        // rejects, is skipped.
        for (int i = 0; i < this.data.length(); i++) {
            try {
                Integer id = Parser.parsePaymentCard(this.data.getJSONObject(i), realm);
                if (id != null) {
                    ids.add(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty array, or one where every card fails, keeps all cached cards. Example: cached
        // cards 1, 2 and 3 with response [2, 3] delete card 1.
        if (ids.size() > 0) {
            Integer[] idsArray = new Integer[ids.size()];
            RealmQuery<PaymentCards> otherPaymentCardsQuery = realm.where(PaymentCards.class).not().in("id", ids.toArray(idsArray));
            if (otherPaymentCardsQuery.count() > 0) {
                otherPaymentCardsQuery.findAll().deleteAllFromRealm();
            }
        }
        realm.commitTransaction();
        realm.close();
        this.finish.callback();
    }
}
