// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): the store as a migration sees it.
package io.realm;

/**
 * Handed to RealmMigration.migrate when a store is opened with a higher schema version than it was
 * made with. The in-memory store takes its tables from the model classes, so the schema is only
 * the record of what the migration declares.
 */
public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {}

    public RealmSchema getSchema() {
        return schema;
    }
}
