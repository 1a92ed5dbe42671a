/*
 * Shows a centered popup over the current activity telling the user how many entrances were
 * redeemed at a venue. The constructor copies the notification's venue id, name, city and
 * quantity. present() inflates the layout once, adds it to the activity's content view, registers
 * on the event bus, then slides the popup up from below the screen while fading in a dim overlay.
 * Pressing OK posts a hide notification carrying the venue id, which handleHideEntrancesRedeemed
 * receives and turns into dismiss(). dismiss() fades both views out and then removes the layout.
 */
package com.lanbetro.prive;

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

import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.squareup.otto.Subscribe;

public class EntrancesRedeemedView {

    private RelativeLayout rootLayout;
    private RelativeLayout dimOverlayView;
    private RelativeLayout popupView;
    /**
     * Popup height in pixels, set in present() from 164dp and used to center the popup vertically.
     */
    private int popupHeight = 0;
    private Button okButton;
    private TextView textLabel;
    private Activity activity;

    /**
     * The activity's android.R.id.content view; present() adds the layout to it, and the layout is
     * removed from it when the fade-out ends.
     */
    private ViewGroup activityRootView;

    /**
     * Compared against incoming hide notifications so that only the popup for this venue closes.
     */
    private int idVenue;
    private String name;
    private String city;
    private int quantity;

    public EntrancesRedeemedView(Constants.LocalNotificationShowEntrancesRedeemed notification, Activity act) {
        idVenue = notification.idVenue;
        name = notification.name;
        city = notification.city;
        quantity = notification.quantity;
        activity = act;
    }

    public static EntrancesRedeemedView create(Constants.LocalNotificationShowEntrancesRedeemed  notification, Activity act) {
        return new EntrancesRedeemedView(notification, act);
    }

    public void present() {
        // Prevents building and adding the layout twice; a second present() call does nothing.
        if (rootLayout == null) {
            // Registration must happen before OK is pressed, so that handleHideEntrancesRedeemed
            // receives the hide notification this instance posts.
            AppDelegate.getBus().register(this);

            rootLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.row_venues_empty, null);
            dimOverlayView = (RelativeLayout) rootLayout.findViewById(R.id.cancel_action);
            popupView = (RelativeLayout) rootLayout.findViewById(R.id.quantitySublabel);
            textLabel = (TextView) rootLayout.findViewById(R.id.swipeContainer);
            textLabel.setText("You have redeemed " + quantity + " entrances\nat " + name + " in " + city + ".");
            okButton = (Button) rootLayout.findViewById(R.id.frame_container);

            // Converts 164dp to pixels using the display density; at density 3 this gives 492.
            popupHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 164, activity.getResources().getDisplayMetrics());

            activityRootView = (ViewGroup) activity.findViewById(android.R.id.content);
            activityRootView.addView(rootLayout);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a bus, closing goes through the hide notification, so every registered
                    // popup for this venue dismisses; without one, this popup closes directly.
                    if (AppDelegate.getBus() != null) {
                        Constants.LocalNotificationHideEntrancesRedeemed notification = new Constants.LocalNotificationHideEntrancesRedeemed();
                        notification.idVenue = idVenue;
                        AppDelegate.getBus().post(notification);
                    } else {
                        dismiss();
                    }
                }
            });

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Animates in only while the popup is hidden, so a popup that is already
                    // visible is not restarted.
                    if (popupView.getVisibility() == View.GONE) {
                        PriveAnalytics.track("Entrances Redeemed Popup - showed");

                        Display display = activity.getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) popupView.getLayoutParams();
                        // Setting the top margin to the screen height places the popup just below
                        // the visible area.
                        tlp.topMargin = size.y;
                        popupView.setLayoutParams(tlp);

                        // Animates the top margin over 500 ms to center the popup: a 1920-pixel
                        // screen and a 492-pixel popup give 960 - 246 = 714.
                        ResizeAnimation.resizeTopMargin(popupView, (size.y / 2) - (popupHeight / 2), 500);
                        popupView.setVisibility(View.VISIBLE);

                        // The overlay starts fully transparent and fades to opaque alongside the
                        // slide.
                        dimOverlayView.setAlpha(0);
                        dimOverlayView.setVisibility(View.VISIBLE);
                        dimOverlayView.animate().alpha(1.0f).setDuration(500);
                    }
                }
            });

        }
    }

    private void dismiss() {
        AppDelegate.getBus().unregister(this);

        popupView.animate().alpha(0.0f).setDuration(250);

        // Both views fade over 250 ms, but only the overlay's listener does cleanup: it hides both
        // views and detaches the layout when its fade ends.
        dimOverlayView.animate().alpha(0.0f).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                dimOverlayView.setVisibility(View.GONE);
                popupView.setVisibility(View.GONE);
                activityRootView.removeView(rootLayout);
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
        // Hide notifications for other venues are ignored.
        if (notification.idVenue == idVenue) {
            dismiss();
        }
    }


}
