package com.lanbetro.prive.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.lanbetro.prive.R;
import com.lanbetro.prive.uihelpers.PriveDialog;

/**
 * Alert dialog explaining what the price row of a venue stands for, opened by its info button.
 * The OK button dismisses it.
 */
public class DescriptionOfAccess extends PriveDialog {

    private Button okButton;

    public DescriptionOfAccess(@NonNull Context context) {
        super(context);

        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setContentView(R.layout.dialog_description_of_access);

        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
