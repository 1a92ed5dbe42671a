/*
 * Persisted venue record for Realm, together with the role and status codes used with it. Plain
 * public fields hold the venue's address, coordinates, pricing and shift data, and the
 * realmGet$/realmSet$ pairs at the end expose each field through Realm's proxy interface. Instance
 * helpers build address strings, pick a price and look up the main image; the ones that read from
 * storage open and close their own realm. The static distance methods rewrite the distance field
 * on every stored venue and must run inside a write transaction that the caller opens and commits
 * on the realm it passes in.
 */
package com.lanbetro.prive.realms;

import com.lanbetro.prive.helpers.Helper;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.VenuesRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

public class Venues extends RealmObject implements VenuesRealmProxyInterface {

    // venue statuses
    public enum VenueStatus {
        /**
         * Each status carries a fixed int returned by getValue; nothing here maps an int back to a
         * constant.
         */
        Announced(2),
        Exclusive(3),
        Active(4);
        private final int id;
        VenueStatus(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    // venue roles
    public enum VenueRoles {
        /**
         * Every constant overrides toString with a lower-camel key, toRoleString with a display
         * label and toInt with its number from 1 to 5. Because toString is overridden, name()
         * rather than toString() yields the constant name such as FriendAndFamily.
         */
        Owner { // 1 group
            public String toString() {return "owner";}
            public String toRoleString() {return "Owner";}
            public int toInt() {return 1;}
        },
        Manager { // 2 group
            public String toString() {return "manager";}
            public String toRoleString() {return "Manager";}
            public int toInt() {return 2;}
        },
        Doorman { // 3 group
            public String toString() {return "doorman";}
            public String toRoleString() {return "Doorman";}
            public int toInt() {return 3;}
        },
        Resident { // 4 group
            public String toString() {return "resident";}
            public String toRoleString() {return "Resident";}
            public int toInt() {return 4;}
        },
        FriendAndFamily { // 5 group
            public String toString() {return "friendAndFamily";}
            public String toRoleString() {return "Friend And Family";}
            public int toInt() {return 5;}
        };

        /**
         * Default mapping that matches the per-constant overrides, with the empty string for a
         * constant it does not list.
         */
        public String toRoleString() {
            return this == VenueRoles.Owner ? "Owner"
                    : this == VenueRoles.Manager ? "Manager"
                    : this == VenueRoles.Doorman ? "Doorman"
                    : this == VenueRoles.Resident ? "Resident"
                    : this == VenueRoles.FriendAndFamily ? "Friend And Family" : "";
        }

        public int toInt() {
            return this == VenueRoles.Owner ? 1
                    : this == VenueRoles.Manager ? 2
                    : this == VenueRoles.Doorman ? 3
                    : this == VenueRoles.Resident ? 4
                    : this == VenueRoles.FriendAndFamily ? 5 : 0;
        }

        /**
         * Inverse of toInt for 1 to 4; any other value, including 0, 5, 6 or a negative number,
         * yields FriendAndFamily. So fromInt(x.toInt()) returns x for each constant, and an
         * unknown code never fails.
         */
        static public VenueRoles fromInt(int val) {
            return val == 1 ? VenueRoles.Owner
                    : val == 2 ? VenueRoles.Manager
                    : val == 3 ? VenueRoles.Doorman
                    : val == 4 ? VenueRoles.Resident
                    : VenueRoles.FriendAndFamily;
        }
    }

    // realm fields
    @PrimaryKey
    public int id;
    public int idRegion;
    public String name;
    public String url;
    /**
     * Venue coordinates that recalculateDistances passes, together with the reference point, to
     * Helper.calculateDistanceInMiles.
     */
    public double lat;
    public double lng;
    public String phone;
    public String country;
    public String state;
    public String city;
    public String address;
    public String postCode;
    /**
     * Set to true by setRequested, which writes it through the stored row with this venue's id.
     */
    public boolean requested;

    public String summary;
    public String tonightOpenTime;
    public String tonightCloseTime;
    /**
     * Plain int code; VenueStatus supplies 2, 3 and 4 through getValue.
     */
    public int status;
    public double defaultEntrancePrice;
    public int residentGuestsForFree;
    /**
     * When above zero this takes the place of currentShiftPrice in price().
     */
    public double residentSpecialPrice;

    public boolean canAlwaysBuy;
    public boolean opened;
    public double currentShiftPrice;
    public int currentShiftQuantity;
    public String currentShiftDate;

    /**
     * Role code as produced by VenueRoles.toInt; VenueRoles.fromInt turns it back into a constant
     * and maps unknown codes to FriendAndFamily.
     */
    public int role;

    // attributes
    public double distance; // stored in miles

    /**
     * Looks the venue up again by id inside executeTransaction and sets requested on that row, so
     * the write reaches the stored record whichever instance this is called on. If no row has this
     * id, nothing changes. The transaction commits when execute returns.
     */
    public void setRequested() {
        final Venues curr = this;
        Realm realm = RealmStore.get();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Venues venue = realm.where(Venues.class).equalTo("id", curr.id).findFirst();
                if (venue != null) {
                    venue.requested = true;
                }
                realm.close();
            }
        });
    }

    /**
     * Joins the parts as address, city, state and post code: address A, city B, state C and post
     * code D give "A, B, C D". A null part appears as the text null, as Java string concatenation
     * does.
     */
    public String fullAddress() {
        return address + ", " + city + ", " + state + " " + postCode;
    }

    /**
     * Same as fullAddress without the street address, for example "B, C D".
     */
    public String locationAddress() {
        return city + ", " + state + " " + postCode;
    }

    /**
     * Counts the images stored with this venue's id and, if there are any, sorts them by ordering
     * ascending and returns the first one's path. With no images, or a null first result, it
     * returns the empty string. Only the String, not a realm object, leaves the method, so it
     * stays readable after the realm is closed.
     */
    public String mainImagePath() {
        String mainImage = "";
        Realm realm = RealmStore.get();
        RealmQuery<VenueImages> realmQuery = realm.where(VenueImages.class).equalTo("idVenue", this.id);
        if (realmQuery.count() > 0) {
            VenueImages venueImage = realmQuery.findAllSorted("ordering", Sort.ASCENDING).first();
            mainImage = venueImage != null ? venueImage.path : "";
        }
        realm.close();
        return mainImage;
    }

    /**
     * Writes the distance in miles from the given point to each stored venue. The caller must hold
     * an open write transaction on realm, as Activity.onLocationChanged does with beginTransaction
     * and commitTransaction around this call.
     */
    static public void recalculateDistances(double latitude, double longitude, Realm realm) {
        RealmResults<Venues> venues = realm.where(Venues.class).findAll();
        for (Venues venue : venues) {
            venue.distance = Helper.calculateDistanceInMiles(latitude, longitude, venue.lat, venue.lng);
        }
    }

    /**
     * Sets every stored venue's distance to -1 under the same transaction rule as
     * recalculateDistances. It is package-private, so only code in this package can call it.
     */
    static void removeDistances(Realm realm) {
        for (Venues venue : realm.where(Venues.class).findAll()) {
            venue.distance = -1;
        }
    }

    /**
     * The resident special price wins when it is positive, otherwise the current shift price is
     * used. Special 15 with shift 20 gives 15; special 0 with shift 20 gives 20; a negative
     * special price also falls back to the shift price.
     */
    public double price() {
        return residentSpecialPrice > 0 ? residentSpecialPrice : currentShiftPrice;
    }

    /**
     * Builds a new list [1, 2, 3] for Owner, Manager and Doorman on each call, so a caller may
     * modify it.
     */
    static public List<Integer> rawStaffRoles() {
        List<Integer> roles = new ArrayList<Integer>();
        roles.add(VenueRoles.Owner.toInt());
        roles.add(VenueRoles.Manager.toInt());
        roles.add(VenueRoles.Doorman.toInt());

        return roles;
    }

    /**
     * Staff codes plus Resident, giving [1, 2, 3, 4]; FriendAndFamily (5) is in neither list.
     */
    static public List<Integer> rawResidentRoles() {
        List<Integer> roles = new ArrayList<Integer>();
        roles.add(VenueRoles.Owner.toInt());
        roles.add(VenueRoles.Manager.toInt());
        roles.add(VenueRoles.Doorman.toInt());
        roles.add(VenueRoles.Resident.toInt());

        return roles;
    }

    /**
     * Each persisted field, distance included, has one getter and one setter below that read or
     * write the public field of the same name directly.
     */
    @Override
    public String realmGet$address() { return address; }

    @Override
    public boolean realmGet$canAlwaysBuy() { return canAlwaysBuy; }

    @Override
    public String realmGet$city() { return city; }

    @Override
    public String realmGet$country() { return country; }

    @Override
    public String realmGet$currentShiftDate() { return currentShiftDate; }

    @Override
    public double realmGet$currentShiftPrice() { return currentShiftPrice; }

    @Override
    public int realmGet$currentShiftQuantity() { return currentShiftQuantity; }

    @Override
    public double realmGet$defaultEntrancePrice() { return defaultEntrancePrice; }

    @Override
    public double realmGet$distance() { return distance; }

    @Override
    public int realmGet$id() { return id; }

    @Override
    public int realmGet$idRegion() { return idRegion; }

    @Override
    public double realmGet$lat() { return lat; }

    @Override
    public double realmGet$lng() { return lng; }

    @Override
    public String realmGet$name() { return name; }

    @Override
    public boolean realmGet$opened() { return opened; }

    @Override
    public String realmGet$phone() { return phone; }

    @Override
    public String realmGet$postCode() { return postCode; }

    @Override
    public boolean realmGet$requested() { return requested; }

    @Override
    public int realmGet$residentGuestsForFree() { return residentGuestsForFree; }

    @Override
    public double realmGet$residentSpecialPrice() { return residentSpecialPrice; }

    @Override
    public int realmGet$role() { return role; }

    @Override
    public String realmGet$state() { return state; }

    @Override
    public int realmGet$status() { return status; }

    @Override
    public String realmGet$summary() { return summary; }

    @Override
    public String realmGet$tonightCloseTime() { return tonightCloseTime; }

    @Override
    public String realmGet$tonightOpenTime() { return tonightOpenTime; }

    @Override
    public String realmGet$url() { return url; }

    @Override
    public void realmSet$address(String address) { this.address = address; }

    @Override
    public void realmSet$canAlwaysBuy(boolean canAlwaysBuy) { this.canAlwaysBuy = canAlwaysBuy; }

    @Override
    public void realmSet$city(String city) { this.city = city; }

    @Override
    public void realmSet$country(String country) { this.country = country; }

    @Override
    public void realmSet$currentShiftDate(String currentShiftDate) { this.currentShiftDate = currentShiftDate; }

    @Override
    public void realmSet$currentShiftPrice(double currentShiftPrice) { this.currentShiftPrice = currentShiftPrice; }

    @Override
    public void realmSet$currentShiftQuantity(int currentShiftQuantity) { this.currentShiftQuantity = currentShiftQuantity; }

    @Override
    public void realmSet$defaultEntrancePrice(double defaultEntrancePrice) { this.defaultEntrancePrice = defaultEntrancePrice; }

    @Override
    public void realmSet$distance(double distance) { this.distance = distance; }

    @Override
    public void realmSet$id(int id) { this.id = id; }

    @Override
    public void realmSet$idRegion(int idRegion) { this.idRegion = idRegion; }

    @Override
    public void realmSet$lat(double lat) { this.lat = lat; }

    @Override
    public void realmSet$lng(double lng) { this.lng = lng; }

    @Override
    public void realmSet$name(String name) { this.name = name; }

    @Override
    public void realmSet$opened(boolean opened) { this.opened = opened; }

    @Override
    public void realmSet$phone(String phone) { this.phone = phone; }

    @Override
    public void realmSet$postCode(String postCode) { this.postCode = postCode; }

    @Override
    public void realmSet$requested(boolean requested) { this.requested = requested; }

    @Override
    public void realmSet$residentGuestsForFree(int residentGuestsForFree) { this.residentGuestsForFree = residentGuestsForFree; }

    @Override
    public void realmSet$residentSpecialPrice(double residentSpecialPrice) { this.residentSpecialPrice = residentSpecialPrice; }

    @Override
    public void realmSet$role(int role) { this.role = role; }

    @Override
    public void realmSet$state(String state) { this.state = state; }

    @Override
    public void realmSet$status(int status) { this.status = status; }

    @Override
    public void realmSet$summary(String summary) { this.summary = summary; }

    @Override
    public void realmSet$tonightCloseTime(String tonightCloseTime) { this.tonightCloseTime = tonightCloseTime; }

    @Override
    public void realmSet$tonightOpenTime(String tonightOpenTime) { this.tonightOpenTime = tonightOpenTime; }

    @Override
    public void realmSet$url(String url) { this.url = url; }
}
