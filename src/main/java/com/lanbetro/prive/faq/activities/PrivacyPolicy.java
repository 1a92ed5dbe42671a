/*
 * Fetches the privacy policy HTML from the API and shows it in a WebView. A blocking spinner
 * covers the request, and a short error overlay appears on failure. startLoading does nothing once
 * loaded is true, and loaded is set only after a page is shown, so a NetworkStatusChanged event
 * that reports a connection retries the load after a failure. Back, close and accept all end the
 * screen through finishActivity. It returns result code 2 with an "accepted" flag that is true
 * only for accept.
 */
package com.lanbetro.prive.faq.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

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
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPolicy extends Activity {

    private FrameLayout frameNoConnection;
    private WebView webView;
    /**
     * Becomes true only after the HTML has been parsed and handed to the WebView; it keeps
     * startLoading from loading the page again.
     */
    private boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        PriveAnalytics.screen("Privacy Policy");

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        AppDelegate.getBus().register(this);

        webView = (WebView) findViewById(R.id.webView);
        // Scripts in the fetched HTML do not run.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
        webView.setVerticalScrollBarEnabled(false);
        // Starts invisible; the success callback fades it in once content is loaded.
        webView.setAlpha(0f);

        startLoading();
    }

    @Override
    protected void onDestroy() {
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    private void startLoading() {
        if (!loaded) {
            // Not cancellable, so the user cannot dismiss it while the request runs; the window is
            // dark gray at alpha 230 of 255, about 90 percent opaque.
            final KProgressHUD hud = KProgressHUD.create(this);
            hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setWindowColor(Color.argb(230, 19, 19, 19))
                    .setCancellable(false)
                    .setAnimationSpeed(1);

            // The HUD is shown only once the request reports that it has started, and every
            // outcome callback below dismisses it before doing anything else.
            API.getPrivacyPolicy()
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
                            new NetworkUnavailable(PrivacyPolicy.this).show();
                        }
                    })
                    .onTimeout(new APIRequest.TimeoutResponse() {
                        @Override
                        public void callback() {
                            hud.dismiss();
                            new ConnectionTimeout(PrivacyPolicy.this).show();
                        }
                    })
                    .onError(new APIRequest.ErrorResponse() {
                        @Override
                        public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                            hud.dismiss();
                            // loaded stays false here, so a later connected event triggers another
                            // attempt.
                            showError();
                            PriveAnalytics.track("PrivacyPolicy - html loading error", new Properties().putValue("error", "API response status code: " + statusCode));
                        }
                    })
                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        @Override
                        public void callback(JSONObject data) {
                            PriveAnalytics.track("PrivacyPolicy - html loaded");
                            // Dismissed before parsing, so a missing or non-string "html" field
                            // still clears the spinner before showError adds its own overlay.
                            hud.dismiss();
                            try {
                                // The prepended style block makes body text and links black and
                                // sets a font family ahead of the server's markup.
                                String styledHtml = "<style>body{font-family:'Proxima Nova';color:black;}a{color:black;}</style>" + data.getString("html");
                                webView.loadDataWithBaseURL(null, styledHtml, "text/html", "UTF-8", null);

                                // Fades from the alpha 0 set in onCreate to fully visible over 500
                                // ms.
                                webView.animate().alpha(1f).setDuration(500);
                                loaded = true;
                            } catch (JSONException e) {
                                showError();
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {

        // finishActivity sets the result and calls finish itself, so super.onBackPressed is not
        // called.
        finishActivity(false);
        PriveAnalytics.track("PrivacyPolicy - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    private void showError() {
        TextView label = new TextView(this);
        label.setText("Can't load Privacy Policy");
        label.setTextColor(Color.WHITE);

        // Cancellable, so a tap can close it early; otherwise the timer below closes it after 3000
        // ms, showing the label as the HUD's content.
        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(label)
                .show();

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask(){
            @Override
            public void run() {
                // Cancelling the Timer ends its background thread after this single run.
                timer.cancel();
                // TimerTask runs on the Timer's own thread, and the HUD is a view, so the
                // dismissal is posted to the UI thread.
                PrivacyPolicy.this.runOnUiThread(new Runnable(){
                    public void run(){
                        hud.dismiss();
                    }
                });
            }
        };
        timer.schedule(timerTask, 3000);
    }

    public void accept(View v) {
        PriveAnalytics.track("PrivacyPolicy - accept button pressed");
        finishActivity(true);
    }

    /**
     * success is true only when called from accept; back and close pass false. A caller that
     * started this screen for a result receives code 2 with the extra "accepted" holding that
     * flag.
     */
    private void finishActivity(boolean success) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("accepted", success);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(2, mIntent);

        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    public void close(View v) {
        finishActivity(false);
        PriveAnalytics.track("PrivacyPolicy - close button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
        // Retries only when the new status is connected and no page has loaded yet, so
        // reconnecting after a successful load does nothing.
        if (notification.connected && !loaded) {
            startLoading();
        }
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Shows the redeemed-entrances view over this screen when that notification is posted on
        // the bus.
        EntrancesRedeemedView.create(notification, this).present();
    }

}
