/*
 * Welcome screen that plays a looping background video and offers sign-up and log-in, each opening
 * ActivityLogin with a different "action" extra. In staging and development builds a segmented
 * control switches between that environment and release. The choice is written to
 * Constants.ChosenEnvironment, applied with Constants.setupEnvironment and saved as an int under
 * "chosenEnvType" in shared preferences. Playback pauses in onPause and restarts in onResume once
 * a pause has been recorded.
 */
package com.lanbetro.prive;

import android.animation.Animator;
import android.app.Activity;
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

import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.uihelpers.WelcomeVideoView;
import com.squareup.otto.Subscribe;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityWelcome extends Activity {

    private RelativeLayout blackLayerView;
    private WelcomeVideoView videoView;
    private SegmentedGroup environmentSegmentedControl;
    /**
     * Null until the first onPause; onResume uses it only to tell a return to this screen from the
     * first resume after creation.
     */
    private Integer videoPausePosition;
    private FrameLayout frameNoConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tonight_entrance);

        PriveAnalytics.screen("Welcome");

        blackLayerView = (RelativeLayout) findViewById(R.id.expirationLabel);

        frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        environmentSegmentedControl = (SegmentedGroup) findViewById(R.id.passToView);
        // In staging builds, passToButton stands for staging and map for release; the initial
        // check mirrors the current ChosenEnvironment.
        if (Constants.GlobalEnvironment == Constants.EnvironmentType.STAGING) {
            environmentSegmentedControl.setTintColor(Color.parseColor("#FFFFFFFF"), Color.parseColor("#FF000000"));

            if (Constants.ChosenEnvironment == Constants.EnvironmentType.STAGING) {
                environmentSegmentedControl.check(R.id.passToButton);
            }
            else {
                environmentSegmentedControl.check(R.id.map);
            }


            environmentSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // For example, checking passToButton sets STAGING and checking map sets
                    // RELEASE; setupEnvironment is then called so the new choice takes effect.
                    Constants.ChosenEnvironment = (checkedId == R.id.passToButton) ? Constants.EnvironmentType.STAGING : Constants.EnvironmentType.RELEASE;
                    Constants.setupEnvironment();

                    SharedPreferences sharedPreferences = AppDelegate.getSharedPreferences();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("chosenEnvType", Constants.EnvironmentType.toInteger(Constants.ChosenEnvironment));
                    // commit writes the preference synchronously, so the choice is stored before
                    // the listener returns.
                    editor.commit();
                }
            });
        }
        else if (Constants.GlobalEnvironment == Constants.EnvironmentType.DEVELOPMENT) {
            environmentSegmentedControl.setTintColor(Color.parseColor("#FFFFFFFF"), Color.parseColor("#FF000000"));

            if (Constants.ChosenEnvironment == Constants.EnvironmentType.DEVELOPMENT) {
                environmentSegmentedControl.check(R.id.passToButton);
            }
            else {
                environmentSegmentedControl.check(R.id.map);
            }


            environmentSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    Constants.ChosenEnvironment = (checkedId == R.id.passToButton) ? Constants.EnvironmentType.DEVELOPMENT : Constants.EnvironmentType.RELEASE;
                    Constants.setupEnvironment();

                    SharedPreferences sharedPreferences = AppDelegate.getSharedPreferences();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("chosenEnvType", Constants.EnvironmentType.toInteger(Constants.ChosenEnvironment));
                    editor.commit();
                }
            });
        }
        else {
            // Any other build hides the switch, so the environment cannot be changed from this
            // screen.
            environmentSegmentedControl.setVisibility(View.GONE);
        }

        AppDelegate.getBus().register(this);


        // When "showBlackLayer" is passed, the black cover fades out 500 ms after creation;
        // otherwise it is hidden at once.
        boolean showBlackLayer = getIntent().getBooleanExtra("showBlackLayer", false);
        if (showBlackLayer) {
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blackLayerView.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Set to GONE after the fade so the transparent cover no
                                    // longer lies over the buttons.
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
            timer.schedule(task, 500);
        }
        else {
            blackLayerView.setVisibility(View.GONE);
        }

        videoView = (WelcomeVideoView) findViewById(R.id.permissionLocationPopup);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set once the player is prepared, so the background video repeats
                // without end.
                mp.setLooping(true);
            }
        });

        // The video comes from the app's own resources, addressed by an android.resource URI made
        // from the package name and a resource id.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/2131165189");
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

        // Only the fact that a position was recorded is used later; onResume restarts playback
        // without seeking.
        videoPausePosition = videoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped on the first resume after onCreate, which has already started playback.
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
     * Sign-up and log-in open the same activity and differ only in the "action" extra ("signup" or
     * "login").
     */
    public void signUp(View v) {
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.putExtra("action", "signup");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_out_to_right, R.anim.tooltip_enter);
    }

    public void logIn(View v) {
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.putExtra("action", "login");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_out_to_right, R.anim.tooltip_enter);
    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        // Bus callback that toggles the offline banner to match the reported connection state.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }
}
