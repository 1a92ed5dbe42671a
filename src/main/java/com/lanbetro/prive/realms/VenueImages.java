/*
 * Stores a venue image in Realm keyed by its path string, with an int venue id, a main-image flag
 * and an int ordering value. Each accessor reads or writes its public field directly, with no
 * validation.
 */
package com.lanbetro.prive.realms;

import io.realm.RealmObject;
import io.realm.VenueImagesRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class VenueImages extends RealmObject implements VenueImagesRealmProxyInterface {
    /**
     * Because the path is the primary key, one path can only be stored once, even across different
     * venues.
     */
    @PrimaryKey
    public String path;
    /**
     * An int rather than a Realm link, so images are found by querying on this value.
     */
    public int idVenue;
    public boolean isMain;
    public int ordering;

    @Override
    public int realmGet$idVenue() { return idVenue; }

    @Override
    public boolean realmGet$isMain() { return isMain; }

    @Override
    public int realmGet$ordering() { return ordering; }

    @Override
    public String realmGet$path() { return path; }

    @Override
    public void realmSet$idVenue(int idVenue) { this.idVenue = idVenue; }

    @Override
    public void realmSet$isMain(boolean isMain) { this.isMain = isMain; }

    @Override
    public void realmSet$ordering(int ordering) { this.ordering = ordering; }

    @Override
    public void realmSet$path(String path) { this.path = path; }
}
