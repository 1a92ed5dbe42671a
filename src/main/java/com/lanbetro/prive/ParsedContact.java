/*
 * Holds one parsed contact: names, phone, type, a quantity starting at 0 and a wrong flag starting
 * false.
 */
package com.lanbetro.prive;

public class ParsedContact {
    public String firstName;
    public String lastName;
    public String phone;
    public String type;
    public int quantity = 0;

    public boolean wrong = false;

    public ParsedContact(String firstName, String lastName, String phone, String type) {
        // Null names become empty strings; phone and type are stored as given.
        this.firstName = (firstName == null) ? "" : firstName;
        this.lastName = (lastName == null) ? "" : lastName;
        this.phone = phone;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        if (o instanceof ParsedContact) {
            ParsedContact ptr = (ParsedContact)o;
            // Contacts are equal when their phones match, and two null phones count as a match.
            // Names, type and quantity are ignored.
            isEquals = (this.phone == null) ? ptr.phone == null : this.phone.equals(ptr.phone);
        }

        return isEquals;
    }

    @Override
    public int hashCode() {
        // Null and empty phones both hash to 1.
        return (phone != null && phone.length() != 0) ? phone.hashCode() : 1;
    }
}
