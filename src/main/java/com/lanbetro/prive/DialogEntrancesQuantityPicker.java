/*
 * A dialog for choosing how many entrances to pass to one contact. The delegate supplies the
 * contact and the upper bound and receives the chosen count, so it must be set before show or any
 * tap. show seeds quantity from the contact's stored quantity, using 1 when that is zero or less.
 * Minus and plus step it between 0 and the delegate's maximum, and
 * updatePlusMinusButtonsVisibility hides whichever button sits at its bound.
 */
package com.lanbetro.prive;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.uihelpers.PriveDialog;

public class DialogEntrancesQuantityPicker extends PriveDialog
{
    public interface DelegateEntrancesQuantityPicker
    {
        /**
         * Gets the selected count, which can be 0.
         */
        void confirm(int numberOfForwardedContacts);
        ParsedContact getContact();
        int getAvailableMaximum();
    }

    private int quantity = 0;

    private TextView titleLabel;
    private TextView quantityLabel;
    private ImageButton minusButton;
    private ImageButton plusButton;
    private Button cancelButton;
    private Button confirmButton;

    public DelegateEntrancesQuantityPicker delegate;

    public DialogEntrancesQuantityPicker(@NonNull Context context)
    {
        super(context);
        if (context instanceof Activity)
        {
            setOwnerActivity((Activity) context);
        }

        setContentView(R.layout.dialog_add_contact);

        titleLabel = (TextView) findViewById(R.id.confirmButton);
        quantityLabel = (TextView) findViewById(R.id.card_number_label);
        minusButton = (ImageButton) findViewById(R.id.expiry_date_label);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PriveAnalytics.track("Select Contacts - popup quantity changed");

                // Keeps the floor at 0; a tap at 0 leaves 0 and only refreshes the label.
                if (quantity - 1 >= 0)
                {
                    quantity--;
                }

                quantityLabel.setText("" + quantity);

                updatePlusMinusButtonsVisibility();
            }
        });
        plusButton = (ImageButton) findViewById(R.id.et_card_number);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PriveAnalytics.track("Select Contacts - popup quantity changed");

                // Reads the maximum from the delegate on every tap, so a changed limit takes
                // effect at once; e.g. at 2 with maximum 2 the count stays 2.
                if (quantity + 1 <= delegate.getAvailableMaximum())
                {
                    quantity++;
                }

                quantityLabel.setText("" + quantity);

                updatePlusMinusButtonsVisibility();
            }
        });
        cancelButton = findViewById(R.id.iv_card_icon);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        confirmButton = findViewById(R.id.shortcut);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count goes to the delegate before the dialog closes.
                delegate.confirm(quantity);

                dismiss();
            }
        });
    }

    void updatePlusMinusButtonsVisibility()
    {
        // Hides minus at 0 and plus exactly at the maximum, so neither button is shown when it
        // cannot change the value.
        minusButton.setVisibility(quantity == 0 ? View.GONE : View.VISIBLE);
        plusButton.setVisibility(quantity == delegate.getAvailableMaximum() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void show()
    {
        super.show();

        PriveAnalytics.track("Select Contacts - popup confirm button pressed");

        // A stored quantity of 0 opens at 1, while 3 opens at 3.
        quantity = (delegate.getContact().quantity > 0 ? delegate.getContact().quantity : 1);
        titleLabel.setText("HOW MANY ENTRANCES\nTO PASS TO " + delegate.getContact().phone + "?");
        quantityLabel.setText("" + quantity);

        updatePlusMinusButtonsVisibility();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        // Logged on every dismissal, including the one after confirm.
        PriveAnalytics.track("Select Contacts - cancel button pressed");
    }
}
