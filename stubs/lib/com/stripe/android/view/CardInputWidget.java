// Stand-in for Stripe's CardInputWidget (billing; part of the Stripe SDK, which is not served): a
// row of three fields (card number, expiry MM/YY, CVC) whose getCard() gives the card they hold,
// or null while it is incomplete or invalid.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout {
    private EditText numberField;
    private EditText expiryField;
    private EditText cvcField;

    public CardInputWidget(Context context) {
        super(context);
        addFields();
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        addFields();
    }

    private void addFields() {
        setOrientation(HORIZONTAL);
        numberField = addField("Card number", InputType.TYPE_CLASS_NUMBER, 3);
        expiryField = addField("MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1);
        cvcField = addField("CVC", InputType.TYPE_CLASS_NUMBER, 1);
    }

    private EditText addField(String hint, int inputType, float weight) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    /** The card in the fields, or null when a field is incomplete or invalid. */
    public Card getCard() {
        String number = numberField.getText().toString().replace(" ", "");
        String expiry = expiryField.getText().toString().trim();
        String cvc = cvcField.getText().toString().trim();

        if (!number.matches("\\d{13,19}") || !passesLuhn(number)) return null;
        if (!expiry.matches("\\d{2}/\\d{2}")) return null;
        int month = Integer.parseInt(expiry.substring(0, 2));
        int year = 2000 + Integer.parseInt(expiry.substring(3));
        if (month < 1 || month > 12) return null;
        if (!cvc.matches("\\d{3,4}")) return null;

        return new Card(number, month, year, cvc);
    }

    /** The card number's check digit: every second digit from the right doubled, the sum ends in 0. */
    private static boolean passesLuhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
