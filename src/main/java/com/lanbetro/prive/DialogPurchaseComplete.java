/*
 * A completion dialog with a settable title label that can close itself after a delay.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.lanbetro.prive.uihelpers.PriveDialog;

import java.util.Timer;
import java.util.TimerTask;

public class DialogPurchaseComplete extends PriveDialog
{
    private TextView titleLabel;

    public DialogPurchaseComplete(@NonNull Context context)
    {
        super(context);
        if (context instanceof Activity)
        {
            setOwnerActivity((Activity) context);
        }

        setContentView(R.layout.dialog_entrances_passed);

        titleLabel = (TextView) findViewById(R.id.confirmButton);
    }

    /**
     * A String argument picks this overload over Dialog.setTitle(CharSequence), so the text goes
     * into the layout's label, not the window title.
     */
    public void setTitle(String newTitle)
    {
        titleLabel.setText(newTitle);
    }

    /**
     * Posts dismiss to the owner activity's UI thread timeout milliseconds later, from a Timer
     * thread; the owner activity must be set.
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
}
