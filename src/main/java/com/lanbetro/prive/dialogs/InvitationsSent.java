/*
 * Shows a fixed "invitations sent" message dialog from its layout. `showIt()` shows it and returns
 * it, so a caller can chain it, for example `new
 * InvitationsSent(ctx).showIt().dismissAfterDelay(2000)`. The delayed close runs on a one-shot
 * `Timer` thread and then dismisses on the owner activity's UI thread.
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
 * Alert dialog for showing invitations sent infos
 */

public class InvitationsSent extends PriveDialog {

    public InvitationsSent(@NonNull Context context) {
        super(context);

        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setContentView(R.layout.dialog_invitations_sent);
    }

    public void dismissAfterDelay(long delay) {
        // The task cancels its own timer and then posts the dismissal to the UI thread. This needs
        // the owner activity, which is set only when the context was an Activity.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                InvitationsSent.this.getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InvitationsSent.this.dismiss();
                    }
                });
            }
        };
        timer.schedule(task, delay);
    }

    public InvitationsSent showIt()
    {
        this.show();
        return this;
    }
}
