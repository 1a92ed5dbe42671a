/*
 * Fetches privacy-policy HTML from the API and shows it in a transparent WebView that fades in
 * once loaded. The loaded flag gates startLoading: it runs in onCreate and again on each reconnect
 * event until a load succeeds. Failures show a short self-dismissing message or a network/timeout
 * dialog. Every exit path goes through finishActivity, which returns result code 2 with an
 * "accepted" boolean so the caller can tell acceptance from dismissal.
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

public class ActivityPrivacyPolicy extends Activity {

    private FrameLayout frameNoConnection;
    /**
     * Set only after HTML is rendered successfully. While it is false, a reconnect triggers
     * another load.
     */
    private boolean loaded = false;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);
        PriveAnalytics.screen("Privacy Policy");

        frameNoConnection = (FrameLayout)findViewById(R.id.containerView);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        AppDelegate.getBus().register(this);

        webView = (WebView) findViewById(R.id.logOutButton);
        // JavaScript stays off and the view starts fully transparent with a transparent
        // background, so nothing shows until the content fades in.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(0x00000000);
        // Renders in a software layer, which is required for the transparent background.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setVerticalScrollBarEnabled(false);
        webView.setAlpha(0.0f);

        startLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDelegate.getBus().unregister(this);
    }

    private void startLoading() {
        if(!loaded) {
            // The spinner cannot be cancelled. It appears when the request starts and is dismissed
            // in every outcome callback.
            final KProgressHUD hud = KProgressHUD.create(this);
            hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setWindowColor(Color.argb(230, 19, 19, 19))
                    .setCancellable(false)
                    .setAnimationSpeed(1);

            API.getPrivacyPolicy()
                    .onRequestStarted(new APIRequest.RequestStarted() {
                        @Override
                        public void callback() {
                            hud.show();
                        }
                    }).onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                @Override
                public void callback() {
                    hud.dismiss();
                    new DialogNetworkUnavailable(ActivityPrivacyPolicy.this).show();
                }
            }).onTimeout(new APIRequest.TimeoutResponse() {
                @Override
                public void callback() {
                    hud.dismiss();
                    new DialogConnectionTimeout(ActivityPrivacyPolicy.this).show();
                }
            }).onError(new APIRequest.ErrorResponse() {
                @Override
                public void callback(int statusCode, Throwable throwable, byte[] responseBody, String errorMessage) {
                    hud.dismiss();
                    showError();
                    // Logs the HTTP status code with the failure.
                    PriveAnalytics.track("PrivacyPolicy - html loading error", new Properties().putValue("error", "API response status code: " + statusCode));
                }
            }).onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                @Override
                public void callback(JSONObject response) {
                    PriveAnalytics.track("PrivacyPolicy - html loaded");
                    hud.dismiss();
                    try {
                        // Prepends a style block that sets font and black text and links before
                        // the returned HTML. A missing "html" key throws JSONException and shows
                        // the error.
                        String html = "<style>body{font-family:'Proxima Nova';color:black;}a{color:black;}</style>" + response.getString("html");
                        // A null base URL means relative links in the HTML are not resolved
                        // against any site.
                        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                        webView.animate().alpha(1.0f).setDuration(500);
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
        // Skips super.onBackPressed so that the result is set inside finishActivity before the
        // activity closes.
        finishActivity(false);
        PriveAnalytics.track("PrivacyPolicy - back button pressed");
        this.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Shows a cancellable HUD containing only the error text. A Timer dismisses it on the UI
     * thread after 3000 ms and then cancels itself to end its thread.
     */
    private void showError() {
        TextView errorView = new TextView(this);
        errorView.setText("Can't load Privacy Policy");
        errorView.setTextColor(Color.WHITE);
        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(errorView)
                .show();
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    public void run() {
                        hud.dismiss();
                    }
                });
            }
        };
        timer.schedule(timerTask, 3000);
    }

    public void accept(View view) {
        PriveAnalytics.track("PrivacyPolicy - accept button pressed");
        finishActivity(true);
    }

    /**
     * setResult must come before finish to be delivered. The caller reads result code 2 and the
     * "accepted" extra.
     */
    private void finishActivity(boolean accepted) {
        Bundle lBundle = new Bundle();
        lBundle.putBoolean("accepted", accepted);
        Intent lIntent = new Intent();
        lIntent.putExtras(lBundle);
        setResult(2, lIntent);
        this.finish();
        this.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    public void close(View view) {
        finishActivity(false);
        PriveAnalytics.track("PrivacyPolicy - close button pressed");
        this.overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Subscribe
    public void handleNetworkStatusChanged(final Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
        // Retries only when the connection returns and no load has succeeded yet.
        if(notification.connected && !loaded) {
            startLoading();
        }
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
    }
}
