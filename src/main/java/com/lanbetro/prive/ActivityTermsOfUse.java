/*
 * Shows terms HTML from API.getTermsOfService in a WebView with black text, for reading only.
 * Loading is guarded by the loaded flag, which is set only on success. startLoading runs from
 * onCreate and again whenever the bus reports that the connection came back while nothing has
 * loaded yet, so a failed or offline first attempt is retried. Back and close both return result
 * code 2 with "accepted" false. The activity also subscribes to entrances-redeemed notifications
 * and presents a view for each one.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTermsOfUse extends Activity {

    private WebView webView;
    private FrameLayout frameNoConnection;
    /**
     * Becomes true only after the HTML is in the WebView; while false, each reconnect event
     * triggers another load.
     */
    private boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        PriveAnalytics.screen("Terms of Use");

        frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        AppDelegate.getBus().register(this);

        webView = (WebView) findViewById(R.id.logOutButton);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.setVerticalScrollBarEnabled(false);
        webView.setAlpha(0);

        startLoading();
    }

    @Override
    protected void onDestroy() {
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Does nothing once loaded. When offline it shows the error HUD without sending a request;
     * otherwise it fetches the HTML, with the spinner shown from onRequestStarted and dismissed in
     * every other callback.
     */
    private void startLoading() {
        if (!loaded) {
            if (!NetworkUtil.isConnected(this)) {
                showError();
            }
            else {
                final KProgressHUD hud = KProgressHUD.create(this);
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setWindowColor(Color.argb(230, 19, 19, 19))
                        .setCancellable(false)
                        .setAnimationSpeed(1);

                API.getTermsOfService()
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
                                new DialogNetworkUnavailable(ActivityTermsOfUse.this).show();
                            }
                        })
                        .onTimeout(new APIRequest.TimeoutResponse() {
                            @Override
                            public void callback() {
                                hud.dismiss();
                                new DialogConnectionTimeout(ActivityTermsOfUse.this).show();
                            }
                        })
                        .onError(new APIRequest.ErrorResponse() {
                            @Override
                            public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                                hud.dismiss();

                                showError();

                                // The status code is the only detail tracked, as "API response
                                // status code: " followed by the number.
                                PriveAnalytics.track("Terms of Use - html loading error", new Properties().putValue("error", "API response status code: " + statusCode));
                            }
                        })
                        .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                            @Override
                            public void callback(JSONObject data) {

                                PriveAnalytics.track("Terms of Use - html loaded");

                                hud.dismiss();

                                try {
                                    // The style block is prepended to the server HTML, setting
                                    // body and link text to black.
                                    String styling = "<style>body{font-family:'Proxima Nova';color:black;}a{color:black;}</style>";
                                    String html = data.getString("html");
                                    html = styling + html;

                                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                                    webView.animate().alpha(1).setDuration(500);
                                    // Error, timeout and network paths leave this false, which
                                    // lets the next connectivity change retry the load.
                                    loaded = true;
                                } catch (JSONException e) {
                                    showError();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always leaves this screen, reporting that nothing was accepted.
        finishActivity(false);

        PriveAnalytics.track("Terms of Use - back button pressed");

        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Shows a cancellable HUD with a white "Can't load" label and dismisses it on the UI thread
     * after 3000 ms.
     */
    private void showError() {
        TextView label = new TextView(this);
        label.setText("Can't load Terms of Use");
        label.setTextColor(Color.WHITE);

        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(label)
                .show();

        // The timer is final so the task can cancel it, ending the timer's thread after its single
        // run.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();
                    }
                });
            }
        };
        timer.schedule(task, 3000);
    }

    /**
     * Returns result code 2 with an "accepted" boolean in the extras, then finishes with the
     * slide-down exit animation.
     */
    private void finishActivity(boolean accepted) {
        // accepted true if user accepted them
        Bundle bundle = new Bundle();
        bundle.putBoolean("accepted", accepted);

        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(2, mIntent);
        finish();

        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    public void close(View v) {
        finishActivity(false);

        PriveAnalytics.track("Terms of Use - close button pressed");

        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);

        // A reconnect retries the load only if no HTML has been shown yet.
        if (notification.connected && !loaded) {
            startLoading();
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Builds a view from the notification and presents it over this screen.
        EntrancesRedeemedView view = EntrancesRedeemedView.create(notification, this);
        view.present();
    }

}
