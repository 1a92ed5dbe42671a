/*
 * Stores an order in Realm under an int primary key, along with a copy of the venue's name,
 * address parts, coordinates and image, redemption and doorman details, entrance counts and money
 * amounts. Status and type are held as plain ints, and the nested OrderStatus and OrderType enums
 * define numbered codes through getValue that callers can compare with them. getQuantity works out
 * the entrances still held from the paid or free count minus the shared and returned ones.
 * venueLocationAddress joins city, state and post code into one line. Both helpers read through
 * the realmGet$ accessors, which return the public fields directly.
 */
package com.lanbetro.prive.realms;

import io.realm.OrdersRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Orders extends RealmObject implements OrdersRealmProxyInterface {
    /**
     * Codes start at 1, so a type of 0, the int default on a fresh object, matches no constant.
     */
    public enum OrderType {
        Common (1),
        SharedForFree (2),
        SharedWithPayment (3);

        private final int id;
        OrderType(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    /**
     * Codes run from 1 to 11 in declaration order. getValue returns them, while ordinal() would
     * give one less. No method maps an int back to a constant, so reading status means comparing
     * it against getValue().
     */
    public enum OrderStatus {
        Reserved (1),
        Unredeemed (2),
        Redeemed (3),
        ReservationCancelledByCustomer (4),
        ReturnedByCustomer (5),
        ReservationExpired (6),
        RedemptionExpired (7),
        TotallyShared (8),
        WaitingForUserToSignUp (9),
        UserHasNotSignedUp (10),
        TotallyReturned (11);

        private final int id;
        OrderStatus(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    /**
     * Unique int key; publicId below is a separate string with no key or uniqueness constraint
     * here.
     */
    @PrimaryKey
    public int id;
    public String publicId;
    public int idVenue;
    public String venueName;
    public String shiftDate;
    public int createdAt;

    public int redeemedAt;
    public String redeemedWithPhotoPath;
    public String redeemedWithName;
    public String doormanPhotoPath;
    public int entrancesQuantity;
    public double totalAmount;

    /**
     * A plain int with no check against the OrderStatus codes; it holds 0 until it is set.
     */
    public int status;
    public String venueAddress;
    public String venueCity;
    public String venueState;
    public String venuePostCode;
    public double venueLat;
    public double venueLng;
    public String venueMainImagePath;

    public String doormanName;
    public int type;
    /**
     * Read by getQuantity only when entrancesQuantity is zero or negative.
     */
    public int freeEntrancesQuantity;
    /**
     * Both this count and returnedEntrancesQuantity are subtracted from the base count in
     * getQuantity.
     */
    public int sharedEntrancesQuantity;
    public int returnedEntrancesQuantity;

    public int customerHadRole;

    public double entrancesPrice;
    public int purchaseTransactionCreatedAt;

    /**
     * An int id rather than a Realm link, so any matching card must be looked up separately.
     */
    public int idPaymentCard;

    public String inviterFullName;
    public boolean brandNew;

    // get remaining quantity
    public int getQuantity() {
        // Starting at 0 means that when neither count is positive, the result is just the negated
        // sum of shared and returned entrances.
        int qty = 0;
        // The paid count wins whenever it is positive, and the free count is only a fallback, so
        // the two are never added. For example, entrances 5, free 3, shared 2, returned 1 gives 5
        // - 2 - 1 = 2, and entrances 0, free 3, shared 1, returned 0 gives 3 - 1 - 0 = 2.
        if(realmGet$entrancesQuantity() > 0) { qty = realmGet$entrancesQuantity(); }
        else if(realmGet$freeEntrancesQuantity() > 0) { qty = realmGet$freeEntrancesQuantity(); }

        // The result is not clamped, so if shared plus returned exceeds the base count, for
        // example base 2, shared 2, returned 1, it comes out as -1.
        return qty - realmGet$sharedEntrancesQuantity() - realmGet$returnedEntrancesQuantity();
    }

    public String venueLocationAddress() {
        // Uses fixed separators, so city Springfield, state IL and post code 62701 give
        // "Springfield, IL 62701". A null part is printed as the text "null", and venueAddress is
        // not included.
        return realmGet$venueCity() + ", " + realmGet$venueState() + " " + realmGet$venuePostCode();
    }

    /**
     * The getters from here and the setters below implement OrdersRealmProxyInterface by reading
     * and writing the fields directly. getQuantity and venueLocationAddress go through these
     * getters rather than the fields.
     */
    @Override
    public boolean realmGet$brandNew() { return brandNew; }

    @Override
    public int realmGet$createdAt() { return createdAt; }

    @Override
    public int realmGet$customerHadRole() { return customerHadRole; }

    @Override
    public String realmGet$doormanName() { return doormanName; }

    @Override
    public String realmGet$doormanPhotoPath() { return doormanPhotoPath; }

    @Override
    public double realmGet$entrancesPrice() { return entrancesPrice; }

    @Override
    public int realmGet$entrancesQuantity() { return entrancesQuantity; }

    @Override
    public int realmGet$freeEntrancesQuantity() { return freeEntrancesQuantity; }

    @Override
    public int realmGet$id() { return id; }

    @Override
    public int realmGet$idPaymentCard() { return idPaymentCard; }

    @Override
    public int realmGet$idVenue() { return idVenue; }

    @Override
    public String realmGet$inviterFullName() { return inviterFullName; }

    @Override
    public String realmGet$publicId() { return publicId; }

    @Override
    public int realmGet$purchaseTransactionCreatedAt() { return purchaseTransactionCreatedAt; }

    @Override
    public int realmGet$redeemedAt() { return redeemedAt; }

    @Override
    public String realmGet$redeemedWithName() { return redeemedWithName; }

    @Override
    public String realmGet$redeemedWithPhotoPath() { return redeemedWithPhotoPath; }

    @Override
    public int realmGet$returnedEntrancesQuantity() { return returnedEntrancesQuantity; }

    @Override
    public int realmGet$sharedEntrancesQuantity() { return sharedEntrancesQuantity; }

    @Override
    public String realmGet$shiftDate() { return shiftDate; }

    @Override
    public int realmGet$status() { return status; }

    @Override
    public double realmGet$totalAmount() { return totalAmount; }

    @Override
    public int realmGet$type() { return type; }

    @Override
    public String realmGet$venueAddress() { return venueAddress; }

    @Override
    public String realmGet$venueCity() { return venueCity; }

    @Override
    public double realmGet$venueLat() { return venueLat; }

    @Override
    public double realmGet$venueLng() { return venueLng; }

    @Override
    public String realmGet$venueMainImagePath() { return venueMainImagePath; }

    @Override
    public String realmGet$venueName() { return venueName; }

    @Override
    public String realmGet$venuePostCode() { return venuePostCode; }

    @Override
    public String realmGet$venueState() { return venueState; }

    /**
     * Setters store values as given with no range checks, so negative counts or amounts are
     * accepted and flow straight into getQuantity.
     */
    @Override
    public void realmSet$brandNew(boolean brandNew) { this.brandNew = brandNew; }

    @Override
    public void realmSet$createdAt(int createdAt) { this.createdAt = createdAt; }

    @Override
    public void realmSet$customerHadRole(int customerHadRole) { this.customerHadRole = customerHadRole; }

    @Override
    public void realmSet$doormanName(String doormanName) { this.doormanName = doormanName; }

    @Override
    public void realmSet$doormanPhotoPath(String doormanPhotoPath) { this.doormanPhotoPath = doormanPhotoPath; }

    @Override
    public void realmSet$entrancesPrice(double entrancesPrice) { this.entrancesPrice = entrancesPrice; }

    @Override
    public void realmSet$entrancesQuantity(int entrancesQuantity) { this.entrancesQuantity = entrancesQuantity; }

    @Override
    public void realmSet$freeEntrancesQuantity(int freeEntrancesQuantity) { this.freeEntrancesQuantity = freeEntrancesQuantity; }

    @Override
    public void realmSet$id(int id) { this.id = id; }

    @Override
    public void realmSet$idPaymentCard(int idPaymentCard) { this.idPaymentCard = idPaymentCard; }

    @Override
    public void realmSet$idVenue(int idVenue) { this.idVenue = idVenue; }

    @Override
    public void realmSet$inviterFullName(String inviterFullName) { this.inviterFullName = inviterFullName; }

    @Override
    public void realmSet$publicId(String publicId) { this.publicId = publicId; }

    @Override
    public void realmSet$purchaseTransactionCreatedAt(int purchaseTransactionCreatedAt) { this.purchaseTransactionCreatedAt = purchaseTransactionCreatedAt; }

    @Override
    public void realmSet$redeemedAt(int redeemedAt) { this.redeemedAt = redeemedAt; }

    @Override
    public void realmSet$redeemedWithName(String redeemedWithName) { this.redeemedWithName = redeemedWithName; }

    @Override
    public void realmSet$redeemedWithPhotoPath(String redeemedWithPhotoPath) { this.redeemedWithPhotoPath = redeemedWithPhotoPath; }

    @Override
    public void realmSet$returnedEntrancesQuantity(int returnedEntrancesQuantity) { this.returnedEntrancesQuantity = returnedEntrancesQuantity; }

    @Override
    public void realmSet$sharedEntrancesQuantity(int sharedEntrancesQuantity) { this.sharedEntrancesQuantity = sharedEntrancesQuantity; }

    @Override
    public void realmSet$shiftDate(String shiftDate) { this.shiftDate = shiftDate; }

    @Override
    public void realmSet$status(int status) { this.status = status; }

    @Override
    public void realmSet$totalAmount(double totalAmount) { this.totalAmount = totalAmount; }

    @Override
    public void realmSet$type(int type) { this.type = type; }

    @Override
    public void realmSet$venueAddress(String venueAddress) { this.venueAddress = venueAddress; }

    @Override
    public void realmSet$venueCity(String venueCity) { this.venueCity = venueCity; }

    @Override
    public void realmSet$venueLat(double venueLat) { this.venueLat = venueLat; }

    @Override
    public void realmSet$venueLng(double venueLng) { this.venueLng = venueLng; }

    @Override
    public void realmSet$venueMainImagePath(String venueMainImagePath) { this.venueMainImagePath = venueMainImagePath; }

    @Override
    public void realmSet$venueName(String venueName) { this.venueName = venueName; }

    @Override
    public void realmSet$venuePostCode(String venuePostCode) { this.venuePostCode = venuePostCode; }

    @Override
    public void realmSet$venueState(String venueState) { this.venueState = venueState; }
}
