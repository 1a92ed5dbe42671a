// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): attribute of a field added in a migration.
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
