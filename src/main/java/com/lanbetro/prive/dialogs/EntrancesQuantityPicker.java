/*
 * Lets the user choose how many entrances to give a contact, from 0 up to a maximum supplied by
 * the delegate. On `show()`, the delegate's contact sets the title and the starting count. The
 * minus and plus buttons step the count and are hidden at 0 and at the maximum. Confirm passes the
 * count to the delegate and closes without logging a cancel event. Every other dismissal logs one.
 */
package com.lanbetro.prive.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.ParsedContact;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.uihelpers.PriveDialog;

/**
 * Alert dialog for picking the number of entrances to give to a contact
 */

public class EntrancesQuantityPicker extends PriveDialog {

    /**
     * The delegate is read on `show()` and on each plus press, so it must be set before the dialog
     * is shown.
     */
    public interface DelegateEntrancesQuantityPicker {
        ParsedContact getContact();
        int getAvailableMaximum();
        void confirm(int quantity);
    }
    public DelegateEntrancesQuantityPicker delegate;

    /**
     * Current count, kept between 0 and `getAvailableMaximum()` by the button handlers.
     */
    private int quantity = 0;

    private TextView titleLabel;
    private TextView quantityLabel;
    private ImageButton minusButton;
    private ImageButton plusButton;
    private Button cancelButton;
    private Button confirmButton;

    public EntrancesQuantityPicker(@NonNull Context context) {
        super(context);

        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setContentView(R.layout.dialog_entrances_quantity_picker);

        titleLabel = (TextView) findViewById(R.id.titleLabel);
        quantityLabel = (TextView) findViewById(R.id.quantityLabel);

        minusButton = (ImageButton) findViewById(R.id.minusButton);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PriveAnalytics.track("Select Contacts - popup quantity changed");

                // The count never goes below 0; at 0 the label is rewritten unchanged.
                if (quantity - 1 >= 0) {
                    quantity--;
                }
                quantityLabel.setText(""+quantity);
                updatePlusMinusButtonsVisibility();
            }
        });

        plusButton = (ImageButton) findViewById(R.id.plusButton);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PriveAnalytics.track("Select Contacts - popup quantity changed");

                // The count stops at the delegate's maximum. Example: with a maximum of 3 and a
                // count of 3, a press leaves 3, and the plus button gets hidden.
                if (quantity + 1 <= delegate.getAvailableMaximum()) {
                    quantity++;
                }
                quantityLabel.setText(""+quantity);
                updatePlusMinusButtonsVisibility();
            }
        });

        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.confirm(quantity);
                // Calls `Dialog.dismiss()` directly so the overridden `dismiss()` below does not
                // log a cancel.
                EntrancesQuantityPicker.super.dismiss();
            }
        });
    }

    void updatePlusMinusButtonsVisibility() {
        minusButton.setVisibility(this.quantity == 0 ? View.GONE : View.VISIBLE);
        // This is exact equality with the maximum. A count above the maximum, such as a starting
        // count larger than it, keeps the plus button visible.
        plusButton.setVisibility(this.quantity == delegate.getAvailableMaximum() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void show() {
        super.show();

        PriveAnalytics.track("Select Contacts - popup confirm button pressed");

        //Set the starting quantity
        quantity = delegate.getContact().quantity > 0 ? delegate.getContact().quantity : 1;
        titleLabel.setText("HOW MANY ENTRANCES\nTO PASS TO " + delegate.getContact().phone + "?");
        quantityLabel.setText(""+quantity);

        //Update the visibility of buttons
        updatePlusMinusButtonsVisibility();
    }

    @Override
    public void dismiss() {
        // Every dismissal, except the one after confirm, records the cancel event.
        super.dismiss();

        PriveAnalytics.track("Select Contacts - cancel button pressed");
    }
}
