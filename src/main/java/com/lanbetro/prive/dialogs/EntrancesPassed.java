/*
 * Shows a fixed "entrances passed" message dialog from its layout. It can also close itself after
 * a delay: a background `Timer` fires once, stops itself, and dismisses the dialog on the owner
 * activity's UI thread.
 */
package com.lanbetro.prive.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.lanbetro.prive.R;
import com.lanbetro.prive.uihelpers.PriveDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Alert dialog for showing entrances passed infos
 */

public class EntrancesPassed extends PriveDialog {

    public EntrancesPassed(@NonNull Context context) {
        super(context);

        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setContentView(R.layout.dialog_entrances_passed);
    }

    public void dismissAfterDelay(long delay) {
        // `Timer` runs the task on its own thread. The dialog must be dismissed on the UI thread,
        // so the task posts the dismissal through the owner activity, which exists only when the
        // context was an Activity.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                EntrancesPassed.this.getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EntrancesPassed.this.dismiss();
                    }
                });
            }
        };
        timer.schedule(task, delay);
    }
}
