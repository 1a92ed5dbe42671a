/*
 * Opens the Realm database for the current phone number and environment, building the
 * configuration for each such pair once and reusing it from a static map. The configuration fixes
 * schema version 4 and a migration that adds the Friends table when an older file is opened.
 */
package com.lanbetro.prive.realms;

import android.util.Log;

import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Constants;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.HashMap;

public class RealmStore {
    /**
     * Caches configurations, not Realm instances. It is a plain HashMap with no synchronization.
     */
    private static HashMap<String, RealmConfiguration> configs = new HashMap<>();

    public static Realm get () {
        // With phone P and environment E the name is "P_E", so each user and environment pair gets
        // its own database file.
        String scopedStoreName = API.getPhoneNumber() + "_" + Constants.EnvironmentType.toString(Constants.ChosenEnvironment);
        if(configs.containsKey(scopedStoreName)) {
            // Realm.getInstance returns a reference-counted instance that the caller must close on
            // the same thread.
            return Realm.getInstance(configs.get(scopedStoreName));

        }

        Log.e("REALM", "get store: " + scopedStoreName);
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .schemaVersion(4)
                .name(scopedStoreName)
                .migration(new RealmMigration() {
                    @Override
                    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                        RealmSchema schema = realm.getSchema();

                        // Migrate to version 4: Add Friends
                        if (oldVersion < 4) {
                            schema.create("Friends")
                                    .addField("mobile", String.class, FieldAttribute.REQUIRED)
                                    .addPrimaryKey("mobile")
                                    .addField("name", String.class)
                                    .addField("status", Integer.class);

                            // Bumping oldVersion lets a later version block chain directly after
                            // this one within a single migration.
                            oldVersion++;
                        }

                    }
                })
                .build();

        configs.put(scopedStoreName, realmConfig);
        return Realm.getInstance(realmConfig);
    }
}
