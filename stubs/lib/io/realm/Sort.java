// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): sort direction of a query.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
