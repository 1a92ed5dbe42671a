/*
 * Public mutable holder for one purchase order; every field starts at zero or false.
 */
package com.lanbetro.prive.purchase;

public class Order {
    public int idVenue = 0;
    public int idOrder = 0;
    public int entrances = 0;
    public boolean asResident = false;
    public int residentUsedEntrances = 0;
}
