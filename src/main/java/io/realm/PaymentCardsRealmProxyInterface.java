/*
 * Declares getter and setter pairs for a payment card: an int id, brand, expiration and
 * lastFourDigits as Strings, and an isMain flag.
 */
package io.realm;

public interface PaymentCardsRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$brand();
    public void realmSet$brand(String value);
    public String realmGet$expiration();
    public void realmSet$expiration(String value);
    public String realmGet$lastFourDigits();
    public void realmSet$lastFourDigits(String value);
    public boolean realmGet$isMain();
    public void realmSet$isMain(boolean value);
}
