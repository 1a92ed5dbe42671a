// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): base class of the models.
package io.realm;

/**
 * Objects a query returns are the stored rows themselves; store is set while this object is a row
 * of a store and cleared when it is deleted.
 */
public abstract class RealmObject {
    transient Realm.Store store;

    public final void deleteFromRealm() {
        Realm.Store s = store;
        if (s == null) {
            throw new IllegalStateException("This object is not stored in a Realm");
        }
        s.remove(this);
    }
}
