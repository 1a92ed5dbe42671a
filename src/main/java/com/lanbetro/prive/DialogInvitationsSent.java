/*
 * A notice dialog with a fixed layout that can be shown in a chained call and closed after a
 * delay.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.lanbetro.prive.uihelpers.PriveDialog;

import java.util.Timer;
import java.util.TimerTask;

public class DialogInvitationsSent extends PriveDialog
{
    public DialogInvitationsSent(@NonNull Context context)
    {
        super(context);
        if (context instanceof Activity)
        {
            setOwnerActivity((Activity) context);
        }

        setContentView(R.layout.dialog_connection_timeout);
    }

    /**
     * Runs on a Timer thread after timeout milliseconds and posts dismiss to the owner activity's
     * UI thread, which requires an owner activity.
     */
    public void dismissAfterDelay(long timeout) {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        };

        timer.schedule(timerTask, timeout);
    }

    /**
     * Returns the same dialog so a call like showIt().dismissAfterDelay(2000) can be chained.
     */
    public DialogInvitationsSent showIt()
    {
        show();

        return this;
    }
}
