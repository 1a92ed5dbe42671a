package com.lanbetro.prive.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.lanbetro.prive.R;
import com.lanbetro.prive.uihelpers.PriveDialog;

/**
 * Alert dialog telling that there is no network connection. The OK button dismisses it, so a
 * dismiss listener set by the caller runs.
 */
public class NetworkUnavailable extends PriveDialog {

    private Button okButton;

    public NetworkUnavailable(@NonNull Context context) {
        super(context);

        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setContentView(R.layout.dialog_network_unavailable);

        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
