/*
 * Declares getter and setter pairs for a venue image: int ordering and idVenue, a path String, and
 * an isMain flag.
 */
package io.realm;

public interface VenueImagesRealmProxyInterface {
    public int realmGet$ordering();
    public void realmSet$ordering(int value);
    public int realmGet$idVenue();
    public void realmSet$idVenue(int value);
    public String realmGet$path();
    public void realmSet$path(String value);
    public boolean realmGet$isMain();
    public void realmSet$isMain(boolean value);
}
