/*
 * Stores a friend contact in Realm, keyed by a required mobile string, with an optional name and a
 * nullable Integer status. The static containsPhone check strips a phone string to digits and
 * counts stored rows with that exact mobile value. The realmGet$/realmSet$ pairs read and write
 * the public fields directly. FriendStatus gives Pending and Confirmed the codes 1 and 2 through
 * getValue.
 */
package com.lanbetro.prive.realms;

import io.realm.FriendsRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class Friends extends RealmObject implements FriendsRealmProxyInterface {
    @PrimaryKey @Required public String mobile;

    public String name;
    public Integer status;

    public Friends () {}

    public static boolean containsPhone (String phone, Realm realm) {
        // "\\D" removes every non-digit, so "(12) 34-56" becomes "123456"; only mobiles stored as
        // bare digits can match, and a null phone throws NullPointerException.
        String replaced = phone.replaceAll("\\D", "");
        // Because mobile is the primary key, this count can only be 0 or 1.
        long count = realm.where(Friends.class).equalTo("mobile", replaced).count();

        return count > 0;
    }

    @Override
    public String realmGet$mobile() { return mobile; }

    @Override
    public String realmGet$name() { return name; }

    @Override
    public Integer realmGet$status() { return status; }

    @Override
    public void realmSet$mobile(String mobile) { this.mobile = mobile; }

    @Override
    public void realmSet$name(String name) { this.name = name; }

    @Override
    public void realmSet$status(Integer status) { this.status = status; }

    public enum FriendStatus {
        Pending (1),
        Confirmed (2);

        private final int id;
        FriendStatus(int id) {
            this.id = id;
        }
        public int getValue() { return id; }
    }
}
