/*
 * Fills three labels of the notification_shared_entrance layout from the "quantity",
 * "quantityDescription" and "text" string extras of its launching intent. It also cancels the
 * notification with id 0 when it is created.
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

public class NotificationSharedEntrance extends Activity {

    TextView quantityLabel;
    TextView quantitySublabel;
    TextView textLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_shared_entrance);

        this.quantityLabel = (TextView) findViewById(R.id.quantityLabel);
        this.quantitySublabel = (TextView) findViewById(R.id.quantitySublabel);
        this.textLabel = (TextView) findViewById(R.id.textLabel);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The cancel happens in onCreate, before the labels are filled, and affects only the
        // notification with id 0.
        notificationManager.cancel(0);

        Intent intent = getIntent();
        // Each label is read with getStringExtra, so the sender must put "quantity" as a String;
        // an extra of another type comes back as null.
        this.quantityLabel.setText(intent.getStringExtra("quantity"));
        this.quantitySublabel.setText(intent.getStringExtra("quantityDescription"));
        this.textLabel.setText(intent.getStringExtra("text"));

        Log.e("PRIVE-Firebase", "onMessageReceived NotificationSharedEntrance onCreate");
    }

}
