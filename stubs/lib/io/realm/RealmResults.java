// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): live query results.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs its query again whenever it is read on another thread than its own, or in a write
 * transaction, so it shows the store's current rows. On its own Looper thread it keeps the rows it
 * read until a commit reaches that thread (see Realm.Store.visibleVersion). Results of
 * an Async query read empty until their load, posted to the calling thread's Looper, has run. Change
 * listeners are told after each commit to the store (and once when an Async query loads), on the
 * Looper of the thread that added them, while the Realm they came from is open.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery.Condition condition;
    private final String[] sortFieldNames;
    private final Field[] sortFields;
    private final Sort[] sortOrders;
    private volatile boolean loaded;
    private final Looper looper = Looper.myLooper();
    private List<E> shown;
    private long shownVersion;
    private final Map<RealmChangeListener<RealmResults<E>>, Handler> listeners = new LinkedHashMap<>();

    RealmResults(Realm realm, Class<E> clazz, RealmQuery.Condition condition, String[] sortFieldNames, Sort[] sortOrders, boolean loaded) {
        this.realm = realm;
        this.clazz = clazz;
        this.condition = condition;
        this.sortFieldNames = sortFieldNames;
        this.sortOrders = sortOrders;
        this.loaded = loaded;
        this.sortFields = new Field[sortFieldNames.length];
        for (int i = 0; i < sortFieldNames.length; i++) {
            sortFields[i] = RealmQuery.field(clazz, sortFieldNames[i]);
        }
    }

    static <E extends RealmObject> RealmResults<E> loadLater(final RealmResults<E> results) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Async queries need a thread with a Looper");
        }
        new Handler(looper).post(() -> {
            results.loaded = true;
            results.notifyListeners();
        });
        return results;
    }

    private List<E> rows() {
        if (!loaded) {
            return new ArrayList<>();
        }
        if (looper == null || looper != Looper.myLooper() || realm.isInTransaction()) {
            return query();
        }
        long version = realm.store.visibleVersion(looper);
        if (shown == null || version != shownVersion) {
            shown = query();
            shownVersion = version;
        }
        return shown;
    }

    private List<E> query() {
        List<E> rows = realm.store.rows(clazz, condition, realm.isInTransaction());
        if (sortFields.length > 0) {
            Collections.sort(rows, this::compare);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private int compare(E a, E b) {
        for (int i = 0; i < sortFields.length; i++) {
            Comparable<Object> x = (Comparable<Object>) Realm.Store.read(sortFields[i], a);
            Object y = Realm.Store.read(sortFields[i], b);
            int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
            if (sortOrders[i] == Sort.DESCENDING) {
                order = -order;
            }
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Walks the rows as they were when the iterator was made, so rows may be deleted meanwhile. */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(rows()).iterator();
    }

    public E first() {
        List<E> rows = rows();
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, clazz, condition, new String[] {fieldName}, new Sort[] {sortOrder}, true);
    }

    public boolean deleteAllFromRealm() {
        List<E> rows = rows();
        for (E row : rows) {
            realm.store.remove(row);
        }
        return !rows.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Change listeners can only be added on a thread with a Looper");
        }
        synchronized (listeners) {
            listeners.put(listener, new Handler(looper));
        }
        realm.store.observe(this);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        boolean none;
        synchronized (listeners) {
            listeners.remove(listener);
            none = listeners.isEmpty();
        }
        if (none) {
            realm.store.unobserve(this);
        }
    }

    public void removeChangeListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
        realm.store.unobserve(this);
    }

    void notifyListeners() {
        List<Map.Entry<RealmChangeListener<RealmResults<E>>, Handler>> toNotify;
        synchronized (listeners) {
            toNotify = new ArrayList<>(listeners.entrySet());
        }
        for (Map.Entry<RealmChangeListener<RealmResults<E>>, Handler> entry : toNotify) {
            final RealmChangeListener<RealmResults<E>> listener = entry.getKey();
            entry.getValue().post(() -> {
                boolean stillListening;
                synchronized (listeners) {
                    stillListening = listeners.containsKey(listener);
                }
                if (stillListening && !realm.closed) {
                    listener.onChange(this);
                }
            });
        }
    }
}
