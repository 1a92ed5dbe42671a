/*
 * Holds one name-and-number pair read from device contacts. Null names become empty strings.
 */
package com.lanbetro.prive.helpers;

public class ParsedContact {
  public String firstName;
  public String lastName;
  public String phone;
  public String type;
  public int quantity = 0;
  public boolean wrong = false;

  public ParsedContact(String firstName, String lastName, String phone, String type) {
    this.firstName = firstName == null ? "" : firstName;
    this.lastName = lastName == null ? "" : lastName;
    this.phone = phone;
    this.type = type;
  }

  /**
   * Equality compares only the phone, ignoring names and type.
   */
  @Override public boolean equals(Object obj) {
    boolean eq;
    if (obj instanceof ParsedContact) {
      ParsedContact ptr = (ParsedContact) obj;

      eq = (ptr.phone == null ? this.phone == null : ptr.phone.equals(this.phone));
    } else {
      eq = false;
    }

    return eq;
  }

  /**
   * Null and empty phones both hash to 1; equal phones always give equal hashes, matching equals.
   */
  @Override public int hashCode() {
    return (this.phone == null || this.phone.length() == 0) ? 1 : this.phone.hashCode();
  }
}
