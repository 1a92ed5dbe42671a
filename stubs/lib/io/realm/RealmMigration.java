// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): brings a store of an older schema version up to date.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
