// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): told after each commit.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
