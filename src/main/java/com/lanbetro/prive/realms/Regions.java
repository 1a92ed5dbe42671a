/*
 * Stores regions in Realm under an int id, with a name, a status code, a requested flag, an image
 * path, coordinates and a cached distance. recalculateDistances runs
 * Helper.calculateDistanceInMiles from a given point to each stored region and writes the result
 * into distance. RegionStatus defines codes 2 to 4 through getValue. Each accessor reads or writes
 * its public field directly.
 */
package com.lanbetro.prive.realms;

import com.lanbetro.prive.helpers.Helper;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.RegionsRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class Regions extends RealmObject implements RegionsRealmProxyInterface {

    @PrimaryKey
    public int id;
    public String name;
    public int status;
    public boolean requested;
    public String imagePath;
    /**
     * Holds whatever recalculateDistances last computed and stays stale until that method runs
     * again.
     */
    public double distance;
    public double lat;
    public double lng;

    /**
     * The regions are managed query results, so Realm expects the caller to have a write
     * transaction open while these values are set.
     */
    public static void recalculateDistances (double lat, double lng, Realm realm)
    {

        // findAll has no filter, so every stored region is loaded and rewritten on each call.
        RealmResults<Regions> regions = realm.where(Regions.class).findAll();
        for (Regions region : regions) {
            region.realmSet$distance(
                    Helper.calculateDistanceInMiles(lat, lng, region.realmGet$lat(), region.realmGet$lng()));
        }
    }

    @Override
    public double realmGet$distance() { return distance; }

    @Override
    public int realmGet$id() { return id; }

    @Override
    public String realmGet$imagePath() { return imagePath; }

    @Override
    public double realmGet$lat() { return lat; }

    @Override
    public double realmGet$lng() { return lng; }

    @Override
    public String realmGet$name() { return name; }

    @Override
    public boolean realmGet$requested() { return requested; }

    @Override
    public int realmGet$status() { return status; }

    @Override
    public void realmSet$distance(double distance) { this.distance = distance; }

    @Override
    public void realmSet$id(int id) { this.id = id; }

    @Override
    public void realmSet$imagePath(String imagePath) { this.imagePath = imagePath; }

    @Override
    public void realmSet$lat(double lat) { this.lat = lat; }

    @Override
    public void realmSet$lng(double lng) { this.lng = lng; }

    @Override
    public void realmSet$name(String name) { this.name = name; }

    @Override
    public void realmSet$requested(boolean requested) { this.requested = requested; }

    @Override
    public void realmSet$status(int status) { this.status = status; }

    /**
     * Codes start at 2, so a status of 0, the int default, or 1 matches no constant.
     */
    public enum RegionStatus {
        Announced (2),
        Exclusive (3),
        Active (4);

        private final int id;
        RegionStatus(int id) { this.id = id; }
        public int getValue() { return id; }
    }
}
