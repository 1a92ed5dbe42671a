/*
 * Help and FAQ screen: it shows a build label, opens a support message composer through the
 * Intercom client, and starts the terms-of-use and privacy-policy activities with slide
 * animations. It registers on the app event bus in onCreate and unregisters in onDestroy, so its
 * handlers toggle the offline banner and present redeemed-entrance views while the screen is
 * alive.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.squareup.otto.Subscribe;

import io.intercom.android.sdk.Intercom;

public class ActivityHelpFaq extends Activity {
    private FrameLayout frameNoConnection;
    private TextView versionLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_faq);
        PriveAnalytics.screen("Help & FAQ");

        frameNoConnection = (FrameLayout)findViewById(R.id.frameNoConnection);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        AppDelegate.getBus().register(this);

        versionLabel = (TextView) findViewById(R.id.versionLabel);
        // Stays empty unless the global environment is staging, so only staging builds get an
        // extra line naming the chosen environment.
        String environment = "";

        if (Constants.GlobalEnvironment == Constants.EnvironmentType.STAGING) {
            // For example, a staging build with production chosen appends "\nEnvironment:
            // PRODUCTION".
            environment = "\nEnvironment: " + ((Constants.ChosenEnvironment == Constants.EnvironmentType.STAGING) ? "STAGING" : "PRODUCTION");
        }

        versionLabel.setText("Build Version 1.17" + environment + "\nAll Rights Reserved Examplecorp, LLC");
    }

    @Override
    protected void onDestroy() {
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
        PriveAnalytics.track("HelpFaq - back button pressed");
    }

    public void contactSupport(View v) {
        // Opens the support composer from the SDK's client singleton; no result comes back to this
        // activity.
        Intercom.client().displayMessageComposer();
        PriveAnalytics.track("HelpFaq - contact support button pressed");
    }

    public void termsOfUse(View v) {
        Intent intent = new Intent(this,ActivityTermsOfUse.class);
        startActivity(intent);
        // The new screen slides in from the bottom; the exit animation matches the slide-down used
        // by close and back.
        overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);

        PriveAnalytics.track("HelpFaq - Terms of Use button pressed");
    }

    public void privacyPolicy(View v) {
        Intent intent = new Intent(this,ActivityPrivacyPolicy.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);

        PriveAnalytics.track("HelpFaq - Privacy Policy button pressed");
    }

    public void close(View v) {
        finish();
        // Closing only finishes this screen with the slide-down animation and then logs the press.
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
        PriveAnalytics.track("HelpFaq - close button pressed");
    }

    @Subscribe public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification){
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
    }
}
