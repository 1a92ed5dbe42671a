/*
 * Shows the terms of service and handles the user's answer. onCreate requests the terms HTML
 * through API.getTermsOfService and blocks the screen with a spinner while it loads. On success it
 * puts the HTML in the WebView, enables the accept button and, in forced mode, slides up a popup
 * over a grey layer. The hideCloseButton intent extra sets the mode used by onCreate,
 * onBackPressed and accept: in forced mode the user cannot back out, and accepting posts the
 * acceptance and moves on to the regions or main screen; otherwise the screen finishes and returns
 * an accepted flag as its result. The activity is on the app bus between onCreate and onDestroy,
 * so network events can toggle the offline banner.
 */
package com.lanbetro.prive.welcome.tos;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.ConnectionTimeout;
import com.lanbetro.prive.dialogs.NetworkUnavailable;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity extends android.app.Activity {

    /**
     * Offline banner. onCreate sets its starting state from NetworkUtil, and later changes arrive
     * through handleNetworkStatusChanged.
     */
    private FrameLayout frameNoConnection;

    private Button acceptButton;
    private RelativeLayout greyLayerView;
    /**
     * Black cover. It fades out on entry when showBlackLayer is set, and accept fades it back in
     * before leaving for the next screen.
     */
    private RelativeLayout blackLayerView;
    /**
     * Popup used only in forced mode. It is shown after the HTML loads, and viewPopupTerms removes
     * it.
     */
    private RelativeLayout updatedToSPopupView;
    private RelativeLayout closeButton;

    private WebView webView;

    /**
     * Set when a forced-mode accept starts, so repeated taps do not send the request again.
     * Nothing clears it, so later taps on this instance do nothing in that mode.
     */
    private boolean accepting = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_of_service);

        PriveAnalytics.screen("Terms of Service");

        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        // Must stay paired with the unregister call in onDestroy, or the bus keeps a reference to
        // this finished activity and keeps delivering events to it.
        AppDelegate.getBus().register(this);

        blackLayerView = (RelativeLayout) findViewById(R.id.blackLayerView);
        // When the caller asks for the black layer, it stays opaque for 500 ms, then fades out
        // over 500 ms and is removed, so the screen appears to come in from black.
        if (getIntent().getBooleanExtra("showBlackLayer", false)) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task makes this a one-shot timer, so its thread ends
                    // after this single run.
                    timer.cancel();
                    // TimerTask runs on the timer's own thread, and view animations must be
                    // started on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blackLayerView.animate().alpha(0).setDuration(500L).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Setting GONE after the fade takes the transparent layer out
                                    // of layout and touch handling.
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
            timer.schedule(task, 500L);
        } else {
            blackLayerView.setVisibility(View.GONE);
        }

        greyLayerView = (RelativeLayout) findViewById(R.id.greyLayerView);
        // Starts transparent so that it can fade in when the forced-mode popup appears.
        greyLayerView.setAlpha(0);

        updatedToSPopupView = (RelativeLayout) findViewById(R.id.updatedToSPopupView);

        closeButton = (RelativeLayout) findViewById(R.id.closeButton);
        // In forced mode the close button is hidden, and onBackPressed also ignores back, so
        // accepting is the only way forward.
        if (getIntent().getBooleanExtra("hideCloseButton", false)) {
            closeButton.setVisibility(View.GONE);
        }

        acceptButton = (Button) findViewById(R.id.acceptButton);
        // Stays disabled until the success callback has loaded the HTML. After an error it remains
        // disabled.
        acceptButton.setEnabled(false);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.setVerticalScrollBarEnabled(false);
        // Hidden until content is loaded, then faded to full opacity over 500 ms in the success
        // callback.
        webView.setAlpha(0);

        // The spinner cannot be cancelled, so it blocks the screen until the request ends. Each of
        // the four outcome callbacks below dismisses it.
        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(false)
                .setAnimationSpeed(1);

        // Callbacks are chained on the request builder. onRequestStarted shows the spinner, and
        // each later callback handles one outcome.
        API.getTermsOfService().onRequestStarted(new APIRequest.RequestStarted() {
            @Override
            public void callback() {
                hud.show();
            }
        }).onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
            @Override
            public void callback() {
                hud.dismiss();
                new NetworkUnavailable(Activity.this).show();
            }
        }).onTimeout(new APIRequest.TimeoutResponse() {
            @Override
            public void callback() {
                hud.dismiss();
                new ConnectionTimeout(Activity.this).show();
            }
        }).onError(new APIRequest.ErrorResponse() {
            @Override
            public void callback(int statusCode, Throwable error, byte[] response, String parsedResponse) {
                hud.dismiss();
                // Shows a temporary message HUD. The accept button stays disabled, so the terms
                // cannot be accepted from this screen.
                showError();
                PriveAnalytics.track("TermsOfService - html loading error",
                        new Properties().putValue("error", "API response status code: " + statusCode));
            }
        }).onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
            @Override
            public void callback(JSONObject jsonObject) {
                PriveAnalytics.track("TermsOfService - html loaded");
                hud.dismiss();
                try {
                    // The prepended style block makes body text and links white on the transparent
                    // WebView. If the html key is missing, getString throws, and the catch below
                    // shows the error message instead.
                    String termsOfServiceHTML = "<style>body{font-family:'Proxima Nova';color:white;}a{color:white;}</style>" + jsonObject.getString("html");
                    // A null base URL and history URL load the string as standalone UTF-8 HTML.
                    webView.loadDataWithBaseURL(null, termsOfServiceHTML, "text/html", "UTF-8", null);

                    acceptButton.setEnabled(true);
                    webView.animate().alpha(1).setDuration(500L);

                    // The popup only appears in forced mode, after the terms have loaded.
                    if (getIntent().getBooleanExtra("hideCloseButton", false)) {
                        greyLayerView.setVisibility(View.VISIBLE);
                        greyLayerView.animate().alpha(1).setDuration(100L);

                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) updatedToSPopupView.getLayoutParams();
                        // Setting the top margin to the full screen height places the popup just
                        // below the visible area, ready to slide up.
                        tlp.topMargin = size.y;
                        updatedToSPopupView.setLayoutParams(tlp);

                        // Converts 200 dp to pixels for the current density. For example, a
                        // density of 2 gives 400.
                        int popupHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

                        // Animates the top margin to centre the popup vertically, with 500 as the
                        // duration. For example, a screen height of 1920 and a popupHeight of 400
                        // give 960 - 200 = 760.
                        ResizeAnimation.resizeTopMargin(updatedToSPopupView, size.y / 2 - popupHeight / 2, 500);

                        updatedToSPopupView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException exception) {
                    showError();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In forced mode the back press is swallowed, so the screen cannot be left without
        // accepting.
        if (!getIntent().getBooleanExtra("hideCloseButton", false)) {
            finishActivity(false);
            PriveAnalytics.track("TermsOfService - back button pressed");
            overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
        }
    }

    /**
     * Shows a cancellable HUD whose custom view is the error label, then dismisses it on the UI
     * thread after 3000 ms using a one-shot Timer.
     */
    private void showError() {
        TextView label = new TextView(Activity.this);
        label.setText("Can't load Terms of Service");
        label.setTextColor(Color.WHITE);

        final KProgressHUD hud = KProgressHUD.create(Activity.this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(label)
                .show();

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
        timer.schedule(task, 3000L);
    }

    /**
     * Fades the popup and the grey layer out together over 500 ms. The listener sits only on the
     * grey layer's animation, which has the same duration, and removes both views when it ends so
     * the terms underneath can be read.
     */
    public void viewPopupTerms(View v) {
        updatedToSPopupView.animate().alpha(0).setDuration(500L);
        greyLayerView.animate().alpha(0).setDuration(500L).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                greyLayerView.setVisibility(View.GONE);
                updatedToSPopupView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * The popup's accept action takes the same path as the main accept button, including the
     * accepting guard.
     */
    public void acceptPopupTerms(View v) {
        accept(v);
    }

    /**
     * In forced mode this sends the acceptance and navigates onward. Otherwise it only returns
     * accepted = true to the caller.
     */
    public void accept(View v) {
        if (getIntent().getBooleanExtra("hideCloseButton", false)) {
            if (accepting) {
                return;
            }
            accepting = true;
            // Failure callbacks only show a dialog. On success, Parser.myProfile refreshes the
            // profile with an empty completion handler. The navigation below does not wait for
            // this request to finish.
            API.acceptTermsOfService()
                    .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                        @Override
                        public void callback() {
                            new NetworkUnavailable(Activity.this).show();
                        }
                    })
                    .onTimeout(new APIRequest.TimeoutResponse() {
                        @Override
                        public void callback() {
                            new ConnectionTimeout(Activity.this).show();
                        }
                    })
                    .onSuccess(new APIRequest.SuccessResponse() {
                        @Override
                        public void callback(String response) {
                            Parser.myProfile(new Parser.ParserCompletionHandler() {
                                @Override
                                public void callback() {

                                }
                            });
                        }
                    });

            PriveAnalytics.track("TermsOfService - accept button pressed");

            // The alpha is reset to 0 before the layer is made visible, so the fade that starts
            // 500 ms later runs from transparent to black over 200 ms.
            blackLayerView.setAlpha(0);
            blackLayerView.setVisibility(View.VISIBLE);
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blackLayerView.animate().alpha(1).setDuration(200L).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Intent intent;
                                    // Without a region in the profile, the user goes to region
                                    // selection; otherwise they go to the main screen.
                                    if (Profile.getIdRegion() == null) {
                                        intent = new Intent(Activity.this, com.lanbetro.prive.regions.Activity.class);
                                    } else {
                                        intent = new Intent(Activity.this, com.lanbetro.prive.main.Activity.class);
                                    }
                                    // Forwards this screen's extras to the next one. This branch
                                    // only runs when hideCloseButton was found in the intent, so
                                    // the extras bundle exists.
                                    intent.putExtras(getIntent().getExtras());
                                    startActivity(intent);

                                    // Finishes this screen 500 ms after starting the next one
                                    // rather than immediately, using the same one-shot Timer
                                    // pattern as above.
                                    final Timer timer = new Timer();
                                    TimerTask task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            timer.cancel();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            });
                                        }
                                    };
                                    timer.schedule(task, 500L);

                                    // Turns off the transition animation for the switch to the new
                                    // screen.
                                    overridePendingTransition(0, 0);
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
            timer.schedule(task, 500L);
        } else {
            finishActivity(true);
        }
    }

    /**
     * Returns the accepted flag to the caller with result code RESULT_FIRST_USER + 1, which is 2,
     * then finishes with the slide-down exit animation.
     */
    private void finishActivity(boolean accepted) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("accepted", accepted);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(Activity.RESULT_FIRST_USER + 1, mIntent);
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    /**
     * Closing counts as declining, so the caller receives accepted = false.
     */
    public void close(View v) {
        finishActivity(false);
        PriveAnalytics.track("TermsOfService - close button pressed");
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * The bus delivers NetworkStatusChanged events here only while this activity is registered,
     * between onCreate and onDestroy.
     */
    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }
}
