/*
 * Static helpers with no shared state, each called on its own: distance and number conversions,
 * date and time string parsing, price formatting, an image fade swap, MediaStore path lookup,
 * caching a stream to a file, runtime permission checks, and an asynchronous contacts reader. The
 * contacts reader does the most work. It runs on a background executor and walks every contact
 * that has a phone. It reads each contact's data rows, normalises numbers into international
 * format with libphonenumber, sorts the pairs by name and hands them to a ListenerReadContacts
 * callback.
 */
package com.lanbetro.prive.helpers;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanbetro.prive.AppDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Helper {

  /**
   * Builds two Location objects with an empty provider name so Android's distanceTo can give the
   * distance in metres, then scales it to miles; for example 1609.344 m gives about 1.0 mile.
   */
  public static double calculateDistanceInMiles(double lat1, double lng1, double lat2, double lng2) {

    Location loc1 = new Location("");
    loc1.setLatitude(lat1);
    loc1.setLongitude(lng1);

    Location loc2 = new Location("");
    loc2.setLatitude(lat2);
    loc2.setLongitude(lng2);

    double distanceInMeters = loc1.distanceTo(loc2);
    // meters to miles
    return 0.000621371192 * distanceInMeters;
  }

  /**
   * Copies the list into an array of the same size in iteration order; a null element throws on
   * the intValue call.
   */
  public static Integer[] convertIntegers(List<Integer> integers) {
    Integer[] ret = new Integer[integers.size()];
    Iterator<Integer> iterator = integers.iterator();
    for (int i = 0; i < ret.length; i++) {
      ret[i] = iterator.next().intValue();
    }
    return ret;
  }

  /**
   * Same copy as convertIntegers for strings; a null element throws on toString.
   */
  public static String[] convertStrings(List<String> strings) {
    String[] ret = new String[strings.size()];
    Iterator<String> iterator = strings.iterator();
    for (int i = 0; i < ret.length; i++) {
      ret[i] = iterator.next().toString();
    }
    return ret;
  }

  /**
   * Parses the text, rounds it to at most two decimals and parses the rounded text back, so
   * "3.14159" becomes 3.14 and "2.5" stays 2.5. Locale.ENGLISH keeps a dot as the decimal
   * separator so Double.valueOf can read the formatted text, and the pattern has no grouping
   * commas. Non-numeric input throws NumberFormatException.
   */
  public static double convertStringToDouble(String str) {
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
    DecimalFormat df = (DecimalFormat)nf;
    df.applyPattern("#0.##");
    String ss = df.format(Double.valueOf(str));
    return Double.valueOf(ss);
  }

  public static String getDayNumberSuffix(int day) {
    String ret;

    // 11, 12 and 13 are tested before the last-digit rule, so they give "th" while 21 gives "st"
    // and 22 gives "nd".
    if (day >= 11 && day <= 13) {
      ret = "th";
    } else {
      switch (day % 10) {
        case 1:
          ret = "st";
          break;
        case 2:
          ret = "nd";
          break;
        case 3:
          ret = "rd";
          break;
        default:
          ret = "th";
          break;
      }
    }

    return ret;
  }

  /**
   * Zero saturation maps each colour to gray. The filter is set on the drawable object passed in,
   * which is then returned, so every place that draws that same object turns gray too.
   */
  public static Drawable convertToGrayscale(Drawable drawable) {
    ColorMatrix matrix = new ColorMatrix();

    matrix.setSaturation(0);

    final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

    drawable.setColorFilter(filter);

    return drawable;
  }

  /**
   * Expects "year-month-day". The month in the text is 1-based and is shifted by one to Calendar's
   * 0-based month, so month 3 becomes Calendar month 2. The time is set to 06:00 local, while
   * seconds and milliseconds keep the current values. With fewer than three parts the result is
   * the current time minus three hours; non-numeric parts throw NumberFormatException.
   */
  public static Date getDateFromShiftDate(final String shiftDate) {
    String[] time = shiftDate.split("-");

    Date date;

    if (time.length < 3) {
      date = new Date(Calendar.getInstance().getTimeInMillis() - (3 * 60 * 60 * 1000));
    } else {
      Calendar c = Calendar.getInstance();
      c.set(Integer.parseInt(time[0]), Integer.parseInt(time[1]) - 1, Integer.parseInt(time[2]), 6, 0);

      date = new Date(c.getTimeInMillis());
    }

    return date;
  }

  /**
   * Reads "HH:mm" and renders it as a 12-hour US time with an AM/PM marker, for example "18:05"
   * becomes "6:05PM". Input without a colon gives an empty string, and extra parts such as seconds
   * are ignored.
   */
  public static String formattedHourAndMinutesFromVenueTimeString(String timeString) {
    String[] time = timeString.split(":");
    String join;

    if (time.length < 2) {
      join = "";
    } else {
      Calendar c = Calendar.getInstance();
      // Only the hour and minute reach the output; the fixed date just carries them.
      c.set(2016, 1, 1, Integer.parseInt(time[0]), Integer.parseInt(time[1]));
      Date date = new Date(c.getTimeInMillis());

      DateFormat df = new SimpleDateFormat("h:mma", Locale.US);
      join = df.format(date);
    }

    return join;
  }

  /**
   * Always two decimals, so 3.5 gives "3.50". DecimalFormat uses the default locale's separator,
   * and the replace turns a comma such as "3,50" into "3.50".
   */
  public static String formatPrice(double price) {
    DecimalFormat moneyFormat = new DecimalFormat("0.00");
    return moneyFormat.format(price).replace(",", ".");
  }

  /**
   * Fades the view out, swaps in the new bitmap only when the fade-out ends, then fades back in,
   * so the change happens while the view is invisible. Both animations are the platform's built-in
   * fade resources.
   */
  public static void imageViewAnimatedChange(Context c, final ImageView v, final Bitmap new_image) {
    final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
    final Animation anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);

    anim_out.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        v.setImageBitmap(new_image);
        anim_in.setAnimationListener(new Animation.AnimationListener() {
          @Override public void onAnimationStart(Animation animation) {
          }

          @Override public void onAnimationRepeat(Animation animation) {
          }

          @Override public void onAnimationEnd(Animation animation) {
          }
        });
        v.startAnimation(anim_in);
      }
    });
    v.startAnimation(anim_out);
  }

  /**
   * Asks the provider for the MediaStore DATA column of the URI and returns the first row's value.
   * It returns null when the query gives no cursor or no rows. The finally block closes the cursor
   * on every path, the early return included.
   */
  public static String getRealPathFromURI(final Context context, final Uri contentUri) {
    Cursor cursor = null;
    try {
      String[] proj = { MediaStore.Images.Media.DATA };
      cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
      if (cursor == null || !cursor.moveToFirst()) {
        return null;
      }
      // Throws IllegalArgumentException if the provider's result lacks the DATA column.
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      return cursor.getString(column_index);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Copies the stream in 4096-byte chunks to one fixed file name in the app cache directory and
   * returns that file. Each call truncates and rewrites the same file, so a caller must finish
   * with one result before the next call. The output and input streams are both closed whether the
   * copy succeeds or fails, and a copy error is printed and rethrown.
   */
  public static File stream2file(Context context, InputStream in) throws IOException {
    try {

      File tempFile = new File(context.getCacheDir(), "cacheFileAppeal.srl");
      OutputStream out = new FileOutputStream(tempFile);
      try {
        byte[] buffer = new byte[4096];
        int nread;
        while ((nread = in.read(buffer)) != -1) {
          out.write(buffer, 0, nread);
        }
        out.flush();
      } catch (Exception e) {
        e.printStackTrace();
        throw e;
      } finally {
        try {
          out.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return tempFile;
    } finally {
      in.close();
    }
  }

  /**
   * Below Android 6.0 permissions are granted at install time, so the check passes. On later
   * versions only ACCESS_FINE_LOCATION is checked at runtime.
   */
  public static boolean isLocationPermissionGranted(Context mContext) {
    boolean isPermissionGranted = false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      isPermissionGranted = true;
    } else {
      if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {
        isPermissionGranted = true;
      }
    }
    return isPermissionGranted;
  }

  /**
   * Same version rule as the location check, applied to READ_PHONE_STATE.
   */
  public static boolean isReadPhoneStatePermissionGranted(Context mContext) {
    boolean isPermissionGranted = false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      isPermissionGranted = true;
    } else {
      if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
          == PackageManager.PERMISSION_GRANTED) {
        isPermissionGranted = true;
      }
    }
    return isPermissionGranted;
  }

  /**
   * The work runs on AsyncTask's shared background executor, and the callback is invoked from that
   * same background thread, not the main thread; a caller that updates views must post back to the
   * UI thread itself.
   */
  public static void parseContacts(final ListenerReadContacts callback) {
    AsyncTask.execute(new Runnable() {
      @Override public void run() {
        // The device locale's country, such as "US", is the default region for numbers written
        // without a leading plus.
        final String defaultCountryCode = Locale.getDefault().getCountry();

        final List<ParsedContact> parsedContacts = new ArrayList<ParsedContact>();
        // parsedContacts keeps every name-and-number pair. uniqueContacts keeps one contact per
        // formatted number across all contacts.
        final HashMap<String, ParsedContact> uniqueContacts = new HashMap<String, ParsedContact>();

        ContentResolver cr = AppDelegate.getAppContext().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Both branches close the cursor and invoke the callback, so an empty contacts table still
        // yields two empty collections.
        if (cur.getCount() > 0) {
          int phoneContactCount = 0;

          while (cur.moveToNext()) {
            // HAS_PHONE_NUMBER is read as text and parsed. Only contacts with a value above zero
            // get their data rows queried.
            if (Integer.parseInt(
                cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
              ++phoneContactCount;
              String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

              // Fetches every data row of this contact by contact id; each row's MIME type then
              // decides how it is read.
              Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                  ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=?", new String[] { id },
                  null);
              if (cursor != null) {

                String firstName = null;
                String lastName = null;
                ArrayList<String> phones = new ArrayList<String>();
                ArrayList<String> types = new ArrayList<String>();

                while (cursor.moveToNext()) {

                  String mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                  String type = null;
                  switch (mime) {
                    // If a contact has several name rows, the last one read wins.
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                      firstName = cursor.getString(
                          cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                      lastName = cursor.getString(cursor.getColumnIndex(
                          ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                      break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                      String number = cursor.getString(
                          cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                      // A type not listed here leaves type null and the number is dropped.
                      switch (cursor.getInt(
                          cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) {

                        case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                          type = "custom";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                          type = "home";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                          type = "mobile";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                          type = "work";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                          type = "fax work";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                          type = "fax home";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                          type = "pager";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                          type = "other";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                          type = "callback";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                          type = "car";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                          type = "company main";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                          type = "isdn";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                          type = "main";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                          type = "other fax";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                          type = "radio";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                          type = "telex";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                          type = "tty tdd";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                          type = "work mobile";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                          type = "work pager";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                          type = "assistant";
                          break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                          type = "mms";
                          break;
                      }
                      if (number != null && type != null) {
                        try {
                          // Numbers containing "+" are parsed with no default region, so their own
                          // country code applies; other numbers use the locale country. For
                          // example "201-555-0123" with region "US" formats as "+1 201-555-0123".
                          // Unparseable numbers are printed and skipped.
                          Phonenumber.PhoneNumber parsedPhoneNumber = phoneUtil.parse(number, (number.contains("+")) ? "" : defaultCountryCode);
                          String parsedString = phoneUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                          // Checking the formatted form drops a number stored twice in different
                          // spellings within one contact. phones and types stay index-aligned
                          // because they are always added together.
                          if(!phones.contains(parsedString)){
                            phones.add(parsedString);
                            types.add(type);
                          }

                        } catch (NumberParseException e) {
                          e.printStackTrace();
                        }
                      }
                      break;
                  }
                }
                cursor.close();
                // A contact with neither a given nor a family name is skipped even if it has
                // numbers.
                if (firstName != null || lastName != null) {
                  for (String phone: phones) {
                    // indexOf finds the matching type position exactly, because phones holds no
                    // duplicates.
                    String type = types.get(phones.indexOf(phone));
                    ParsedContact c = new ParsedContact(firstName, lastName, phone, type);
                    parsedContacts.add(c);
                    // When several contacts share a number, the map keeps the contact processed
                    // first, while parsedContacts still holds all of them.
                    if(!uniqueContacts.containsKey(phone)){
                      uniqueContacts.put(phone,c);
                    }
                  }
                }
              }
            }
          }
          cur.close();

          // Orders by first name followed directly by last name with String.compareTo, which is
          // case-sensitive, so uppercase letters sort before lowercase ones. ParsedContact turns
          // missing names into empty strings, so null never reaches this comparison.
          Collections.sort(parsedContacts, new Comparator<ParsedContact>() {
            @Override public int compare(ParsedContact leftOperand, ParsedContact rightOperand) {
              String lName = leftOperand.firstName + leftOperand.lastName;
              String rName = rightOperand.firstName + rightOperand.lastName;
              return lName.compareTo(rName);
            }
          });

          callback.complete(parsedContacts, uniqueContacts);
        }else{
          cur.close();
          callback.complete(parsedContacts, uniqueContacts);
        }
      }
    });
  }
}
