/*
 * A confirmation dialog with a fixed layout that can dismiss itself after a delay.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.lanbetro.prive.uihelpers.PriveDialog;

import java.util.Timer;
import java.util.TimerTask;

public class DialogEntrancesPassed extends PriveDialog
{
    public DialogEntrancesPassed(@NonNull Context context)
    {
        super(context);
        if (context instanceof Activity)
        {
            setOwnerActivity((Activity) context);
        }

        setContentView(R.layout.design_text_input_password_icon);
    }

    /**
     * Schedules dismissal timeout milliseconds later on a one-shot Timer. The task cancels the
     * timer to end its thread, then posts dismiss to the owner activity's UI thread, because the
     * dialog must be touched there; an owner activity is required.
     */
    public void dismissAfterDelay(long timeout) {
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                timer.cancel();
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
}
