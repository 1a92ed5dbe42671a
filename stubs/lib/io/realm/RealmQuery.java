// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): conditions over a model's public fields.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Conditions are joined by AND unless or() stands between them; not() negates the next condition
 * or group. Numbers compare by value whatever their boxed type.
 */
public class RealmQuery<E extends RealmObject> {

    interface Condition {
        boolean test(Object row);
    }

    private interface Test {
        boolean test(Object value);
    }

    private static final Object NOT = new Object();
    private static final Object OR = new Object();
    private static final Object BEGIN_GROUP = new Object();
    private static final Object END_GROUP = new Object();

    private final Realm realm;
    private final Class<E> clazz;
    /** Conditions and the markers above, in call order; compiled when the query runs. */
    private final List<Object> tokens = new ArrayList<>();
    private int cursor;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * In this stub a value whose type does not fit the field simply fails to match, whereas Realm
     * throws IllegalArgumentException for the type mismatch.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> sameValue(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return add(fieldName, v -> {
            for (Integer value : values) {
                if (sameValue(v, value)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return add(fieldName, v -> Arrays.asList(values).contains(v));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(fieldName, v -> v != null && ((Number) v).doubleValue() > value);
    }

    public RealmQuery<E> not() {
        tokens.add(NOT);
        return this;
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(BEGIN_GROUP);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(END_GROUP);
        return this;
    }

    /**
     * This stub never checks that the realm is still open or used on its own thread, unlike Realm,
     * whose queries throw IllegalStateException on a closed instance or from another thread.
     */
    public long count() {
        return realm.store.rows(clazz, compile(), realm.isInTransaction()).size();
    }

    public E findFirst() {
        List<E> rows = realm.store.rows(clazz, compile(), realm.isInTransaction());
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, compile(), new String[0], new Sort[0], true);
    }

    public RealmResults<E> findAllAsync() {
        return RealmResults.loadLater(new RealmResults<>(realm, clazz, compile(), new String[0], new Sort[0], false));
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, clazz, compile(), new String[] {fieldName}, new Sort[] {sortOrder}, true);
    }

    public RealmResults<E> findAllSorted(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return new RealmResults<>(realm, clazz, compile(),
                new String[] {fieldName1, fieldName2}, new Sort[] {sortOrder1, sortOrder2}, true);
    }

    public RealmResults<E> findAllSortedAsync(String fieldName, Sort sortOrder) {
        return RealmResults.loadLater(new RealmResults<>(realm, clazz, compile(), new String[] {fieldName}, new Sort[] {sortOrder}, false));
    }

    public RealmResults<E> findAllSortedAsync(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return RealmResults.loadLater(new RealmResults<>(realm, clazz, compile(),
                new String[] {fieldName1, fieldName2}, new Sort[] {sortOrder1, sortOrder2}, false));
    }

    /**
     * The field is looked up with getField, so in this stub only public fields (own or inherited)
     * can be queried; Realm itself finds any stored field of the model, whatever its Java
     * visibility.
     */
    static Field field(Class<?> clazz, String fieldName) {
        try {
            return clazz.getField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getSimpleName());
        }
    }

    private RealmQuery<E> add(String fieldName, Test test) {
        final Field field = field(clazz, fieldName);
        tokens.add((Condition) row -> test.test(Realm.Store.read(field, row)));
        return this;
    }

    private static boolean sameValue(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) value).doubleValue();
        }
        return Objects.equals(stored, value);
    }

    private Condition compile() {
        cursor = 0;
        Condition condition = group();
        if (cursor < tokens.size()) {
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        }
        return condition;
    }

    /** Alternatives separated by or(), each a list of conditions that must all hold. */
    private Condition group() {
        final List<List<Condition>> alternatives = new ArrayList<>();
        alternatives.add(new ArrayList<Condition>());
        while (cursor < tokens.size() && tokens.get(cursor) != END_GROUP) {
            if (tokens.get(cursor) == OR) {
                cursor++;
                alternatives.add(new ArrayList<Condition>());
            } else {
                alternatives.get(alternatives.size() - 1).add(factor());
            }
        }
        return row -> {
            for (List<Condition> all : alternatives) {
                boolean holds = true;
                for (Condition condition : all) {
                    if (!condition.test(row)) {
                        holds = false;
                        break;
                    }
                }
                if (holds) {
                    return true;
                }
            }
            return false;
        };
    }

    private Condition factor() {
        if (cursor >= tokens.size()) {
            throw new IllegalStateException("not() must be followed by a condition or a group");
        }
        Object token = tokens.get(cursor++);
        if (token == NOT) {
            final Condition negated = factor();
            return row -> !negated.test(row);
        }
        if (token == BEGIN_GROUP) {
            Condition grouped = group();
            if (cursor >= tokens.size()) {
                throw new IllegalStateException("beginGroup() without a matching endGroup()");
            }
            cursor++;
            return grouped;
        }
        if (token == OR || token == END_GROUP) {
            throw new IllegalStateException("not() must be followed by a condition or a group");
        }
        return (Condition) token;
    }
}
