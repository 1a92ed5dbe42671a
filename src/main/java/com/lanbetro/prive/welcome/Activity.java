/*
 * Runs the welcome screen. It plays a bundled video on a loop, shows a banner while the device is
 * offline, and offers sign-up and log-in buttons that both open the login screen with a different
 * "action" extra. Staging and development builds also show a two-option switch that changes the
 * chosen environment and saves it to shared preferences. The activity registers on the app's Otto
 * bus in onCreate and unregisters in onDestroy, so network status events update the banner only
 * while it exists. When launched with showBlackLayer, a black overlay fades out shortly after
 * start.
 */
package com.lanbetro.prive.welcome;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.uihelpers.WelcomeVideoView;
import com.squareup.otto.Subscribe;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Timer;
import java.util.TimerTask;

public class Activity extends android.app.Activity  {

    private WelcomeVideoView videoView;
    /**
     * Holds the playback position recorded in onPause; onResume uses it only as a null check to
     * tell whether a pause has happened.
     */
    private Integer videoPausePosition;
    private SegmentedGroup environmentSegmentedControl;
    private RelativeLayout blackLayerView;
    private FrameLayout frameNoConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        PriveAnalytics.screen("Welcome");

        blackLayerView = (RelativeLayout) findViewById(R.id.blackLayerView);

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        // Sets the initial banner state from the current connection; later changes arrive through
        // handleNetworkStatusChanged.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        environmentSegmentedControl = (SegmentedGroup) findViewById(R.id.environmentSegmentedControl);
        if (Constants.GlobalEnvironment == Constants.EnvironmentType.STAGING) {
            environmentSegmentedControl.setTintColor(Color.parseColor("#FFFFFFFF"), Color.parseColor("#FF000000"));
            // The switch has only a staging and a release button; the development branch below
            // reuses the staging button to stand for DEVELOPMENT.
            environmentSegmentedControl.check((Constants.ChosenEnvironment == Constants.EnvironmentType.STAGING) ? R.id.envStaging : R.id.envRelease);
            environmentSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    Constants.ChosenEnvironment = (i == R.id.envStaging) ? Constants.EnvironmentType.STAGING : Constants.EnvironmentType.RELEASE;
                    Constants.setupEnvironment();
                    SharedPreferences prefs = AppDelegate.getSharedPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("chosenEnvType", Constants.EnvironmentType.toInteger(Constants.ChosenEnvironment));
                    // commit writes the preference synchronously, so the chosen environment is
                    // saved before the listener returns.
                    editor.commit();
                }
            });
        }else if (Constants.GlobalEnvironment == Constants.EnvironmentType.DEVELOPMENT) {
            environmentSegmentedControl.setTintColor(Color.parseColor("#FFFFFFFF"), Color.parseColor("#FF000000"));
            environmentSegmentedControl.check((Constants.ChosenEnvironment == Constants.EnvironmentType.DEVELOPMENT) ? R.id.envStaging : R.id.envRelease);
            environmentSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    Constants.ChosenEnvironment = (i == R.id.envStaging) ? Constants.EnvironmentType.DEVELOPMENT : Constants.EnvironmentType.RELEASE;
                    Constants.setupEnvironment();
                    SharedPreferences prefs = AppDelegate.getSharedPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("chosenEnvType", Constants.EnvironmentType.toInteger(Constants.ChosenEnvironment));
                    editor.commit();
                }
            });
        }else {
            environmentSegmentedControl.setVisibility(View.GONE);
        }

        // Registration must happen before any status event can reach handleNetworkStatusChanged;
        // onDestroy undoes it.
        AppDelegate.getBus().register(this);

        if (getIntent().getBooleanExtra("showBlackLayer", false)) {
            final Timer timer = new Timer();
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task makes this a one-shot timer and ends its
                    // background thread after this run.
                    timer.cancel();
                    // TimerTask runs off the main thread, so the view animation has to be posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blackLayerView.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Setting the overlay to GONE after the fade removes it from
                                    // layout, instead of leaving an invisible view on top of the
                                    // screen.
                                    blackLayerView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        }
                    });
                }
            };
            // The overlay stays fully black for 500 ms, then fades over another 500 ms.
            timer.schedule(t, 500);
        } else {
            blackLayerView.setVisibility(View.GONE);
        }

        videoView = (WelcomeVideoView)findViewById(R.id.videoView);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set on each prepare, so the video restarts by itself when it ends.
                mp.setLooping(true);
            }
        });
        // Builds an android.resource URI from the package name and the raw resource id, which
        // plays the video bundled in the app.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash_720p);
        videoView.setVideoURI(video);
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        PriveAnalytics.track("App close");
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
        videoPausePosition = videoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // videoPausePosition is non-null only after onPause has run, so the first onResume after
        // onCreate does not start the video a second time.
        if (videoPausePosition != null) {
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * The View parameter gives this method a click handler signature. It differs from logIn only
     * in the "action" extra, "signup", passed to the shared login activity.
     */
    public void signUp(View v) {
        Intent i = new Intent(this, com.lanbetro.prive.welcome.login.Activity.class);
        i.putExtra("action", "signup");
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void logIn(View v) {
        Intent i = new Intent(this, com.lanbetro.prive.welcome.login.Activity.class);
        i.putExtra("action", "login");
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }


    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged ns) {
        frameNoConnection.setVisibility(ns.connected ? View.GONE : View.VISIBLE);
    }
}
