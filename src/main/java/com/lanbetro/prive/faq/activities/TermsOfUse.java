/*
 * Fetches the terms of use HTML from the API and displays it in a WebView. A spinner covers the
 * request, and a short-lived error overlay appears when the page cannot load. startLoading first
 * checks connectivity and shows the error at once when offline. The loaded flag becomes true only
 * after a page is shown, so until then each NetworkStatusChanged event that reports a connection
 * retries. Back and close both end the screen through finishActivity, which here always returns
 * result code 2 with "accepted" set to false.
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

public class TermsOfUse extends Activity {

    private FrameLayout frameNoConnection;
    private WebView webView;
    /**
     * Set true only inside the success callback after parsing; while it is false, startLoading may
     * run again.
     */
    private boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        PriveAnalytics.screen("Terms of Use");

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        AppDelegate.getBus().register(this);

        webView = (WebView) findViewById(R.id.webView);
        // Scripts in the returned markup stay disabled.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
        webView.setVerticalScrollBarEnabled(false);
        // Hidden until content is loaded; the success callback fades it in.
        webView.setAlpha(0f);

        startLoading();
    }

    private void startLoading() {
        if (!loaded) {

            // Offline: show an error instead of requesting the page
            if (!NetworkUtil.isConnected(this)) {
                // loaded stays false, so a later connected event in handleNetworkStatusChanged
                // starts the request.
                showError();

            } else {
                final KProgressHUD hud = KProgressHUD.create(this);
                // Not cancellable while the request is in flight; the window is dark gray at alpha
                // 230 of 255.
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setWindowColor(Color.argb(230, 19, 19, 19))
                        .setCancellable(false)
                        .setAnimationSpeed(1);

                // hud.show runs only once the request reports that it has started; each outcome
                // callback dismisses the HUD first.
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
                                new NetworkUnavailable(TermsOfUse.this).show();
                            }
                        })
                        .onTimeout(new APIRequest.TimeoutResponse() {
                            @Override
                            public void callback() {
                                hud.dismiss();
                                new ConnectionTimeout(TermsOfUse.this).show();
                            }
                        })
                        .onError(new APIRequest.ErrorResponse() {
                            @Override
                            public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                                hud.dismiss();
                                // Leaves loaded false, so the next connected event retries.
                                showError();
                                PriveAnalytics.track("Terms of Use - html loading error", new Properties().putValue("error", "API response status code: " + statusCode));
                            }
                        })
                        .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                            @Override
                            public void callback(JSONObject data) {
                                PriveAnalytics.track("Terms of Use - html loaded");
                                // The spinner goes away before parsing, so a JSONException from a
                                // missing "html" key leaves only the error overlay on screen.
                                hud.dismiss();
                                try {
                                    // A style block that sets black text and links and a font
                                    // family is placed in front of the server's HTML.
                                    String styledHtml = "<style>body{font-family:'Proxima Nova';color:black;}a{color:black;}</style>" + data.getString("html");
                                    webView.loadDataWithBaseURL(null, styledHtml, "text/html", "UTF-8", null);

                                    // Goes from the alpha 0 set in onCreate up to 1 over 500 ms.
                                    webView.animate().alpha(1f).setDuration(500);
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
    protected void onDestroy() {
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finishActivity handles the result and the finish, so super.onBackPressed is not called.
        finishActivity(false);
        PriveAnalytics.track("Terms of Use - back button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    private void showError() {
        TextView label = new TextView(this);
        label.setText("Can't load Terms of Use");
        label.setTextColor(Color.WHITE);

        final KProgressHUD hud = KProgressHUD.create(this);
        // Cancellable, with the label as its content; the timer below removes it after 3000 ms if
        // the user has not already.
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
                // The Timer runs this task once; cancelling it ends the Timer's thread.
                timer.cancel();
                // The task runs on the Timer thread, so the view dismissal is posted to the UI
                // thread.
                TermsOfUse.this.runOnUiThread(new Runnable(){
                    public void run(){
                        hud.dismiss();
                    }
                });
            }
        };
        timer.schedule(timerTask, 3000);
    }

    /**
     * Stores success under "accepted" and sets result code 2 before finishing; in this class both
     * callers pass false.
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
        PriveAnalytics.track("Terms of Use - close button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
        // Only a connected status with nothing loaded yet starts a new attempt, and startLoading
        // checks loaded again.
        if (notification.connected && !loaded) {
            startLoading();
        }
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Presents the redeemed-entrances view on top of this screen when the bus posts that
        // notification.
        EntrancesRedeemedView.create(notification, this).present();
    }

}
