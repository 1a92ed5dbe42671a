/*
 * Declares a getter and a setter for each of a friend record's fields: status, mobile and name.
 */
package io.realm;

public interface FriendsRealmProxyInterface {
    public Integer realmGet$status();
    public void realmSet$status(Integer value);
    public String realmGet$mobile();
    public void realmSet$mobile(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
}
