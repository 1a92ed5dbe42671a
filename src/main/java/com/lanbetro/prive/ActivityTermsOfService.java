/*
 * Shows terms-of-service HTML fetched from the API in a transparent WebView, and lets the user
 * accept or dismiss it. onCreate registers on the app bus, fades out an optional black cover and
 * requests the HTML through API.getTermsOfService. On success it enables the accept button and,
 * when the "hideCloseButton" extra is set, slides a popup in over a grey layer. That same extra
 * decides how accept works: when it is false, the activity returns result code 2 with an
 * "accepted" flag to its caller. When it is true, the activity posts the acceptance to the API,
 * fades a black cover in and starts the regions or main screen. onDestroy unregisters from the
 * bus, balancing the register call in onCreate.
 */
package com.lanbetro.prive;

import android.animation.Animator;
import android.app.Activity;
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

public class ActivityTermsOfService extends Activity {

    private WebView webView;
    private FrameLayout frameNoConnection;
    private RelativeLayout blackLayerView;
    private RelativeLayout closeButton;
    private Button acceptButton;
    private RelativeLayout updatedToSPopupView;
    private RelativeLayout greyLayerView;
    /**
     * Set on the first accept tap in the hidden-close-button path, so later taps return at once
     * instead of sending another accept request and starting another transition.
     */
    private boolean accepting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);

        PriveAnalytics.screen("Terms of Service");

        frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
        // The offline banner's first state comes from current connectivity; later changes arrive
        // through handleNetworkStatusChanged.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        // Registration is what lets the @Subscribe method below receive bus events; onDestroy must
        // undo it.
        AppDelegate.getBus().register(this);

        blackLayerView = (RelativeLayout) findViewById(R.id.expirationLabel);

        // When the caller passes "showBlackLayer", the black cover starts visible and fades out
        // 500 ms after creation, so the screen appears to come up from black; otherwise the cover
        // is hidden at once.
        boolean showBlackLayer = getIntent().getBooleanExtra("showBlackLayer", false);
        if (showBlackLayer) {
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own background thread, so the view animation
                    // has to be posted back to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blackLayerView.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Once the fade ends the cover is set to GONE, so the fully
                                    // transparent layer no longer sits over the content.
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

        greyLayerView = (RelativeLayout) findViewById(R.id.passedEntrancesButton);
        // The grey layer starts transparent and is faded in only when the updated-terms popup is
        // shown.
        greyLayerView.setAlpha(0);

        updatedToSPopupView = (RelativeLayout) findViewById(R.id.orderSharesView);

        closeButton = (RelativeLayout) findViewById(R.id.venueNameLabel);
        if (getIntent().getBooleanExtra("hideCloseButton", false)) {
            closeButton.setVisibility(View.GONE);
        }

        acceptButton = (Button) findViewById(R.id.venueAddressLabel);
        // Stays disabled unless the success callback loads the HTML, so an error or missing "html"
        // field leaves nothing to accept.
        acceptButton.setEnabled(false);

        webView = (WebView) findViewById(R.id.logOutButton);
        // The terms are shown as static HTML with scripts turned off.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.setVerticalScrollBarEnabled(false);
        // Kept invisible until the HTML is loaded, then faded in over 500 ms.
        webView.setAlpha(0);

        // The HUD is built here but shown only from onRequestStarted; each of the other four
        // callbacks dismisses it.
        final KProgressHUD hud = KProgressHUD.create(this);
        // Not cancellable, so the spinner cannot be tapped away while the request is running.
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
                        new DialogNetworkUnavailable(ActivityTermsOfService.this).show();
                    }
                })
                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        new DialogConnectionTimeout(ActivityTermsOfService.this).show();
                    }
                })
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        hud.dismiss();

                        showError();

                        // Only the status code is reported, for example a 500 response is tracked
                        // as "API response status code: 500".
                        PriveAnalytics.track("TermsOfService - html loading error", new Properties().putValue("error", "API response status code: " + statusCode));
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(JSONObject data) {

                        PriveAnalytics.track("TermsOfService - html loaded");

                        hud.dismiss();

                        try {
                            // The style block goes in front of the server HTML so body text and
                            // links render white on the transparent background; for example
                            // "<p>Terms</p>" becomes "<style>…</style><p>Terms</p>".
                            String styling = "<style>body{font-family:'Proxima Nova';color:white;}a{color:white;}</style>";
                            // getString throws JSONException when "html" is missing, which jumps
                            // to showError and skips enabling the button and fading in the
                            // WebView.
                            String html = data.getString("html");
                            html = styling + html;

                            // With a null base URL the string is rendered as standalone UTF-8
                            // HTML.
                            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                            acceptButton.setEnabled(true);
                            webView.animate().alpha(1).setDuration(500);

                            // The popup is tied to the same extra that hides the close button: it
                            // appears only when the user cannot simply close this screen.
                            boolean showNewToSPopup = getIntent().getBooleanExtra("hideCloseButton", false);
                            if (showNewToSPopup) {
                                // Center the popup
                                greyLayerView.setVisibility(View.VISIBLE);
                                greyLayerView.animate().alpha(1).setDuration(100);

                                Display display = getWindowManager().getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);

                                // The popup's top margin is first set to the full screen height,
                                // placing it just below the visible area before it animates in.
                                RelativeLayout.LayoutParams tlp=(RelativeLayout.LayoutParams) updatedToSPopupView.getLayoutParams();
                                tlp.topMargin = size.y;
                                updatedToSPopupView.setLayoutParams(tlp);

                                // 200 dp is converted to pixels so the target margin centers a
                                // popup of that height; for example, with a screen height of 1920
                                // px and density 3, popupHeight is 600 and the margin animates to
                                // 960 - 300 = 660 over 500 ms.
                                int popupHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                                ResizeAnimation.resizeTopMargin(updatedToSPopupView, size.y/2 - popupHeight/2, 500);

                                updatedToSPopupView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // A malformed response gets the same error HUD as a failed request,
                            // but no analytics event.
                            showError();
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back only leaves when the close button is shown; with it hidden the press is swallowed,
        // since super is not called, and the user must accept.
        boolean showCloseButton = !getIntent().getBooleanExtra("hideCloseButton", false);
        if (showCloseButton) {
            finishActivity(false);

            PriveAnalytics.track("TermsOfService - back button pressed");

            overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
        }
    }

    /**
     * Shows a cancellable HUD whose custom view is a white "Can't load" label, then dismisses it
     * on the UI thread after 3000 ms unless the user taps it away first.
     */
    private void showError() {
        TextView label = new TextView(this);
        label.setText("Can't load Terms of Service");
        label.setTextColor(Color.WHITE);

        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(label)
                .show();

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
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
     * Its View parameter matches the signature Android uses for android:onClick handlers. It fades
     * the popup and the grey layer out together over 500 ms, revealing the terms behind them.
     */
    public void viewPopupTerms(View v) {
        updatedToSPopupView.animate().alpha(0).setDuration(500);
        // Only the grey layer's animation has an end listener; because both fades last 500 ms,
        // both views are set to GONE together when it ends.
        greyLayerView.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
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
     * Accepting from the popup goes through exactly the same path as the main accept button.
     */
    public void acceptPopupTerms(View v) {
        accept(v);
    }

    /**
     * Two modes, chosen by "hideCloseButton". When that extra is false, the activity just reports
     * acceptance to its caller. When it is true, the acceptance is sent to the API, a black cover
     * fades in and the app moves on to the next screen.
     */
    public void accept(View v) {
        boolean showCloseButton = !getIntent().getBooleanExtra("hideCloseButton", false);
        if (showCloseButton) {
            // The caller receives result code 2 with "accepted" set to true; no API call is made
            // here.
            finishActivity(true);
        }
        else {
            if (accepting) {
                return;
            }
            accepting = true;
            // The request is not awaited: the transition below starts right away.
            // Network-unavailable and timeout only show a dialog, and success re-parses the
            // profile through Parser.myProfile with an empty completion handler.
            API.acceptTermsOfService()
                    .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                        @Override
                        public void callback() {
                            // show internet unavailable popup
                            new DialogNetworkUnavailable(ActivityTermsOfService.this).show();
                        }
                    })
                    .onTimeout(new APIRequest.TimeoutResponse() {
                        @Override
                        public void callback() {
                            // show timeout popup
                            new DialogConnectionTimeout(ActivityTermsOfService.this).show();
                        }
                    })
                    .onSuccess(new APIRequest.SuccessResponse() {
                        @Override
                        public void callback(String data) {
                            Parser.myProfile(new Parser.ParserCompletionHandler() {
                                @Override
                                public void callback() {
                                }
                            });
                        }
                    });

            PriveAnalytics.track("TermsOfService - accept button pressed");

            // Fade in a black layer before switching to the next activity
            blackLayerView.setAlpha(0);
            blackLayerView.setVisibility(View.VISIBLE);

            Timer timer = new Timer();
            // After a 500 ms delay the black cover fades in over 200 ms, and the next screen is
            // chosen when that fade ends.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            blackLayerView.animate().alpha(1).setDuration(200).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // A null region id sends the user to region selection; any
                                    // stored region goes straight to the main screen.
                                    String regionId = Profile.getIdRegion();
                                    Intent intent;
                                    if (regionId == null) {
                                        intent = new Intent(ActivityTermsOfService.this, ActivityRegions.class);
                                    }
                                    else {
                                        intent = new Intent(ActivityTermsOfService.this, ActivityMain.class);
                                    }
                                    // All extras of this activity's intent are copied onto the
                                    // next one.
                                    intent.putExtras(getIntent().getExtras());

                                    startActivity(intent);

                                    // This screen, now covered in black, stays alive for 500 ms
                                    // after starting the next activity and is then finished on the
                                    // UI thread.
                                    Timer timer = new Timer();
                                    TimerTask task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            });
                                        }
                                    };
                                    timer.schedule(task, 500);

                                    // No window transition is played, because the black cover
                                    // already hides the switch.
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
            timer.schedule(task, 500);
        }
    }

    /**
     * Returns result code 2 with an "accepted" boolean in the extras, finishes, and slides the
     * screen down via the custom exit animation.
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

    /**
     * Close always reports "accepted" as false to the caller.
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
     * Bus callback that shows the offline banner while disconnected and hides it once connected.
     */
    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

}
