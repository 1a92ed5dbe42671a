/*
 * Declares a realmGet$ and realmSet$ pair for every field of an order record. The fields cover the
 * order's own ids, type, status, amounts and entrance counts, copied venue details such as name,
 * address and coordinates, names and photo paths of related people, and int time fields. Each
 * setter takes the same type its getter returns.
 */
package io.realm;

public interface OrdersRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$publicId();
    public void realmSet$publicId(String value);
    public int realmGet$type();
    public void realmSet$type(int value);
    /**
     * Money fields such as totalAmount and entrancesPrice are double, while ids, quantities and
     * status are int.
     */
    public double realmGet$totalAmount();
    public void realmSet$totalAmount(double value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public int realmGet$idVenue();
    public void realmSet$idVenue(int value);
    public String realmGet$venueName();
    public void realmSet$venueName(String value);
    public String realmGet$venueAddress();
    public void realmSet$venueAddress(String value);
    public String realmGet$venueCity();
    public void realmSet$venueCity(String value);
    public String realmGet$venueState();
    public void realmSet$venueState(String value);
    public String realmGet$venuePostCode();
    public void realmSet$venuePostCode(String value);
    public String realmGet$doormanName();
    public void realmSet$doormanName(String value);
    /**
     * Venue coordinates are kept as two separate double fields on the order itself.
     */
    public double realmGet$venueLat();
    public void realmSet$venueLat(double value);
    public double realmGet$venueLng();
    public void realmSet$venueLng(double value);
    /**
     * The entrance counts are stored side by side: total, free, returned and shared. Nothing in
     * this interface ties their values together.
     */
    public int realmGet$entrancesQuantity();
    public void realmSet$entrancesQuantity(int value);
    public int realmGet$idPaymentCard();
    public void realmSet$idPaymentCard(int value);
    public String realmGet$venueMainImagePath();
    public void realmSet$venueMainImagePath(String value);
    public String realmGet$doormanPhotoPath();
    public void realmSet$doormanPhotoPath(String value);
    public String realmGet$inviterFullName();
    public void realmSet$inviterFullName(String value);
    public String realmGet$redeemedWithName();
    public void realmSet$redeemedWithName(String value);
    public String realmGet$redeemedWithPhotoPath();
    public void realmSet$redeemedWithPhotoPath(String value);
    public int realmGet$freeEntrancesQuantity();
    public void realmSet$freeEntrancesQuantity(int value);
    /**
     * shiftDate is a String, unlike the int time fields createdAt, redeemedAt and
     * purchaseTransactionCreatedAt.
     */
    public String realmGet$shiftDate();
    public void realmSet$shiftDate(String value);
    public double realmGet$entrancesPrice();
    public void realmSet$entrancesPrice(double value);
    public int realmGet$returnedEntrancesQuantity();
    public void realmSet$returnedEntrancesQuantity(int value);
    public int realmGet$sharedEntrancesQuantity();
    public void realmSet$sharedEntrancesQuantity(int value);
    public int realmGet$createdAt();
    public void realmSet$createdAt(int value);
    public int realmGet$redeemedAt();
    public void realmSet$redeemedAt(int value);
    public int realmGet$customerHadRole();
    public void realmSet$customerHadRole(int value);
    public boolean realmGet$brandNew();
    public void realmSet$brandNew(boolean value);
    public int realmGet$purchaseTransactionCreatedAt();
    public void realmSet$purchaseTransactionCreatedAt(int value);
}
