/*
 * Stores a saved payment card in Realm under an int id, holding only the last four digits, an
 * expiration string, a brand name and a main-card flag. maskedNumber compares the brand with the
 * PaymentCardTypes constants to choose a masked grouping that ends in the stored digits.
 * trimmedBrand returns the brand without spaces. Both helpers read through the realmGet$
 * accessors, which return the fields directly.
 */
package com.lanbetro.prive.realms;

import io.realm.PaymentCardsRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PaymentCards extends RealmObject implements PaymentCardsRealmProxyInterface {

    @PrimaryKey
    public int id;
    public String lastFourDigits;
    public String expiration;
    public String brand;
    public boolean isMain;

    /**
     * Interface fields are compile-time constant strings, which lets maskedNumber use them as
     * switch labels. A brand only matches if it is equal exactly, including spaces and letter
     * case.
     */
    public interface PaymentCardTypes {
        String Visa = "Visa";
        String AmericanExpress = "American Express";
        String MasterCard = "MasterCard";
        String DinersClub = "Diners Club";
        String JCB = "JCB";
        String Discover = "Discover";
    }

    public String maskedNumber() {
        String visibleDigits;
        // A switch on a String throws NullPointerException when brand is null.
        switch (realmGet$brand()) {
            case PaymentCardTypes.AmericanExpress:
                // Groups the digits 4-6-5, so the last four 1234 give "xxxx xxxxxx x1234".
                visibleDigits = "xxxx xxxxxx x" + realmGet$lastFourDigits();
                break;
            case PaymentCardTypes.DinersClub:
                // Groups the digits 4-4-4-2 with the stored digits split across the last two
                // groups, so 1234 gives "xxxx xxxx xx12 34". Fewer than four characters throws
                // StringIndexOutOfBoundsException.
                visibleDigits = "xxxx xxxx xx" + realmGet$lastFourDigits().charAt(0) + realmGet$lastFourDigits().charAt(1) + " " + realmGet$lastFourDigits().charAt(2) + realmGet$lastFourDigits().charAt(3);
                break;
            default:
                // Every other brand, including unknown strings, gets four groups of four, for
                // example "xxxx xxxx xxxx 1234".
                visibleDigits = "xxxx xxxx xxxx " + realmGet$lastFourDigits();
                break;
        }

        return visibleDigits;
    }

    public String trimmedBrand() {
        // Removes spaces only, so "American Express" becomes "AmericanExpress"; a null brand
        // throws NullPointerException.
        return realmGet$brand().replace(" ", "");
    }

    @Override
    public String realmGet$brand() { return brand; }

    @Override
    public String realmGet$expiration() { return expiration; }

    @Override
    public int realmGet$id() { return id; }

    @Override
    public boolean realmGet$isMain() { return isMain; }

    @Override
    public String realmGet$lastFourDigits() { return lastFourDigits; }

    @Override
    public void realmSet$brand(String brand) { this.brand = brand; }

    @Override
    public void realmSet$expiration(String expiration) { this.expiration = expiration; }

    @Override
    public void realmSet$id(int id) { this.id = id; }

    @Override
    public void realmSet$isMain(boolean isMain) { this.isMain = isMain; }

    @Override
    public void realmSet$lastFourDigits(String lastFourDigits) { this.lastFourDigits = lastFourDigits; }
}
