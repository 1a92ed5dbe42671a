/*
 * Shows the contacts chosen to receive entrances at one venue, each with a quantity, and sends
 * them to API.confirmPasses for the venue id taken from the intent. onCreate parses the
 * "selectedContacts" JSON extra into ParsedContact objects, sorts them by name and wires up
 * AdapterConfirmPasses with this activity, the RecyclerView and its layout manager. confirm sends
 * names, mobiles and quantities. A 400 response marks each rejected mobile's contact as wrong. On
 * success the screen waits for Parser.orders to complete, then posts "entrancePassed" on the app
 * bus and closes. It also closes itself when a hide-entrances-redeemed notification arrives for
 * the same venue.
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

public class ActivityConfirmPasses extends Activity {

    private RecyclerView recyclerView;
    private AdapterConfirmPasses mAdapter;
    public List<ParsedContact> contactsList = new ArrayList<>();

    /**
     * Stays -1 when the intent carries no "idVenue". It is passed to API.confirmPasses and
     * compared against hide notifications.
     */
    int idVenue = -1;

    /**
     * The success path finishes inside the Parser.orders callback, and this flag keeps that close
     * from running more than once per request. confirm resets it before each request.
     */
    boolean confirmed = false;

    TextView headerLabel;

    private FrameLayout frameNoConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_invitations);

        PriveAnalytics.screen("Confirm Passes");

        headerLabel = (TextView) findViewById(R.id.expanded_menu);

        idVenue = getIntent().getIntExtra("idVenue",-1);

        // Expected to be a JSON object whose values are contact objects with firstName, lastName,
        // phone, type and quantity as strings. The keys are only used to reach the values.
        String json = getIntent().getStringExtra("selectedContacts");

        try {
            int entrances = 0;

            JSONObject jObj = new JSONObject(json);
            Iterator<?> iter = jObj.keys();

            while(iter.hasNext()) {
                String key = (String) iter.next();
                // A contact missing a field throws JSONException and is skipped while the others
                // are kept. If the outer object fails to parse, the list stays empty.
                try {
                    JSONObject c = jObj.getJSONObject(key);

                    ParsedContact cc = new ParsedContact(
                            c.getString("firstName"),
                            c.getString("lastName"),
                            c.getString("phone"),
                            c.getString("type")
                    );

                    // quantity arrives as a string and is parsed to an int, which becomes the
                    // number of entrances passed to this contact.
                    cc.quantity = Integer.parseInt(c.getString("quantity"));

                    contactsList.add(cc);

                    entrances += cc.quantity;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Case-sensitive String.compareTo on first name plus last name with no separator. For
        // example, "ZoeAdams" sorts before "adamSmith" because uppercase letters come before
        // lowercase ones.
        Collections.sort(contactsList, new Comparator<ParsedContact>() {
            @Override
            public int compare(ParsedContact lhs, ParsedContact rhs) {

                String lName = lhs.firstName + lhs.lastName;
                String rName = rhs.firstName + rhs.lastName;

                return lName.compareTo(rName);
            }
        });

        // The view with id containerView acts as the offline banner, set from the connection state
        // at launch.
        frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        AppDelegate.getBus().register(this);

        recyclerView = (RecyclerView) findViewById(R.id.checkbox);
        mAdapter = new AdapterConfirmPasses();
        mAdapter.mActivity = this;

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // With no item view cache, rows scrolled back into view are bound again, so they reflect
        // changed wrong flags.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // The adapter receives the RecyclerView and layout manager only after setAdapter has been
        // called.
        mAdapter.mRecyclerView = recyclerView;
        mAdapter.mLayoutManager = mLayoutManager;

        updateHeaderLabel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Confirm Passes - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Update header label text with selected contacts and entrances number
     */
    public void updateHeaderLabel() {

        int entrances = 0;

        for(ParsedContact contact : contactsList) {
            entrances += contact.quantity;
        }

        // Example: quantities 2 and 1 give "3 ENTRANCES, 2 SELECTED CONTACTS", and a single
        // contact with quantity 1 gives "1 ENTRANCE, 1 SELECTED CONTACT".
        headerLabel.setText(
                entrances + " " + (entrances == 1 ? "ENTRANCE" : "ENTRANCES")
                        + ", " + contactsList.size()
                        + " SELECTED " + (contactsList.size() == 1 ? "CONTACT" : "CONTACTS")
        );
    }

    /**
     * Called when is pressed the close button
     * @param v button view
     */
    public void close(View v) {

        // Called with null from handleHideEntrancesRedeemed, which closes the screen without
        // recording the close-button event.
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

        // Shown by onRequestStarted, not here. It is not cancellable, so every callback path must
        // dismiss it.
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setDetailsLabel("Passing Entrances")
                .setCancellable(false)
                .setAnimationSpeed(1);

        JSONArray array = new JSONArray();

        for(ParsedContact contact : contactsList) {

            // Clearing every wrong flag first means only mobiles rejected by this request end up
            // highlighted.
            contact.wrong = false;

            JSONObject object = new JSONObject();
            try {
                object.put("first_name",contact.firstName);
                object.put("last_name", contact.lastName);
                object.put("mobile", contact.phone);
                // Unlike the invitation payload, each entry carries entrances_quantity as an int.
                object.put("entrances_quantity", contact.quantity);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Redrawing now removes highlights left from an earlier failed attempt before the new
        // request is sent.
        mAdapter.notifyDataSetChanged();

        Log.e("PRIVE","data: " + array.toString());

        confirmed = false;

        API.confirmPasses(idVenue, array.toString())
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
                        new DialogNetworkUnavailable(ActivityConfirmPasses.this).show();
                    }
                })
                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        new DialogConnectionTimeout(ActivityConfirmPasses.this).show();
                    }
                })
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable throwable, byte[] body, String errorResponse) {

                        Log.e("PRIVE-ConfirmPasses", "case 2 onFailure statusCode: " + statusCode
                                + " throwable: " + throwable.getMessage()
                                + " errorResponse: " + throwable.toString());

                        hud.dismiss();

                        // Only a 400 is treated as per-contact rejection; any other status gets a
                        // generic toast.
                        if (statusCode == 400) {

                            PriveAnalytics.track("Confirm Passes - confirm error", new Properties()
                                    .putValue("error", "API response status code " + statusCode));

                            try {
                                // A 400 body is read as {"data": [{"mobile": ...}, ...]}. Each
                                // listed mobile flags the first contact with an exactly equal
                                // phone string.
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
                                // A body of another shape leaves every flag cleared, and the toast
                                // below still appears.
                                e.printStackTrace();
                            }

                            // Shows the callback's errorResponse string rather than fixed text.
                            Toast.makeText(
                                    ActivityConfirmPasses.this,
                                    errorResponse,
                                    Toast.LENGTH_SHORT).show();

                        } else {

                            PriveAnalytics.track("Confirm Passes - confirm error", new Properties()
                                    .putValue("error", "API response status code " + statusCode));

                            Toast.makeText(ActivityConfirmPasses.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .onSuccess(new APIRequest.SuccessResponse() {
                    @Override
                    public void callback(String data) {

                        PriveAnalytics.track("Confirm Passes - confirm success");

                        // The screen stays open, with the spinner up, until Parser.orders reports
                        // completion. Only then does it post on the bus and close.
                        Parser.orders(new Parser.ParserCompletionHandler() {
                            @Override
                            public void callback() {
                                if (!confirmed) {
                                    confirmed = true;
                                    hud.dismiss();
                                    AppDelegate.getBus().post("entrancePassed");
                                    finish();
                                    overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
                                }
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
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    /**
     * Handle local notification for entrances redeemed
     * @param notification
     */
    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, ActivityConfirmPasses.this).present();
    }

    /**
     * Close the screen when entrances redeemed are hidden for this venue
     * @param notification
     */
    @Subscribe
    public void handleHideEntrancesRedeemed(Constants.LocalNotificationHideEntrancesRedeemed notification) {
        // Notifications for other venues are ignored. close(null) finishes without the
        // close-button analytics event.
        if (idVenue == notification.idVenue)
            close(null);
    }
}
