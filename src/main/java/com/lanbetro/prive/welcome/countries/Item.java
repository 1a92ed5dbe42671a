/*
 * Holds one row's two-letter country code and display name; only the constructor sets them.
 */
package com.lanbetro.prive.welcome.countries;

public class Item {
    private String iso2code;
    private String name;

    public Item(String code, String name) {
        this.iso2code = code;
        this.name = name;
    }

    public String getISO2Code() {
        return iso2code;
    }

    public String getName() {
        return name;
    }
}
