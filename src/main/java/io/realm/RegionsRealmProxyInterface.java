/*
 * Declares getter and setter pairs for a region record: int id and status, lat, lng and distance
 * as doubles, name and imagePath Strings, and a requested flag.
 */
package io.realm;

public interface RegionsRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public double realmGet$lat();
    public void realmSet$lat(double value);
    public double realmGet$lng();
    public void realmSet$lng(double value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$imagePath();
    public void realmSet$imagePath(String value);
    public boolean realmGet$requested();
    public void realmSet$requested(boolean value);
    /**
     * distance is a stored field of its own, next to the coordinates, and is not computed by this
     * interface.
     */
    public double realmGet$distance();
    public void realmSet$distance(double value);
    public int realmGet$status();
    public void realmSet$status(int value);
}
