// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): instances, transactions and the store behind them.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One in-memory store per configuration name, shared by every instance and thread that opens it.
 * Queries hand out the stored objects themselves. A write transaction holds the store's write lock,
 * so writers on other threads wait; committing tells the change listeners of live results.
 */
public class Realm {
    private static final Map<String, Store> stores = new HashMap<>();

    final Store store;
    volatile boolean closed;
    /** The store as it was at beginTransaction; null while this instance has no transaction open. */
    private Store.Snapshot transactionStart;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        // The in-memory store keeps no files, so it needs nothing from the context.
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        Store store;
        synchronized (stores) {
            store = stores.get(configuration.name);
            if (store == null) {
                store = new Store(configuration.schemaVersion);
                stores.put(configuration.name, store);
            }
        }
        synchronized (store) {
            if (store.schemaVersion < configuration.schemaVersion) {
                if (configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(), store.schemaVersion, configuration.schemaVersion);
                }
                store.schemaVersion = configuration.schemaVersion;
            }
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        if (transactionStart != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        transactionStart = store.snapshot();
    }

    boolean isInTransaction() {
        return transactionStart != null;
    }

    public void commitTransaction() {
        if (transactionStart == null) {
            throw new IllegalStateException("No write transaction to commit");
        }
        transactionStart = null;
        store.writeLock.unlock();
        store.notifyCommitted();
    }

    /** Puts back the rows and field values the store had when the transaction began. */
    public void cancelTransaction() {
        if (transactionStart == null) {
            throw new IllegalStateException("No write transaction to cancel");
        }
        store.restore(transactionStart);
        transactionStart = null;
        store.writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (transactionStart != null) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /**
     * Stores a copy of object, or, when a stored row has the same @PrimaryKey value, copies the
     * object's fields into that row. A stored object passed back is left as it is.
     */
    public void insertOrUpdate(RealmObject object) {
        store.upsert(object);
    }

    /** Change listeners of results taken from this instance are told nothing more. */
    public void close() {
        closed = true;
        store.forget(this);
    }

    public boolean isClosed() {
        return closed;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The rows of one configuration name, by model class, in insertion order. */
    static final class Store {
        final ReentrantLock writeLock = new ReentrantLock();
        long schemaVersion;
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        private final Set<RealmResults<?>> observed = Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());
        /**
         * Commits so far, and the commit that results read on each Looper thread show: a commit on
         * another thread reaches a Looper thread's results when that thread's Looper comes to it,
         * just before their change listeners, so a list never changes under its adapter unannounced.
         */
        private long version;
        private final Map<Looper, Long> visible = new WeakHashMap<>();
        /** The tables as a Looper thread's queries see them, outside write transactions. */
        private final Map<Looper, Map<Class<?>, List<RealmObject>>> frozen = new WeakHashMap<>();

        synchronized long visibleVersion(Looper looper) {
            Long shown = visible.get(looper);
            if (shown == null) {
                visible.put(looper, version);
                return version;
            }
            return shown;
        }

        Store(long schemaVersion) {
            this.schemaVersion = schemaVersion;
        }

        private List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz, table);
            }
            return table;
        }

        synchronized <E extends RealmObject> List<E> rows(Class<E> clazz, RealmQuery.Condition condition, boolean inTransaction) {
            List<RealmObject> table = table(clazz);
            Looper looper = Looper.myLooper();
            if (looper != null && !inTransaction) {
                Map<Class<?>, List<RealmObject>> tables = frozen.get(looper);
                if (tables == null) {
                    tables = new HashMap<>();
                    frozen.put(looper, tables);
                }
                if (!tables.containsKey(clazz)) {
                    tables.put(clazz, new ArrayList<>(table));
                }
                table = tables.get(clazz);
            }
            List<E> found = new ArrayList<>();
            for (RealmObject row : table) {
                if (condition.test(row)) {
                    found.add(clazz.cast(row));
                }
            }
            return found;
        }

        synchronized void upsert(RealmObject object) {
            if (object.store == this) {
                return;
            }
            List<RealmObject> table = table(object.getClass());
            RealmObject row = null;
            Field key = primaryKey(object.getClass());
            if (key != null) {
                Object value = read(key, object);
                for (RealmObject stored : table) {
                    if (Objects.equals(read(key, stored), value)) {
                        row = stored;
                        break;
                    }
                }
            }
            if (row == null) {
                row = newRow(object.getClass());
                row.store = this;
                table.add(row);
            }
            copyFields(object, row);
        }

        synchronized void remove(RealmObject row) {
            if (row.store == this) {
                table(row.getClass()).remove(row);
                row.store = null;
            }
        }

        static final class Snapshot {
            final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
            final Map<RealmObject, RealmObject> values = new IdentityHashMap<>();
        }

        synchronized Snapshot snapshot() {
            Snapshot snapshot = new Snapshot();
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                snapshot.tables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmObject row : table.getValue()) {
                    RealmObject copy = newRow(row.getClass());
                    copyFields(row, copy);
                    snapshot.values.put(row, copy);
                }
            }
            return snapshot;
        }

        synchronized void restore(Snapshot snapshot) {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject row : table) {
                    row.store = null;
                }
            }
            tables.clear();
            tables.putAll(snapshot.tables);
            for (Map.Entry<RealmObject, RealmObject> row : snapshot.values.entrySet()) {
                copyFields(row.getValue(), row.getKey());
                row.getKey().store = this;
            }
        }

        synchronized void observe(RealmResults<?> results) {
            observed.add(results);
        }

        synchronized void unobserve(RealmResults<?> results) {
            observed.remove(results);
        }

        synchronized void forget(Realm realm) {
            for (Iterator<RealmResults<?>> it = observed.iterator(); it.hasNext(); ) {
                if (it.next().realm == realm) {
                    it.remove();
                }
            }
        }

        void notifyCommitted() {
            List<RealmResults<?>> toNotify;
            List<Looper> loopers;
            final long committed;
            synchronized (this) {
                toNotify = new ArrayList<>(observed);
                committed = ++version;
                loopers = new ArrayList<>(visible.keySet());
                loopers.addAll(frozen.keySet());
                Looper mine = Looper.myLooper();
                if (mine != null) {
                    // The committing thread sees its own writes at once.
                    if (visible.containsKey(mine)) {
                        visible.put(mine, committed);
                    }
                    frozen.remove(mine);
                }
            }
            for (final Looper looper : loopers) {
                new Handler(looper).post(() -> {
                    synchronized (Store.this) {
                        Long shown = visible.get(looper);
                        if (shown != null && shown < committed) {
                            visible.put(looper, committed);
                            frozen.remove(looper);
                        } else if (shown == null) {
                            frozen.remove(looper);
                        }
                    }
                });
            }
            for (RealmResults<?> results : toNotify) {
                results.notifyListeners();
            }
        }

        static Object read(Field field, Object row) {
            try {
                return field.get(row);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Field primaryKey(Class<?> clazz) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
            return null;
        }

        private static RealmObject newRow(Class<? extends RealmObject> clazz) {
            try {
                return clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void copyFields(RealmObject from, RealmObject to) {
            for (Field field : from.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(to, field.get(from));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
