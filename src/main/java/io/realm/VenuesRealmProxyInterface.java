/*
 * Declares a realmGet$ and realmSet$ pair for every field of a venue record. The fields cover
 * identity and contact details, address parts, coordinates and distance, the region id, pricing
 * values, the current shift's price, date and quantity, tonight's open and close times, and status
 * flags. Each setter takes the same type its getter returns.
 */
package io.realm;

public interface VenuesRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$summary();
    public void realmSet$summary(String value);
    public String realmGet$address();
    public void realmSet$address(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public String realmGet$country();
    public void realmSet$country(String value);
    public String realmGet$postCode();
    public void realmSet$postCode(String value);
    public String realmGet$phone();
    public void realmSet$phone(String value);
    /**
     * lat and lng are doubles, and distance is stored beside them as its own field.
     */
    public double realmGet$lat();
    public void realmSet$lat(double value);
    public double realmGet$lng();
    public void realmSet$lng(double value);
    public double realmGet$distance();
    public void realmSet$distance(double value);
    public int realmGet$idRegion();
    public void realmSet$idRegion(int value);
    /**
     * Prices are doubles, while residentGuestsForFree is an int count.
     */
    public double realmGet$residentSpecialPrice();
    public void realmSet$residentSpecialPrice(double value);
    public int realmGet$residentGuestsForFree();
    public void realmSet$residentGuestsForFree(int value);
    public double realmGet$defaultEntrancePrice();
    public void realmSet$defaultEntrancePrice(double value);
    public double realmGet$currentShiftPrice();
    public void realmSet$currentShiftPrice(double value);
    /**
     * currentShiftDate and the tonight open and close times are Strings, so any parsing of them
     * happens outside this interface.
     */
    public String realmGet$currentShiftDate();
    public void realmSet$currentShiftDate(String value);
    public int realmGet$currentShiftQuantity();
    public void realmSet$currentShiftQuantity(int value);
    public boolean realmGet$canAlwaysBuy();
    public void realmSet$canAlwaysBuy(boolean value);
    public String realmGet$tonightOpenTime();
    public void realmSet$tonightOpenTime(String value);
    public String realmGet$tonightCloseTime();
    public void realmSet$tonightCloseTime(String value);
    public boolean realmGet$opened();
    public void realmSet$opened(boolean value);
    /**
     * role and status are plain ints, and this interface gives no meaning to their values.
     */
    public int realmGet$role();
    public void realmSet$role(int value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public boolean realmGet$requested();
    public void realmSet$requested(boolean value);
}
