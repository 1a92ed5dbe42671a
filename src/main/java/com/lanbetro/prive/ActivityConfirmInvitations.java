/*
 * Shows the contacts picked on the previous screen and sends them as friend invitations in one API
 * call. onCreate parses the "selectedContacts" JSON extra into ParsedContact objects and sorts
 * them by name. It then hands itself, the RecyclerView and its layout manager to
 * AdapterConfirmInvitations through the adapter's fields. confirm builds a JSON array of names and
 * mobiles and calls API.inviteFriends. On a 400 response it marks each contact whose mobile the
 * server sent back and redraws the list. On success it posts "invitationsSent" on the app bus and
 * closes.
 */
package com.lanbetro.prive;

import android.app.Activity;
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
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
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

public class ActivityConfirmInvitations extends Activity {

    private RecyclerView recyclerView;
    private AdapterConfirmInvitations mAdapter;
    /**
     * Filled once in onCreate and then sorted. confirm changes each contact's wrong flag in place,
     * so the same objects and order persist across retries.
     */
    public List<ParsedContact> contactsList = new ArrayList<>();

    /**
     * Guards the success branch so the bus post and finish run at most once per request. confirm
     * resets it before each request.
     */
    boolean confirmed = false;

    TextView headerLabel;

    private FrameLayout frameNoConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_source);

        PriveAnalytics.screen("Confirm Invitations");

        headerLabel = (TextView) findViewById(R.id.expanded_menu);

        // Expected to be a JSON object whose values are contact objects with firstName, lastName,
        // phone, type and quantity as strings. The keys are only used to reach the values.
        String json = getIntent().getStringExtra("selectedContacts");

        try {
            JSONObject jObj = new JSONObject(json);
            Iterator<?> iter = jObj.keys();

            while(iter.hasNext()) {
                String key = (String) iter.next();
                // A contact missing one of these fields throws JSONException here and is skipped
                // while the rest are kept. A failure parsing the outer object leaves the list
                // empty.
                try {
                    JSONObject c = jObj.getJSONObject(key);

                    ParsedContact cc = new ParsedContact(
                            c.getString("firstName"),
                            c.getString("lastName"),
                            c.getString("phone"),
                            c.getString("type")
                    );

                    // quantity arrives as a string and is parsed to an int.
                    cc.quantity = Integer.parseInt(c.getString("quantity"));

                    contactsList.add(cc);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sorts with case-sensitive String.compareTo on first name plus last name, with no
        // separator. For example, "AnnLee" sorts before "AnnaBell" because 'L' (76) is below 'a'
        // (97).
        Collections.sort(contactsList, new Comparator<ParsedContact>() {
            @Override
            public int compare(ParsedContact lhs, ParsedContact rhs) {

                String lName = lhs.firstName + lhs.lastName;
                String rName = rhs.firstName + rhs.lastName;

                return lName.compareTo(rName);
            }
        });

        // The view with id containerView serves as the offline banner here. Its initial state
        // comes from the connection at launch.
        frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        AppDelegate.getBus().register(this);

        recyclerView = (RecyclerView) findViewById(R.id.checkbox);
        mAdapter = new AdapterConfirmInvitations();
        mAdapter.mActivity = this;

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // A cache size of 0 sends every row scrolled back into view through the adapter's bind
        // step again, so rows pick up changed wrong flags.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // The adapter gets the RecyclerView and layout manager only after setAdapter has been
        // called.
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
     * Update header label text with selected contacts number
     */
    public void updateHeaderLabel() {

        int entrances = 0;

        for(ParsedContact contact : contactsList) {
            entrances += contact.quantity;
        }

        // Counts contacts only. For example, one contact gives "1 SELECTED CONTACT" and three give
        // "3 SELECTED CONTACTS".
        headerLabel.setText(
                contactsList.size() + " SELECTED " + (contactsList.size() == 1 ? "CONTACT" : "CONTACTS")
        );
    }

    /**
     * Called when is pressed the close button
     * @param v button view
     */
    public void close(View v) {

        // close(null) is allowed, and only a real button tap records the analytics event.
        if (v != null) {
            PriveAnalytics.track("Confirm Passes - close button pressed");
        }

        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Called when is pressed the confirm button
     * @param v button view
     */
    public void confirm(View v) {

        PriveAnalytics.track("Confirm Passes - confirm button pressed");

        // Shown by onRequestStarted rather than here, so it appears once the request begins. It is
        // not cancellable, so every callback below must dismiss it.
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setLabel("Sending Invitations");

        JSONArray array = new JSONArray();

        for(ParsedContact contact : contactsList) {

            // Clearing every wrong flag first means only mobiles rejected by this request end up
            // highlighted.
            contact.wrong = false;

            JSONObject object = new JSONObject();
            try {
                object.put("first_name",contact.firstName);
                object.put("last_name", contact.lastName);
                // Only first_name, last_name and mobile are sent; quantity and type stay local.
                object.put("mobile", contact.phone);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Redrawing now removes highlights left from an earlier failed attempt.
        mAdapter.notifyDataSetChanged();

        confirmed = false;

        API.inviteFriends(array.toString())
                .additionalTimeout(2)
                .onRequestStarted(new APIRequest.RequestStarted() {
                    @Override
                    public void callback() {
                        hud.show();
                    }
                })
                .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        new DialogNetworkUnavailable(ActivityConfirmInvitations.this).show();
                    }
                })
                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        new DialogConnectionTimeout(ActivityConfirmInvitations.this).show();
                    }
                })
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable throwable, byte[] body, String errorResponse) {

                        Log.e("PRIVE-Invitations", "case 2 onFailure statusCode: " + statusCode
                                + " throwable: " + throwable.getMessage()
                                + " errorResponse: " + throwable.toString());

                        hud.dismiss();

                        // Only a 400 is treated as a per-contact rejection; any other status gets
                        // a generic toast.
                        if (statusCode == 400) {

                            PriveAnalytics.track("Confirm Invitations - confirm error", new Properties()
                                    .putValue("error", "API response status code " + statusCode));

                            try {
                                // A 400 body is read as {"data": [{"mobile": ...}, ...]}. Each
                                // listed mobile flags the first contact whose phone string is
                                // exactly equal, so the formatting must match.
                                String response = new String(body);
                                JSONObject responseBody = new JSONObject(response);
                                JSONArray errors = responseBody.getJSONArray("data");

                                for (int i = 0; i < errors.length(); i++) {
                                    JSONObject object = errors.getJSONObject(i);

                                    for (ParsedContact contact : contactsList) {
                                        if (contact.phone.equals(object.getString("mobile"))) {
                                            contact.wrong = true;
                                            break;
                                        }
                                    }
                                }

                                mAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                // A body of another shape leaves every flag cleared, but the toast
                                // below is still shown.
                                e.printStackTrace();
                            }

                            Toast.makeText(
                                    ActivityConfirmInvitations.this,
                                    "Please re-check highlighted numbers",
                                    Toast.LENGTH_SHORT).show();

                        } else {

                            PriveAnalytics.track("Confirm Invitations - confirm error", new Properties()
                                    .putValue("error", "API response status code " + statusCode));

                            Toast.makeText(ActivityConfirmInvitations.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .onSuccess(new APIRequest.SuccessResponse() {
                    @Override
                    public void callback(String data) {

                        PriveAnalytics.track("Confirm Invitations - confirm success");

                        // The screen closes before the friend lists are refreshed.
                        // Parser.friendsPendingAndConfirmed is still started afterwards with a
                        // handler that does nothing.
                        if (!confirmed) {
                            confirmed = true;
                            hud.dismiss();
                            AppDelegate.getBus().post("invitationsSent");
                            finish();
                            overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
                        }

                        Parser.friendsPendingAndConfirmed(new Parser.ParserCompletionHandler() {
                            @Override
                            public void callback() {

                            }
                        });
                    }
                });
    }

    /**
     * Network status was changed
     * @param notification notification object
     */
    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        // Hides the offline banner when connected and shows it otherwise.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    /**
     * Handle local notification for entrances redeemed
     * @param notification
     */
    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Shows the entrances-redeemed view over this screen whenever that local notification is
        // posted on the bus.
        EntrancesRedeemedView.create(notification,ActivityConfirmInvitations.this).present();
    }
}
