/*
 * Keeps the signed-in user's profile as one JSON string under the "profile" preference, with the
 * region and last location in separate keys, and reads fields back with defaults when absent.
 * update merges a server response into the stored JSON, mirrors fields to Intercom and Segment,
 * commits it, then posts "changeProfile" on the app bus. Every getter re-reads the preference
 * through getRaw, so it sees the latest committed value. logout disconnects the socket, removes
 * session and profile keys and resets Intercom.
 */
package com.lanbetro.prive.helpers;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.services.WebSocketService;
import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

  /**
   * A missing key starts from "{}". Stored text that fails to parse is printed and replaced by an
   * empty object, so callers never see the exception.
   */
  private static JSONObject getRaw() {
    SharedPreferences mPrefs = AppDelegate.getSharedPreferences();
    JSONObject dictionary;
    try {
      dictionary = new JSONObject(mPrefs.getString("profile", "{}"));
    } catch (JSONException e) {
      e.printStackTrace();
      dictionary = new JSONObject();
    }

    return dictionary;
  }

  /**
   * Returns 0 when no id is stored.
   */
  public static int getId() {
    int id = 0;
    try {
      id = getRaw().getInt("id");
    } catch (JSONException e) { }

    return id;
  }

  public static Location getLastLocation() {
    Location result = null;

    SharedPreferences mPrefs = AppDelegate.getSharedPreferences();

    // Each coordinate is stored as the bits of its double. -999 marks "never stored", since no
    // latitude or longitude has those bits.
    long lastLat = mPrefs.getLong("lastLat", -999);
    long lastLng = mPrefs.getLong("lastLng", -999);

    if (lastLat != -999 && lastLng != -999) {
      result = new Location("SharedPreferences");
      result.setLatitude(Double.longBitsToDouble(lastLat));
      result.setLongitude(Double.longBitsToDouble(lastLng));
    }

    return result;
  }

  /**
   * Null removes both coordinates, so getLastLocation then returns null. commit writes
   * synchronously before returning.
   */
  public static void setLastLocation(Location location) {
    SharedPreferences mPrefs = AppDelegate.getSharedPreferences();
    SharedPreferences.Editor editor = mPrefs.edit();

    if (location != null) {
      editor.putLong("lastLat", Double.doubleToLongBits(location.getLatitude()));
      editor.putLong("lastLng", Double.doubleToLongBits(location.getLongitude()));
    } else {
      editor.remove("lastLat");
      editor.remove("lastLng");
    }

    editor.commit();
  }

  /**
   * A stored value of 0 or less, or no value, reads as null.
   */
  public static Integer getIdRegion() {
    SharedPreferences mPrefs = AppDelegate.getSharedPreferences();
    int idRegion = mPrefs.getInt("profileRegion", 0);
    return (idRegion > 0) ? idRegion : null;
  }

  /**
   * Besides storing or removing the region, it always pushes the value to Intercom as "region",
   * including null.
   */
  public static void setIdRegion(Integer idRegion) {
    SharedPreferences mPrefs = AppDelegate.getSharedPreferences();
    SharedPreferences.Editor editor = mPrefs.edit();


    if (idRegion != null) {
      editor.putInt("profileRegion", idRegion);
    } else {
      editor.remove("profileRegion");
    }
    editor.commit();

    HashMap<String, Object> intercomUserAttributes = new HashMap<>();
    intercomUserAttributes.put("region", idRegion);
    Intercom.client().updateUser(intercomUserAttributes);
  }

  public static String getEmail() {
    return getString("email");
  }

  public static String getFirstName() {
    return getString("first_name");
  }

  public static String getLastName() {
    return getString("last_name");
  }

  /**
   * Missing names come back as empty strings, so an empty profile gives a single space.
   */
  public static String getFullName() {
    return getFirstName() + " " + getLastName();
  }

  public static String getMobile() {
    return getString("mobile");
  }

  public static String getPhotoPathOld() {
    return getString("photo_path_old");
  }

  public static String getPhotoPath() {
    return getString("photo_path");
  }

  public static String getFacebookUserID() {
    return getString("facebook_user_id");
  }

  public static String getTimeZone() {
    return getString("timezone");
  }

  /**
   * False when the flag is absent.
   */
  public static boolean autoDetectTimezone() {
    boolean value = false;
    try {
      value = getRaw().getBoolean("auto_detect_timezone");
    } catch (JSONException e) { }
    return value;
  }

  /**
   * 0 when the timestamp is absent.
   */
  public static double getTosAcceptedAt() {
    double value = 0;
    try {
      value = getRaw().getDouble("customer_tos_accepted_at_timestamp");
    } catch (JSONException e) { }
    return value;
  }

  /**
   * Returns "" when the key is missing. A stored JSON null comes back from org.json's getString as
   * the text "null".
   */
  public static String getString(String key) {
    String string = "";
    try {
      string = getRaw().getString(key);
    } catch (JSONException e) { }

    return string;
  }

  /**
   * Does nothing unless data has "id". Fields are read in a fixed order inside one try, and
   * getString, getBoolean and getDouble throw on a missing key. The first absent field therefore
   * ends the merge, and later fields keep their stored values. Whatever was merged before that
   * point is still saved, sent and announced.
   */
  public static void update(JSONObject data) {
    if (data.has("id")) {
      JSONObject dictionary = getRaw();

      HashMap<String, Object> intercomUserAttributes = new HashMap<>();
      HashMap<String, Object> analyticsAttributes = new HashMap<>();
      Traits analyticsProfile = new Traits();

      try {
        // The id becomes both the Segment username and the Intercom user id. Intercom registers
        // the user here, before the attribute update further down.
        Integer id = data.getInt("id");

        if (id != null) {
          analyticsProfile.putUsername("" + id);
          dictionary.put("id", id);

          Registration registration = Registration.create().withUserId("" + id);
          Intercom.client().registerIdentifiedUser(registration);
        }

        String email = data.getString("email");

        if (email != null) {
          analyticsProfile.putEmail(email);
          dictionary.put("email", email);
          intercomUserAttributes.put("email", email);
        }

        String firstName = data.getString("first_name");

        if (firstName != null) {
          analyticsProfile.putFirstName(firstName);
          dictionary.put("first_name", firstName);
          intercomUserAttributes.put("first_name", firstName);
        }

        String lastName = data.getString("last_name");

        if (lastName != null) {
          analyticsProfile.putLastName(lastName);
          dictionary.put("last_name", lastName);
          intercomUserAttributes.put("last_name", lastName);
        }

        String mobile = data.getString("mobile");

        if (mobile != null) {
          dictionary.put("mobile", mobile);
          intercomUserAttributes.put("mobile", mobile);
        }

        // A present, non-null photo_path moves the previous path into photo_path_old and then
        // replaces it. A null or absent photo_path removes both keys.
        if (data.has("photo_path")) {
          String photoPath = data.isNull("photo_path") ? null : data.getString("photo_path");

          if (photoPath != null) {
            if (dictionary.has("photo_path")) {
              String oldPhotoPath = dictionary.getString("photo_path");
              if (oldPhotoPath != null) {
                dictionary.put("photo_path_old", oldPhotoPath);
              }
            }
            dictionary.put("photo_path", photoPath);
            intercomUserAttributes.put("photo_path", photoPath);
          } else {
            dictionary.remove("photo_path_old");
            dictionary.remove("photo_path");
          }
        } else {
          dictionary.remove("photo_path_old");
          dictionary.remove("photo_path");
        }

        String facebookUserId = data.getString("facebook_user_id");

        // A JSON null read through getString arrives as the text "null". That text is filtered out
        // so it never overwrites a stored id.
        if (facebookUserId != null && !"null".equals(facebookUserId)) {
          dictionary.put("facebook_user_id", facebookUserId);
          intercomUserAttributes.put("facebook_user_id", facebookUserId);
        }

        String timezone = data.getString("timezone");

        if (timezone != null) {
          dictionary.put("timezone", timezone);
          intercomUserAttributes.put("timezone", timezone);
        }

        Boolean autoDetectTimezone = data.getBoolean("auto_detect_timezone");

        if (autoDetectTimezone != null) {
          dictionary.put("auto_detect_timezone", autoDetectTimezone);
          intercomUserAttributes.put("auto_detect_timezone", autoDetectTimezone);
        }

        Double tosAcceptedAt = data.getDouble("customer_tos_accepted_at_timestamp");

        if (tosAcceptedAt != null) {
          dictionary.put("customer_tos_accepted_at_timestamp", tosAcceptedAt);
          intercomUserAttributes.put("customer_tos_accepted_at_timestamp", tosAcceptedAt);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      Log.e("PRIVE", "Profile.update: " + dictionary);

      Intercom.client().updateUser(intercomUserAttributes);
      Analytics.with(AppDelegate.getAppContext()).identify(analyticsProfile);

      // update all consumers of profile
      SharedPreferences mPrefs = AppDelegate.getSharedPreferences();
      SharedPreferences.Editor editor = mPrefs.edit();
      // The whole merged object replaces the stored string in a single synchronous commit.
      editor.putString("profile", dictionary.toString());
      editor.commit();

      // Subscribers receive the plain string "changeProfile" only after the commit, so any Profile
      // getter called from a handler returns the new values.
      AppDelegate.getBus().post("changeProfile");
    }
  }

  /**
   * The socket is disconnected before the session keys are cleared. lastLat and lastLng are not
   * removed, so the last location survives a logout.
   */
  public static void logout() {
    WebSocketService service = AppDelegate.getSocket();
    if (service != null) {
      service.disconnect();
    }

    SharedPreferences mPrefs = AppDelegate.getSharedPreferences();
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.remove("expiresIn");
    editor.remove("accessToken");
    editor.remove("profileRegion");
    editor.remove("profile");
    editor.commit(); // saving changes

    Intercom.client().reset();
  }
}
