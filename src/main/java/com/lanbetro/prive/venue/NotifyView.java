/*
 * Offers a request to be notified about a venue when the user has no access by role and the
 * current shift has no quantity left. update picks the message and the button state from the
 * venue's requested flag and wires the button to API.requestVenue. The request callbacks swap the
 * button and the progress indicator, and they show a network or timeout dialog through the
 * parent's root. On success they mark the venue as requested in Realm and pass the response to
 * Profile.update. The Realm instance is taken once in init and written only on the UI thread.
 */
package com.lanbetro.prive.venue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.ConnectionTimeout;
import com.lanbetro.prive.dialogs.NetworkUnavailable;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;

import org.json.JSONObject;

public class NotifyView extends RelativeLayout {

    private LayoutInflater mInflater;
    private TextView textLabel;
    private ProgressBar activityIndicator;
    private Button notifyButton;

    private Realm realm;


    public NotifyView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public NotifyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public NotifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public void init() {
        realm = RealmStore.get();

        View v = mInflater.inflate(R.layout.view_venue_notify, this, true);

        textLabel = (TextView) v.findViewById(R.id.textLabel);
        activityIndicator = (ProgressBar) v.findViewById(R.id.activityIndicator);
        notifyButton = (Button) v.findViewById(R.id.button);
    }

    public void update(final Fragment parent, final Venues venue) {
        // Hidden for staff, for residents with zero used entrances, and whenever the current shift
        // quantity is above 0. For any other role it is shown when that quantity is 0 or below.
        if (Venues.rawStaffRoles().contains(venue.realmGet$role()) || (venue.realmGet$role() == Venues.VenueRoles.Resident.toInt() && parent.residentUsedEntrances == 0) || venue.realmGet$currentShiftQuantity() > 0) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }

        // A venue already flagged as requested shows the confirmation text with no button;
        // otherwise the question and the button are shown. Both branches hide the progress
        // indicator, so each update resets any spinner left from an earlier request.
        if (venue.realmGet$requested()) {
            textLabel.setText("YOU WILL BE NOTIFIED WHEN ENTRIES\nBECOME AVAILABLE FOR THIS EVENING");
            activityIndicator.setVisibility(View.GONE);
            notifyButton.setVisibility(View.GONE);
        } else {
            textLabel.setText("WOULD YOU LIKE TO BE NOTIFIED\nWHEN ACCESS BECOMES AVAILABLE?");
            activityIndicator.setVisibility(View.GONE);
            notifyButton.setVisibility(View.VISIBLE);
        }

        // Each update sets a new listener in place of the old one, so a click always captures the
        // parent and venue from the latest update.
        notifyButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick(final View v) {
                        PriveAnalytics.track("Venue - Notify Me button pressed");

                        // The started callback swaps the button for the spinner. Each failure path
                        // swaps them back so the user can press again.
                        API.requestVenue(venue.realmGet$id()).additionalTimeout(2).onRequestStarted(
                                new APIRequest.RequestStarted() {
                                    @Override
                                    public void callback() {
                                        activityIndicator.setVisibility(VISIBLE);
                                        notifyButton.setVisibility(GONE);
                                    }
                                }
                        ).onNetworkUnavailable(
                                new APIRequest.NetworkUnavailable() {
                                    @Override
                                    public void callback() {
                                        activityIndicator.setVisibility(GONE);
                                        notifyButton.setVisibility(VISIBLE);

                                        new NetworkUnavailable(parent.getRoot()).show();
                                    }
                                }
                        ).onTimeout(
                                new APIRequest.TimeoutResponse() {
                                    @Override
                                    public void callback() {
                                        activityIndicator.setVisibility(GONE);
                                        notifyButton.setVisibility(VISIBLE);

                                        new ConnectionTimeout(parent.getRoot()).show();
                                    }
                                }
                        ).onError(
                                new APIRequest.ErrorResponse() {
                                    @Override
                                    public void callback(int statusCode, Throwable error, byte[] errorResponse, String errorMessage) {
                                        activityIndicator.setVisibility(GONE);
                                        notifyButton.setVisibility(VISIBLE);
                                    }
                                }
                        ).onSuccessJSONObject(
                                new APIRequest.SuccessJSONObjectResponse() {
                                    @Override
                                    public void callback(final JSONObject data) {
                                        // The success callback moves to the UI thread through the
                                        // parent's root before touching Realm and the views. The
                                        // write is wrapped in a transaction because Realm objects
                                        // can only be changed inside one.
                                        parent.getRoot().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                realm.beginTransaction();
                                                venue.realmSet$requested(true);
                                                realm.commitTransaction();

                                                Profile.update(data);

                                                // The button stays GONE from onRequestStarted, so
                                                // after success only the text changes and the
                                                // spinner is hidden.
                                                textLabel.setText(R.string.venueYouWillBeNotified);
                                                activityIndicator.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                        );
                    }
                }

        );
    }
}
