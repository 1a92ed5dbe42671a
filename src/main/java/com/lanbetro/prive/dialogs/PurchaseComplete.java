/*
 * Shows a purchase-complete dialog whose title text the caller can replace, and which can close
 * itself after a delay. The delayed close schedules a one-shot `Timer` task that dismisses the
 * dialog on the owner activity's UI thread.
 */
package com.lanbetro.prive.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.uihelpers.PriveDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Alert dialog for purchase complete infos
 */

public class PurchaseComplete extends PriveDialog {

    private TextView titleLabel;

    public PurchaseComplete(@NonNull Context context) {
        super(context);

        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setContentView(R.layout.dialog_purchase_complete);
        titleLabel = (TextView)findViewById(R.id.titleLabel);

    }

    /**
     * Takes a String, so it is an overload of Dialog's `setTitle(CharSequence)`. A String argument
     * picks this version, which writes into the layout's label rather than the window title.
     */
    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void dismissAfterDelay(long delay) {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The dismissal is posted to the owner activity's UI thread because the timer task
                // runs on a background thread; the context must have been an Activity.
                PurchaseComplete.this.getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PurchaseComplete.this.dismiss();
                    }
                });
            }
        };
        timer.schedule(task, delay);
    }
}
