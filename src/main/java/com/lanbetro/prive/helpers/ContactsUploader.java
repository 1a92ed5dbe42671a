package com.lanbetro.prive.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * Sends the phone's contacts to the server (my/contacts/).
 */
public class ContactsUploader {

    /**
     * Does nothing until the contacts permission is granted. The contacts are read on a
     * background thread; the request is started on the activity's UI thread. Each contact goes as
     * {"first_name", "last_name", "mobile"}, the same keys as the invitations request.
     */
    public static void upload(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Helper.parseContacts(new ListenerReadContacts() {
            @Override
            public void complete(List<ParsedContact> contacts, HashMap<String, ParsedContact> uniqueContacts) {
                JSONArray array = new JSONArray();
                for (ParsedContact contact : contacts) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("first_name", contact.firstName);
                        object.put("last_name", contact.lastName);
                        object.put("mobile", contact.phone);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final String json = array.toString();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        API.uploadContacts(json).execute();
                    }
                });
            }
        });
    }
}
