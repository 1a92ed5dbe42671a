/*
 * Stores one share of an order in Realm under a unique int id. It links to a root order and a
 * venue by plain int ids, and records the recipient's first name, last name, phone, a quantity and
 * an int createdAt. Each realmGet$ and realmSet$ method reads or writes its matching public field
 * directly, with no validation or conversion.
 */
package com.lanbetro.prive.realms;

import io.realm.OrderSharesRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class OrderShares extends RealmObject implements OrderSharesRealmProxyInterface {

    /**
     * Realm enforces uniqueness on this key, so inserting a second object with the same id fails
     * unless an update-style insert is used.
     */
    @PrimaryKey
    public int id;
    /**
     * idRootOrder and idVenue are ints rather than Realm links, so nothing here checks that the
     * referenced rows exist, and an unset value reads as 0.
     */
    public int idRootOrder;
    public int idVenue;
    public String lastName;
    public String firstName;
    /**
     * Stored exactly as given; unlike Friends.containsPhone, nothing here strips non-digits.
     */
    public String phone;
    public int quantity;
    public int createdAt;

    @Override
    public int realmGet$createdAt() { return createdAt; }

    @Override
    public String realmGet$firstName() { return firstName; }

    @Override
    public int realmGet$id() { return id; }

    @Override
    public int realmGet$idRootOrder() { return idRootOrder; }

    @Override
    public int realmGet$idVenue() { return idVenue; }

    @Override
    public String realmGet$lastName() { return lastName; }

    @Override
    public String realmGet$phone() { return phone; }

    @Override
    public int realmGet$quantity() { return quantity; }

    @Override
    public void realmSet$createdAt(int createdAt) { this.createdAt = createdAt; }

    @Override
    public void realmSet$firstName(String firstName) { this.firstName = firstName; }

    @Override
    public void realmSet$id(int id) { this.id = id; }

    @Override
    public void realmSet$idRootOrder(int idRootOrder) { this.idRootOrder = idRootOrder; }

    @Override
    public void realmSet$idVenue(int idVenue) { this.idVenue = idVenue; }

    @Override
    public void realmSet$lastName(String lastName) { this.lastName = lastName; }

    @Override
    public void realmSet$phone(String phone) { this.phone = phone; }

    @Override
    public void realmSet$quantity(int quantity) { this.quantity = quantity; }
}
