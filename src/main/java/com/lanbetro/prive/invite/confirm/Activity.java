/*
 * Shows the contacts picked on the previous screen for a final review and sends them as
 * invitations. onCreate parses the JSON passed in the launching intent into contactsList, sorts
 * it, and hands the list to the confirm Adapter. That adapter reads and edits the same list and
 * refreshes the header through updateHeaderLabel. confirm posts the list to the invite API. A 400
 * response sets each rejected contact's wrong flag so the adapter draws it in red, while success
 * posts an event on the app bus and closes the screen. Between onCreate and onDestroy the bus also
 * delivers connectivity and entrance notifications.
 */
package com.lanbetro.prive.invite.confirm;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.ConnectionTimeout;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.dialogs.NetworkUnavailable;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.ParsedContact;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends android.app.Activity {
    /**
     * Shared with the adapter, which reads rows from it and removes entries in place; after
     * onCreate it is ordered by first name, then last name.
     */
    public List<ParsedContact> contactsList = new ArrayList<>();
    /**
     * Guards the success handler so finishing and the bus post happen once per confirm call; reset
     * to false at the start of each confirm.
     */
    boolean confirmed = false;

    private Adapter mAdapter;
    private RecyclerView recyclerView;
    private FrameLayout frameNoConnection;

    TextView headerLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_invitations);
        PriveAnalytics.screen("Confirm Invitations");
        headerLabel = (TextView) findViewById(R.id.headerLabel);

        // The extra is a JSON object whose values each hold firstName, lastName, phone, type and
        // quantity as strings; the keys themselves are ignored.
        String selectedContactsJson = this.getIntent().getStringExtra("selectedContacts");
        // A payload that does not parse as an object is logged and leaves the list empty, so the
        // header reads 0 SELECTED CONTACTS.
        try {
            JSONObject selectedContacts = new JSONObject(selectedContactsJson);
            for(Iterator iter = selectedContacts.keys(); iter.hasNext();) {
                String key = (String) iter.next();

                // Per-entry try: an entry missing one of the fields is skipped and the other
                // entries are still loaded.
                try {
                    JSONObject contactJson = selectedContacts.getJSONObject(key);
                    ParsedContact contact = new ParsedContact(
                            contactJson.getString("firstName"),
                            contactJson.getString("lastName"),
                            contactJson.getString("phone"),
                            contactJson.getString("type"));
                    contact.quantity = Integer.parseInt(contactJson.getString("quantity"));
                    this.contactsList.add(contact);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Key order from JSONObject is not defined, so the list is sorted for a stable display.
        // Names are joined without a separator and compared case-sensitively, so uppercase sorts
        // before lowercase: "AnnLee" comes before "AnnaBell" because 'L' precedes 'a'.
        Collections.sort(this.contactsList, new Comparator<ParsedContact>() {
            @Override
            public int compare(ParsedContact left, ParsedContact right) {
                String lName = left.firstName + left.lastName;
                String rName = right.firstName + right.lastName;
                return lName.compareTo(rName);
            }
        });

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        // Sets only the initial state; later changes arrive through handleNetworkStatusChanged
        // once the bus registration below is in place.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        // Paired with the unregister in onDestroy so the bus stops calling into a finished
        // activity.
        AppDelegate.getBus().register(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new Adapter();
        // Must be set before setAdapter, because the adapter's getItemCount reads contactsList
        // through this reference.
        mAdapter.mActivity = this;

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // With no offscreen view cache, rows scrolled back into view go through onBindViewHolder
        // again and pick up the current wrong flags.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        mAdapter.mRecyclerView = recyclerView;
        mAdapter.mLayoutManager = mLayoutManager;

        updateHeaderLabel();
    }

    @Override
    protected void onDestroy() {
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Confirm Passes - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Example: one contact gives "1 SELECTED CONTACT"; zero or several use the plural, e.g. "0
     * SELECTED CONTACTS".
     */
    public void updateHeaderLabel() {
        headerLabel.setText(contactsList.size() + " SELECTED " + (contactsList.size() == 1 ? "CONTACT":"CONTACTS"));
    }

    /**
     * A null view means a call from code rather than from the close button, so no analytics event
     * is sent.
     */
    public void close(View v) {
        if(v != null) {PriveAnalytics.track("Confirm Passes - close button pressed");}

        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Sends every listed contact's name and phone as a JSON array string; quantity and type are
     * not included in the request.
     */
    public void confirm(View v) {
        PriveAnalytics.track("Confirm Passes - confirm button pressed");
        // Created here but shown only once the request starts; each failure callback and the first
        // success dismiss it.
        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setWindowColor(Color.argb(230, 19, 19, 19)).setCancellable(false).setAnimationSpeed(1).setLabel("Sending Invitations");

        JSONArray array = new JSONArray();

        for (ParsedContact contact : contactsList) {
            // Clears highlights from any earlier failed attempt; the notify below repaints the
            // rows before the request goes out.
            contact.wrong = false;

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

        mAdapter.notifyDataSetChanged();

        confirmed = false;
        API.inviteFriends(array.toString()).additionalTimeout(2).onRequestStarted(new APIRequest.RequestStarted() {
            @Override
            public void callback() {
                hud.show();
            }
        }).onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
            @Override
            public void callback() {
                hud.dismiss();
                new NetworkUnavailable(Activity.this).show();
            }
        }).onTimeout(new APIRequest.TimeoutResponse() {
            @Override
            public void callback() {
                hud.dismiss();
                new ConnectionTimeout(Activity.this).show();

            }
        }).onError(new APIRequest.ErrorResponse() {
            @Override
            public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                Log.e("PRIVE-Invitations", "case 2 onFailure statusCode: " + statusCode + " throwable: " + error.getMessage() + " errorResponse: " + error.toString());

                hud.dismiss();

                // A 400 response is read as carrying a data array of objects, each with a mobile
                // field naming a rejected number.
                if(statusCode == 400) {
                    PriveAnalytics.track("Confirm Invitations - confirm error", new Properties().putValue("error", "API response status code 400"));
                    try {
                        String errorText = new String(responseBody);
                        JSONObject json = new JSONObject(errorText);
                        JSONArray errors = json.getJSONArray("data");
                        for(int i = 0; i < errors.length(); i++) {
                            JSONObject object = errors.getJSONObject(i);

                            // Only the first contact whose phone equals the rejected mobile is
                            // flagged; a later contact with the same number stays unmarked.
                            for (ParsedContact contact : contactsList) {
                                if (contact.phone.equals(object.getString("mobile"))) {
                                    contact.wrong = true;
                                    break;
                                }
                            }
                        }

                        // The repaint runs only if the whole body parsed; on a parse failure the
                        // rows stay unmarked, but the toast below still shows.
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(Activity.this, "Please re-check highlighted numbers", Toast.LENGTH_SHORT).show();
                } else {
                    PriveAnalytics.track("Confirm Invitations - confirm error", new Properties().putValue("error", "API response status code "+ statusCode + ""));
                    Toast.makeText(Activity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }

            }
        }).onSuccess(new APIRequest.SuccessResponse() {
            @Override
            public void callback(String data) {
                PriveAnalytics.track("Confirm Invitations - confirm success");
                // With the guard, a repeated success callback only logs and refreshes; it does not
                // finish the screen or post again.
                if(confirmed == false) {
                    confirmed = true;
                    hud.dismiss();
                    // Posted as a plain String, so Otto delivers it to subscribers whose handler
                    // takes a String.
                    AppDelegate.getBus().post("invitationsSent");
                    finish();
                    overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
                }
                // Runs on every success, even while the screen is closing; the empty handler means
                // nothing here waits on the result.
                Parser.friendsPendingAndConfirmed(new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {
                    }
                });
            }
        });
    }

    // -------------------- notifications --------------------

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        // Called by the bus while registered; the banner is hidden when connected and shown
        // otherwise.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
    }
}
