/*
 * Declares getter and setter pairs for an order-share record. The id, idRootOrder, idVenue,
 * quantity and createdAt fields are int, and firstName, lastName and phone are Strings.
 */
package io.realm;

public interface OrderSharesRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public int realmGet$idRootOrder();
    public void realmSet$idRootOrder(int value);
    public int realmGet$idVenue();
    public void realmSet$idVenue(int value);
    public int realmGet$quantity();
    public void realmSet$quantity(int value);
    public String realmGet$firstName();
    public void realmSet$firstName(String value);
    public String realmGet$lastName();
    public void realmSet$lastName(String value);
    public String realmGet$phone();
    public void realmSet$phone(String value);
    public int realmGet$createdAt();
    public void realmSet$createdAt(int value);
}
