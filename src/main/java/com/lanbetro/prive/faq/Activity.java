/*
 * Shows the help screen: a build and environment label, buttons that open the support message
 * composer, the terms of use and privacy policy screens, or close the screen, plus a no-connection
 * banner. The banner's visibility comes from NetworkUtil when the screen is created. After that,
 * NetworkStatusChanged events from the app bus keep it current. The activity joins the bus in
 * onCreate and leaves it in onDestroy. Each button press is reported to PriveAnalytics.
 */
package com.lanbetro.prive.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.faq.activities.PrivacyPolicy;
import com.lanbetro.prive.faq.activities.TermsOfUse;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.squareup.otto.Subscribe;

import io.intercom.android.sdk.Intercom;

public class Activity extends android.app.Activity {

    private FrameLayout frameNoConnection;
    private TextView versionLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_faq);
        PriveAnalytics.screen("Help & FAQ");

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);
        // The bus handlers below use frameNoConnection, so it is looked up before registering; the
        // matching unregister happens in onDestroy.
        AppDelegate.getBus().register(this);

        // On debug/staging build it shows current environment
        versionLabel = (TextView) findViewById(R.id.versionLabel);

        // Stays empty unless the build is staging or development, so a production build shows only
        // the version line and the rights line.
        String versionLabelText = "";
        if(Constants.GlobalEnvironment == Constants.EnvironmentType.STAGING || Constants.GlobalEnvironment == Constants.EnvironmentType.DEVELOPMENT) {
            if (Constants.ChosenEnvironment == Constants.EnvironmentType.DEVELOPMENT)
                versionLabelText = "\nEnvironment: " + "DEVELOPMENT";
            else if (Constants.ChosenEnvironment == Constants.EnvironmentType.STAGING)
                versionLabelText = "\nEnvironment: " + "STAGING";
            else
                versionLabelText = "\nEnvironment: " + "PRODUCTION";
        }

        // Appending copyright info and version label
        versionLabelText = "Build Version 1.17" + versionLabelText + "\n" + "All Rights Reserved Example Corp";
        // Example: on a staging build with ChosenEnvironment set to DEVELOPMENT, the label reads
        // "Build Version 1.17", then "Environment: DEVELOPMENT", then the rights line, each on its
        // own line.
        versionLabel.setText(versionLabelText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The enter animation is 0, so only this screen's top-to-bottom exit plays; it follows the
        // finish done by super so that it applies to this exit.
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
        PriveAnalytics.track("HelpFaq - back button pressed");
    }

    /**
     * Takes a View so it can serve as a click handler; the other button methods below share this
     * signature.
     */
    public void contactSupport(View v) {
        Intercom.client().displayMessageComposer();
        PriveAnalytics.track("HelpFaq - contact support button pressed");
    }

    public void termsOfUse(View v) {
        Intent intent = new Intent(this, TermsOfUse.class);
        startActivity(intent);
        // The incoming screen slides up from the bottom, while this one is given the top-to-bottom
        // animation.
        overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
        PriveAnalytics.track("HelpFaq - Terms of Use button pressed");
    }

    public void privacyPolicy(View v) {
        Intent intent = new Intent(this, PrivacyPolicy.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_from_bottom_to_top, R.anim.activity_from_top_to_bottom);
        PriveAnalytics.track("HelpFaq - Privacy Policy button pressed");
    }

    public void close(View v) {
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
        PriveAnalytics.track("HelpFaq - close button pressed");
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate so the bus stops delivering events to a destroyed
        // activity.
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
    }

}
