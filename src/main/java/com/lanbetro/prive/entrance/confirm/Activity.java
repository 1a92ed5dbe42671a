/*
 * Shows the contacts chosen to receive entrances at one venue and sends them to the server in a
 * single confirm request. onCreate parses the "selectedContacts" JSON object into contactsList,
 * sorts it, and fills the shared list into the Adapter, which reads and shrinks the same list.
 * confirm posts every contact as a JSON array under idVenue. A 400 response flags contacts whose
 * numbers were rejected. A success reloads orders through Parser, posts "entrancePassed" on the
 * app bus and closes the screen. The activity is on the bus from onCreate to onDestroy, where it
 * follows connectivity, shows redeemed-entrance notices and closes when its venue's notice is
 * hidden.
 */
package com.lanbetro.prive.entrance.confirm;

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
     * Shared with Adapter, which binds rows from it by position and removes entries from it, so
     * the header and row count follow this list.
     */
    public List<ParsedContact> contactsList = new ArrayList<ParsedContact>();
    /**
     * Stays -1 when the intent carries no "idVenue" extra.
     */
    int idVenue = -1;

    TextView headerLabel;

    private Adapter mAdapter;
    private RecyclerView recyclerView;
    private FrameLayout frameNoConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_passes);
        PriveAnalytics.screen("Confirm Passes");

        headerLabel = (TextView) findViewById(R.id.headerLabel);

        // entrance infos
        idVenue = getIntent().getIntExtra("idVenue", -1);

        // selection of contacts in json
        String json = getIntent().getStringExtra("selectedContacts");
        try {
            // The top-level catch leaves the list empty when the whole string is not a JSON
            // object. The inner catch skips only a single entry that is not an object or lacks one
            // of the read fields.
            JSONObject contacts = new JSONObject(json);
            Iterator<String> iter = contacts.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    JSONObject contactJson = contacts.getJSONObject(key);
                    ParsedContact parsedContact = new ParsedContact(
                            contactJson.getString("firstName"),
                            contactJson.getString("lastName"),
                            contactJson.getString("phone"),
                            contactJson.getString("type")
                    );
                    // Quantity arrives as a string, so "2" becomes 2.
                    parsedContact.quantity = Integer.parseInt(contactJson.getString("quantity"));
                    contactsList.add(parsedContact);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // order list by first name followed by last name
        Collections.sort(contactsList, new Comparator<ParsedContact>() {
            // The names are joined without a separator and compared case-sensitively, so
            // "Ann"+"Lee" ("AnnLee") sorts before "AnnaB" because 'L' is lower than 'a'. Manual
            // contacts with both names empty compare as "" and come first.
            public int compare(ParsedContact left, ParsedContact right) {
                String lName = left.firstName + left.lastName;
                String rName = right.firstName + right.lastName;
                return lName.compareTo(rName);
            }
        });

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        // The banner starts from the connectivity at launch; afterwards,
        // handleNetworkStatusChanged keeps it in step.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        // Registration comes after frameNoConnection is assigned, because a network event
        // delivered from now on toggles that view.
        AppDelegate.getBus().register(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mAdapter = new Adapter();
        mAdapter.mActivity = this;
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // With no off-screen view cache, a row that scrolls back into view goes through
        // onBindViewHolder again, so its red flag and quantity reflect the current contact state.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        mAdapter.mRecyclerView = recyclerView;
        mAdapter.mLayoutManager = mLayoutManager;

        // The header is computed once from the parsed list; the Adapter calls this again after
        // each removal.
        updateHeaderLabel();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate so the bus stops delivering events to a
        // destroyed activity.
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PriveAnalytics.track("Confirm Passes - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    public void updateHeaderLabel() {
        int entrances = 0;
        for (ParsedContact contact : contactsList) {
            // For example, two contacts with quantities 2 and 1 give "3 ENTRANCES, 2 SELECTED
            // CONTACTS".
            entrances += contact.quantity;
        }
        headerLabel.setText(entrances + " " + (entrances == 1 ? "ENTRANCE" : "ENTRANCES") + ", " + contactsList.size() + " SELECTED " + (contactsList.size() == 1 ? "CONTACT" : "CONTACTS"));
    }

    public void close(View v) {
        // v is null only for the programmatic close from handleHideEntrancesRedeemed, so that path
        // records no button analytics.
        if (v != null) PriveAnalytics.track("Confirm Passes - close button pressed");
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Makes the success completion finish the screen and post "entrancePassed" at most once per
     * confirm; it is reset before each request.
     */
    boolean confirmed = false;

    public void confirm(View v) {
        PriveAnalytics.track("Confirm Passes - confirm button pressed");
        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setDetailsLabel("Passing Entrances")
                .setCancellable(false)
                .setAnimationSpeed(1);
        JSONArray array = new JSONArray();
        for (ParsedContact contact : contactsList) {
            // Flags from an earlier 400 are cleared, so after this request only the numbers
            // rejected this time stay red.
            contact.wrong = false;
            JSONObject object = new JSONObject();
            try {
                object.put("first_name", contact.firstName);
                object.put("last_name", contact.lastName);
                object.put("mobile", contact.phone);
                // Each element looks like {"first_name":…, "last_name":…, "mobile":…,
                // "entrances_quantity":2}, with mobile being the phone exactly as parsed.
                object.put("entrances_quantity", contact.quantity);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Rebinds rows so numbers cleared above lose their red colour before the request runs.
        mAdapter.notifyDataSetChanged();
        Log.e("PRIVE", "data: " + array.toString());

        confirmed = false;
        // make the request
        API.confirmPasses(idVenue, array.toString())
                .additionalTimeout(2L)
                .onRequestStarted(new APIRequest.RequestStarted() {
                    @Override
                    public void callback() {
                        // The HUD appears only once the request really starts; the
                        // network-unavailable, timeout, error and success paths each dismiss it.
                        hud.show();
                    }
                })
                .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        new NetworkUnavailable(Activity.this).show();
                    }
                })
                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        new ConnectionTimeout(Activity.this).show();
                    }
                })
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable throwable, byte[] response, String errorResponse) {
                        Log.e("PRIVE-ConfirmPasses", "case 2 onFailure statusCode: " + statusCode
                                + " throwable: " + throwable.getMessage()
                                + " errorResponse: " + throwable.toString());
                        hud.dismiss();
                        // On 400 the body is read as JSON with a "data" array of objects carrying
                        // "mobile", and each such object flags the first contact whose phone
                        // equals it exactly.
                        if (statusCode == 400) {
                            PriveAnalytics.track("Confirm Passes - confirm error", new Properties().putValue("error", "API response status code 400"));
                            // check if any contact number was wrong and mark it as so
                            try {
                                // The body bytes are decoded with the platform's default charset
                                // before being parsed.
                                String s = new String(response);
                                JSONObject errorObject = new JSONObject(s);
                                JSONArray dataArray = errorObject.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject object = dataArray.getJSONObject(i);
                                    for (ParsedContact contact : contactsList) {
                                        if (contact.phone.equals(object.getString("mobile"))) {
                                            contact.wrong = true;
                                            break;
                                        }
                                    }
                                }
                                // The refresh runs only when the whole data array parsed. If
                                // parsing fails partway, contacts flagged so far show red only at
                                // the next rebind.
                                mAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // show error toast
                            Toast.makeText(Activity.this, errorResponse, Toast.LENGTH_SHORT).show();
                        } else {
                            PriveAnalytics.track("Confirm Passes - confirm error", new Properties().putValue("error", "API response status code " + statusCode));
                            // Any status other than 400 gets a generic toast and leaves the
                            // contact flags as they are.
                            Toast.makeText(Activity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .onSuccess(new APIRequest.SuccessResponse() {
                    @Override
                    public void callback(String s) {
                        PriveAnalytics.track("Confirm Passes - confirm success");
                        // Orders are reloaded before the screen closes, so screens listening for
                        // "entrancePassed" read fresh order data.
                        Parser.orders(new Parser.ParserCompletionHandler() {
                            @Override
                            public void callback() {
                                // Guards against the completion handler running more than once,
                                // which would dismiss, post and finish repeatedly.
                                if (!confirmed) {
                                    confirmed = true;
                                    hud.dismiss();
                                    // A plain String event; subscribers on the app bus that accept
                                    // String receive it.
                                    AppDelegate.getBus().post("entrancePassed");
                                    finish();
                                    overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
                                }
                            }
                        });
                    }
                });
    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        // Shows the no-connection banner while disconnected and hides it once connected.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Presents the redeemed-entrances view over this screen with this activity as its context.
        EntrancesRedeemedView.create(notification, this).present();
    }

    @Subscribe
    public void handleHideEntrancesRedeemed(Constants.LocalNotificationHideEntrancesRedeemed notification) {
        // Only a notice for this screen's venue closes it; the close(null) call skips the
        // close-button analytics.
        if (idVenue == notification.idVenue) {
            close(null);
        }
    }
}
