/*
 * Shows the "text" extra of its launching intent in a single label and cancels the notification
 * with id 0. It inflates the notification_shared_entrance layout, the same one
 * NotificationSharedEntrance uses, but reads only its textLabel.
 */
package com.lanbetro.prive.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.lanbetro.prive.R;

public class NotificationClassic extends Activity {

    TextView textLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_shared_entrance);

        this.textLabel = (TextView) findViewById(R.id.textLabel);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification posted with id 0 is cancelled; any others stay.
        notificationManager.cancel(0);

        Intent intent = getIntent();
        this.textLabel.setText(intent.getStringExtra("text"));

        Log.e("PRIVE-Firebase", "onMessageReceived NotificationClassic onCreate");
    }

}
