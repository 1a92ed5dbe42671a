/*
 * Puts a "you have redeemed N entrances" popup directly onto an activity's content view, rather
 * than using a Dialog. `present()` inflates the overlay once, registers on the bus, and on the UI
 * thread slides the popup up from the bottom edge while a dim layer fades in. The OK button posts
 * a hide notification carrying the venue id, and each registered instance for that venue fades
 * out, unregisters and removes its overlay. Without a bus, the button dismisses directly.
 */
package com.lanbetro.prive.dialogs;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.squareup.otto.Subscribe;

public class EntrancesRedeemedView {
    private Activity activity;
    private ViewGroup activityRootView;
    private RelativeLayout rootLayout;
    private RelativeLayout dimOverlayView;
    /**
     * Popup height in pixels, converted from 164 dp, used to centre the popup vertically.
     */
    private int popupHeight = 0;
    private RelativeLayout popupView;
    private TextView textLabel;
    private Button okButton;

    /**
     * Venue id, used to match hide notifications to this instance.
     */
    private int idVenue;
    private String name;
    private String city;
    private int quantity;

    public EntrancesRedeemedView(Constants.LocalNotificationShowEntrancesRedeemed notification, Activity activity) {
        this.idVenue = notification.idVenue;
        this.name = notification.name;
        this.city = notification.city;
        this.quantity = notification.quantity;
        this.activity = activity;
    }

    /**
     * Static factory, same as calling the constructor.
     */
    public static EntrancesRedeemedView create(Constants.LocalNotificationShowEntrancesRedeemed notification, Activity activity) {
        return new EntrancesRedeemedView(notification, activity);
    }

    public void present() {
        // The overlay is built only once, so a second `present()` on the same instance does
        // nothing.
        if (this.rootLayout == null) {
            AppDelegate.getBus().register(this);

            LayoutInflater mInflater = LayoutInflater.from(activity);
            // Inflated with no parent and added to `android.R.id.content` later, so the overlay
            // covers the activity's content area.
            this.rootLayout = (RelativeLayout) mInflater.inflate(R.layout.view_entrances_redeemed, null);
            this.dimOverlayView = (RelativeLayout) this.rootLayout.findViewById(R.id.dimOverlayView);
            this.popupView = (RelativeLayout) this.rootLayout.findViewById(R.id.entrancesRedeemedPopupView);
            this.textLabel = (TextView) this.rootLayout.findViewById(R.id.textLabel);
            this.textLabel.setText("You have redeemed " + this.quantity + " entrances\nat " + this.name + " in " + this.city + ".");

            this.okButton = (Button) this.rootLayout.findViewById(R.id.okButton);
            // 164 dp in pixels; at a density of 3 this is 492 px.
            this.popupHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 164, activity.getResources().getDisplayMetrics());

            this.activityRootView = (ViewGroup) activity.findViewById(android.R.id.content);

            //Close popup
            this.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a bus, closing goes through a hide notification. Every registered
                    // instance receives it; those with the same idVenue dismiss themselves.
                    if (AppDelegate.getBus() != null) {
                        Constants.LocalNotificationHideEntrancesRedeemed notification = new Constants.LocalNotificationHideEntrancesRedeemed();
                        notification.idVenue = idVenue;
                        AppDelegate.getBus().post(notification);
                    }
                    else {
                        EntrancesRedeemedView.this.dismiss();
                    }
                }
            });

            //Show popup with animation
            // Screens call present() from the thread that posted the event, so the overlay is
            // added on the UI thread too.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EntrancesRedeemedView.this.activityRootView.addView(EntrancesRedeemedView.this.rootLayout);

                    // The entrance animation runs only while the popup is GONE.
                    if (EntrancesRedeemedView.this.popupView.getVisibility() == View.GONE) {
                        PriveAnalytics.track("Entrances Redeemed Popup - showed");

                        Display display = activity.getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) EntrancesRedeemedView.this.popupView.getLayoutParams();
                        // Starts the popup just below the screen by setting its top margin to the
                        // full display height.
                        tlp.topMargin = size.y;
                        EntrancesRedeemedView.this.popupView.setLayoutParams(tlp);

                        // Final top margin that centres the popup. Example: a 1920 px screen and a
                        // 492 px popup give 960 − 246 = 714, reached over 500 ms.
                        int marginTop = size.y / 2 - EntrancesRedeemedView.this.popupHeight / 2;
                        ResizeAnimation.resizeTopMargin(EntrancesRedeemedView.this.popupView, marginTop, 500);

                        EntrancesRedeemedView.this.popupView.setVisibility(View.VISIBLE);

                        EntrancesRedeemedView.this.dimOverlayView.setAlpha(0.0f);
                        EntrancesRedeemedView.this.dimOverlayView.setVisibility(View.VISIBLE);
                        EntrancesRedeemedView.this.dimOverlayView.animate().alpha(1.0f).setDuration(500);
                    }
                }
            });
        }
    }

    /**
     * Unregisters first so later hide notifications are ignored, then fades both layers out over
     * 250 ms.
     */
    private void dismiss() {
        AppDelegate.getBus().unregister(this);

        this.popupView.animate().alpha(0.0f).setDuration(250);
        this.dimOverlayView.animate().alpha(0.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                EntrancesRedeemedView.this.dimOverlayView.setVisibility(View.GONE);
                EntrancesRedeemedView.this.popupView.setVisibility(View.GONE);

                // Removing the overlay from the activity's root is the last step, done after the
                // fade on the dim layer ends.
                EntrancesRedeemedView.this.activityRootView.removeView(EntrancesRedeemedView.this.rootLayout);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Subscribe
    public void handleHideEntrancesRedeemed(Constants.LocalNotificationHideEntrancesRedeemed notification) {
        // Only a hide notification for this view's idVenue dismisses it.
        if (notification.idVenue == idVenue) {
            dismiss();
        }
    }
}
