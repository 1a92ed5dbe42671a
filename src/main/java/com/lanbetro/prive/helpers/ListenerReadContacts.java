/*
 * Receives the sorted contact list and the one-contact-per-number map.
 */
package com.lanbetro.prive.helpers;

import java.util.HashMap;
import java.util.List;

public interface ListenerReadContacts {
  void complete(List<ParsedContact> contacts, HashMap<String, ParsedContact> uniqueContacts);
}
