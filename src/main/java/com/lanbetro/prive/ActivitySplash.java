/*
 * Shows a splash screen that fades the logo letters in and out while it decides which screen to
 * open next. Everything starts in the map fragment's ready callback. An authorized user gets a
 * token refresh and a data sync, which set one of two flags. When the logo animation ends, those
 * flags choose main, login, or a loading state that polls every 500 ms until a flag is set. Every
 * delay is a one-shot Timer that cancels itself and posts back to the UI thread, and a back press
 * sets a flag that stops any pending navigation.
 */
package com.lanbetro.prive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.Profile;

import java.util.Timer;
import java.util.TimerTask;

public class ActivitySplash extends FragmentActivity {
    /**
     * Spinner and label start transparent and only fade in when the sync outlasts the first full
     * logo animation.
     */
    ProgressBar stillLoadingIndicator;
    TextView stillLoadingLabel;

    /**
     * The five letters are faded in turn with a 250 ms stagger; only the last one in a sequence
     * carries a completion handler.
     */
    ImageView letterP;
    ImageView letterR;
    ImageView letterI;
    ImageView letterV;
    ImageView letterE;

    /**
     * Its getMapAsync callback is what starts the whole splash flow, and the GoogleMap it delivers
     * is never used here.
     */
    SupportMapFragment mDummyMapInitializer;

    /**
     * Set when the sync ends authorized, or at once when there is no network; it is read by the
     * animation callbacks and by the poll loop, and never reset.
     */
    boolean downloadDataCompleted = false;
    /**
     * Every navigation path checks this, so a splash closed with back does not go on to open
     * another screen.
     */
    boolean splashWasClosedManually = false;

    /**
     * Set after Profile.logout() when the token refresh or the sync ends unauthorized; it routes
     * the user to login instead of main.
     */
    private boolean downloadCompletedAndMarkedAsUnauthorized = false;

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        stillLoadingIndicator = (ProgressBar) findViewById(R.id.stillLoadingIndicator);
        // SRC_IN tints the indeterminate spinner drawable with the white color resource.
        stillLoadingIndicator.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.intercom_composer_white), PorterDuff.Mode.SRC_IN);
        stillLoadingLabel = (TextView) findViewById(R.id.stillLoadingLabel);
        stillLoadingIndicator.setAlpha(0.0f);
        stillLoadingLabel.setAlpha(0.0f);

        letterP = (ImageView) findViewById(R.id.logo_p);
        letterR = (ImageView) findViewById(R.id.logo_r);
        letterI = (ImageView) findViewById(R.id.logo_i);
        letterV = (ImageView) findViewById(R.id.logo_v);
        letterE = (ImageView) findViewById(R.id.logo_e);

        // Letters start transparent so the first animation fades them in from nothing.
        letterP.setAlpha(0.0f);
        letterR.setAlpha(0.0f);
        letterI.setAlpha(0.0f);
        letterV.setAlpha(0.0f);
        letterE.setAlpha(0.0f);

        // The layout must hold a SupportMapFragment with id map, or this cast and the call below
        // fail and nothing else runs.
        mDummyMapInitializer = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mDummyMapInitializer.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // When authorized, the network work and the logo animation run in parallel; the
                // animation's end handler reads whichever flag the network work has set by then.
                if (API.isAuthorized()) {
                    // With no network the sync is skipped and treated as done, so the animation
                    // ends straight in showMain.
                    if (!API.isInternetAvailable(ActivitySplash.this)) {
                        downloadDataCompleted = true;
                    } else {
                        // The sync runs only after the token refresh succeeds; a not-authorized
                        // refresh logs out and takes the login route without syncing.
                        API.refreshAccessToken(new API.APIRequestSimpleCompletionHandler() {
                            public void callback() {
                                Parser.allForAuthedUser(new Parser.ParserCompletionHandler() {
                                    @Override
                                    public void callback() {
                                        // A 401 during the sync ends the session: go to login.
                                        if (API.isAuthorized()) {
                                            downloadDataCompleted = true;
                                        } else {
                                            Profile.logout();
                                            downloadCompletedAndMarkedAsUnauthorized = true;
                                        }
                                    }
                                });
                            }
                        }, new APIRequest.NotAuthorizedResponse() {
                            public void callback() {
                                Profile.logout();
                                downloadCompletedAndMarkedAsUnauthorized = true;
                            }
                        });
                    }

                    // Wraps showMain in runOnUiThread and skips it if back was pressed.
                    final AnimateLetterCompletionHandler goToMain = new AnimateLetterCompletionHandler() {
                        public void callback() {
                            if (!splashWasClosedManually) {
                                ActivitySplash.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        showMain();
                                    }
                                });
                            }
                        }
                    };

                    // With a 1000 ms start delay, P fades in at 1000 ms, E starts fading out at
                    // 4000 ms, and this handler runs at about 5000 ms.
                    animateLogo(1000, new AnimateLetterCompletionHandler() {
                        public void callback() {
                            if (downloadDataCompleted) {
                                goToMain.callback();
                            } else if (downloadCompletedAndMarkedAsUnauthorized) {
                                if (!splashWasClosedManually) {
                                    showWelcome();
                                }
                            } else {
                                // Neither flag is set yet, so the letters fade back in, and only
                                // then do the spinner appear and the polling start.
                                logoAnimateIn(new AnimateLetterCompletionHandler() {
                                    public void callback() {
                                        showStillLoading();
                                        checkIfDownloadDataCompleted();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Not authorized at launch: no network work is done, and the only destination
                    // is the login screen.
                    final AnimateLetterCompletionHandler goToWelcome = new AnimateLetterCompletionHandler() {
                        public void callback() {
                            if (!splashWasClosedManually) {
                                ActivitySplash.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        showWelcome();
                                    }
                                });
                            }
                        }
                    };


                    // A caller can pass withoutAnimation to skip the logo and open login at once.
                    Boolean withoutAnimation = getIntent().getBooleanExtra("withoutAnimation", false);

                    if (withoutAnimation) {
                        goToWelcome.callback();
                    } else {
                        animateLogo(1000, new AnimateLetterCompletionHandler() {
                            public void callback() {
                                if (!splashWasClosedManually) {
                                    goToWelcome.callback();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * One poll step: a 500 ms one-shot timer, then a flag check on the UI thread that either
     * schedules the next step or hides the spinner and fades the letters out. The AsyncTask only
     * hosts the timer setup.
     */
    void checkIfDownloadDataCompleted() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        ActivitySplash.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((downloadDataCompleted || downloadCompletedAndMarkedAsUnauthorized) == false) {
                                    checkIfDownloadDataCompleted();
                                } else {
                                    hideStillLoading();

                                    logoAnimateOut(new AnimateLetterCompletionHandler() {
                                        public void callback() {
                                            // The flags and the back-press flag are read again
                                            // after the fade-out, so a back press during the fade
                                            // still cancels navigation.
                                            if (downloadDataCompleted && !splashWasClosedManually) {
                                                showMain();
                                            } else if (downloadCompletedAndMarkedAsUnauthorized && !splashWasClosedManually) {
                                                showWelcome();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                };
                timer.schedule(task, 500);
            }
        });
    }

    /**
     * Picks the next screen in order: ToS, then region picker, then main. For example,
     * customer_tos 5 against an accepted value of 3 opens the ToS screen with its close button
     * hidden; a missing stored value counts as 0, so the ToS screen is never forced then.
     */
    void showMain() {
        SharedPreferences sharedPref = AppDelegate.getSharedPreferences();
        Log.e("legalDocs", "server date: " + sharedPref.getInt("customer_tos", 0));
        Log.e("legalDocs", "profile date: " + Profile.getTosAcceptedAt());
        boolean needToAcceptNewToS = sharedPref.getInt("customer_tos", 0) > Profile.getTosAcceptedAt();
        Intent mainIntent;
        if (needToAcceptNewToS) {
            mainIntent = new Intent(ActivitySplash.this, com.lanbetro.prive.welcome.tos.Activity.class);
            mainIntent.putExtra("hideCloseButton", true);
        } else if(Profile.getIdRegion() == null) {
            mainIntent = new Intent(ActivitySplash.this, com.lanbetro.prive.regions.Activity.class);
        } else {
            mainIntent = new Intent(ActivitySplash.this, com.lanbetro.prive.main.Activity.class);
        }
        // Forwards at most one push payload so the next screen can act on it; the free shared
        // order check wins when both extras are true.
        mainIntent.putExtra("showBlackLayer", true);
        if(getIntent().getBooleanExtra(Constants.PushTypes.ReceivedFreeSharedOrder.getValue(), false)){
            mainIntent.putExtra(Constants.PushTypes.ReceivedFreeSharedOrder.getValue(), true);
            mainIntent.putExtra("order_id", getIntent().getStringExtra("order_id"));
        } else if(getIntent().getBooleanExtra(Constants.PushTypes.VenueEntrancesBecameAvailable.getValue(), false)){
            mainIntent.putExtra(Constants.PushTypes.VenueEntrancesBecameAvailable.getValue(), true);
            mainIntent.putExtra("venue_id", getIntent().getStringExtra("venue_id"));
        }
        // The splash finishes 500 ms after the start, so the new activity is already up when this
        // one closes; overridePendingTransition(0, 0) turns off the switch animation.
        ActivitySplash.this.startActivity(mainIntent);

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                ActivitySplash.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivitySplash.this.finish();
                    }
                });
            }
        };
        timer.schedule(task, 500);

        overridePendingTransition(0, 0);
    }

    /**
     * Opens the login screen in its login mode, with the same delayed finish and no transition
     * animation as showMain.
     */
    void showWelcome() {
        Intent loginIntent = new Intent(ActivitySplash.this, com.lanbetro.prive.welcome.login.Activity.class);
        loginIntent.putExtra("action", "login");
        loginIntent.putExtra("showBlackLayer", true);
        startActivity(loginIntent);

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                ActivitySplash.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivitySplash.this.finish();
                    }
                });
            }
        };
        timer.schedule(task, 500);

        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed(){
        // The default back handling closes the splash, but its timers keep firing; their callbacks
        // read this flag and skip navigation.
        splashWasClosedManually = true;
        super.onBackPressed();
    }

    /**
     * Offsets are relative to now. Each letter starts 250 ms after the one before it, and the
     * fade-out of P starts 1000 ms after E started fading in. The caller's handler is attached
     * only to E's fade-out, so it runs once after the whole sequence.
     */
    void animateLogo(long delay, final AnimateLetterCompletionHandler complete) {
        long animationDuration = 1000;

        // Letter appearence and disappearance animation intervals:
        long p_in_delay = delay;
        long r_in_delay = p_in_delay + 250;
        long i_in_delay = r_in_delay + 250;
        long v_in_delay = i_in_delay + 250;
        long e_in_delay = v_in_delay + 250;

        long p_out_delay = e_in_delay + 1000;
        long r_out_delay = p_out_delay + 250;
        long i_out_delay = r_out_delay + 250;
        long v_out_delay = i_out_delay + 250;
        long e_out_delay = v_out_delay + 250;

        animateLetter(letterP, true, p_in_delay, animationDuration, null);
        animateLetter(letterR, true, r_in_delay, animationDuration, null);
        animateLetter(letterI, true, i_in_delay, animationDuration, null);
        animateLetter(letterV, true, v_in_delay, animationDuration, null);
        animateLetter(letterE, true, e_in_delay, animationDuration, null);

        animateLetter(letterP, false, p_out_delay, animationDuration, null);
        animateLetter(letterR, false, r_out_delay, animationDuration, null);
        animateLetter(letterI, false, i_out_delay, animationDuration, null);
        animateLetter(letterV, false, v_out_delay, animationDuration, null);
        animateLetter(letterE, false, e_out_delay, animationDuration, complete);
    }

    /**
     * Starts P through E at 0, 250, 500, 750 and 1000 ms, so complete runs about 2000 ms after the
     * call.
     */
    void logoAnimateIn(final AnimateLetterCompletionHandler complete) {
        long animationDuration = 1000;
        long delay = 0;

        animateLetter(letterP, true, delay, animationDuration, null);
        delay += 250;
        animateLetter(letterR, true, delay, animationDuration, null);
        delay += 250;
        animateLetter(letterI, true, delay, animationDuration, null);
        delay += 250;
        animateLetter(letterV, true, delay, animationDuration, null);
        delay += 250;
        animateLetter(letterE, true, delay, animationDuration, complete);
    }

    /**
     * Same staggering as logoAnimateIn but fading to transparent, with complete running about 2000
     * ms later.
     */
    void logoAnimateOut(final AnimateLetterCompletionHandler complete) {
        long animationDuration = 1000;
        long delay = 0;

        animateLetter(letterP, false, delay, animationDuration, null);
        delay += 250;
        animateLetter(letterR, false, delay, animationDuration, null);
        delay += 250;
        animateLetter(letterI, false, delay, animationDuration, null);
        delay += 250;
        animateLetter(letterV, false, delay, animationDuration, null);
        delay += 250;
        animateLetter(letterE, false, delay, animationDuration, complete);
    }

    /**
     * Waits delay on a one-shot timer, then starts the alpha animation on the UI thread. If
     * complete is given, a second timer waits duration and calls it on the UI thread. That timing
     * is taken from the timer, not from the animation's own end. Each timer cancels itself inside
     * its task so its thread ends after the one run.
     */
    void animateLetter(final ImageView letter, final boolean fadeIn, long delay, final long duration, final AnimateLetterCompletionHandler complete) {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                ActivitySplash.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // fadeIn true animates to fully opaque, false to fully transparent.
                        letter.animate().alpha(fadeIn ? 1 : 0).setDuration(duration);

                        // A null handler means no second timer is created for this letter.
                        if (complete == null)
                            return;

                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                ActivitySplash.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        complete.callback();
                                    }
                                });
                            }
                        };
                        timer.schedule(task, duration);
                    }
                });
            }
        };
        timer.schedule(task, delay);
    }

    /**
     * Fades spinner and label in over 500 ms; hideStillLoading reverses it with the same duration.
     */
    void showStillLoading() {
        stillLoadingIndicator.animate().alpha(1).setDuration(500);
        stillLoadingLabel.animate().alpha(1).setDuration(500);
    }

    void hideStillLoading() {
        stillLoadingIndicator.animate().alpha(0).setDuration(500);
        stillLoadingLabel.animate().alpha(0).setDuration(500);
    }

    /**
     * Completion callback used for every chain in this class; animateLetter always invokes it on
     * the UI thread.
     */
    public interface AnimateLetterCompletionHandler {
        void callback();
    }
}
