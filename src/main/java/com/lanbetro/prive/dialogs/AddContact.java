/*
 * Shows a dialog where the user picks a country and types a phone number, then hands the number to
 * a delegate in international format. The constructor wires the views. `show()` and country-change
 * bus events both go through `updateSelectedCountry()`, which refreshes the flag, the "+code"
 * label, the hint and the input mask for `countryCode`. `confirm()` parses the typed text with
 * that same region as the default. An invalid number makes both fields shake with a red border,
 * and the next edit resets them to grey. The dialog listens on the bus only between `onStart` and
 * `onStop`.
 */
package com.lanbetro.prive.dialogs;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.MaskEditTextChangedListener;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.util.Locale;

/**
 * Alert dialog for adding a new contact
 */


public class AddContact extends Dialog {
    /**
     * Callback for a valid number; `delegate` must be set before `confirm()` runs, because it is
     * called without a null check.
     */
    public interface DelegateAddContact {
        void confirm(String number);
    }
    public DelegateAddContact delegate;

    //Country code and flag
    private String countryCode;
    private RelativeLayout countryView;
    private TextView countryCodeLabel;
    private ImageView flagImageView;
    /**
     * Calling code for `countryCode`, shown as "+1" for "US"; it is refreshed in
     * `updateSelectedCountry()`.
     */
    private Integer countryCodeNumber = 1;

    //Phone text field
    public EditText phoneTextField;
    private RelativeLayout phoneView;
    /**
     * Hint text with every digit replaced by '#', passed to the mask watcher.
     */
    private String mask;
    private MaskEditTextChangedListener phoneMaskWatcher;

    Button cancelButton;
    Button confirmButton;

    public AddContact(@NonNull Context context) {
        super(context);

        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setContentView(R.layout.dialog_add_contact);

        this.countryCode = Locale.getDefault().getCountry();

        countryView = (RelativeLayout) findViewById(R.id.phoneCountryView);
        // Opens the country list as a separate activity. The choice is expected back as a bus
        // notification handled below, so the owner activity must exist, which means the context
        // was an Activity.
        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddContact.this.getOwnerActivity(), com.lanbetro.prive.welcome.countries.Activity.class);
                AddContact.this.getOwnerActivity().startActivity(intent);
                AddContact.this.getOwnerActivity().overridePendingTransition(R.anim.activity_from_bottom_to_top, 0);
            }
        });


        phoneView = (RelativeLayout) findViewById(R.id.phoneTextFieldView);
        flagImageView = (ImageView) findViewById(R.id.countryFlagImageView);
        countryCodeLabel = (TextView) findViewById(R.id.countryCodeTextLabel);


        //Text fields
        phoneTextField = (EditText)findViewById(R.id.phoneTextField);
        // Pressing Enter on the keyboard confirms the same way the confirm button does.
        phoneTextField.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    AddContact.this.confirm();
                    return true;
                }
                return false;
            }
        });
        // Any edit puts the plain grey background back on both fields, replacing the red border
        // set by `shakeAndHighlight()`.
        phoneTextField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                countryView.setBackgroundColor(0xffebebeb);
                phoneView.setBackgroundColor(0xffebebeb);
            }
        });

        //Buttons
        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddContact.this.cancel();
            }
        });

        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddContact.this.confirm();
            }
        });

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Moves the window 100 px up from its default position and stretches it to full width, and
        // forces the keyboard open so typing can start at once.
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.y = -100;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wlp);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registers while started so `handleCountryChangedNotification` receives country changes;
        // `onStop` unregisters to match.
        AppDelegate.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppDelegate.getBus().unregister(this);
    }

    @Override
    public void show() {
        super.show();
        // Runs after `super.show()` so the flag, hint and mask match the current `countryCode`
        // each time the dialog appears.
        updateSelectedCountry();
    }

    private void shakeAndHighlight() {
        phoneView.setBackground(ResourcesCompat.getDrawable(getOwnerActivity().getResources(), R.drawable.add_contact_field_red_bordered, null));
        countryView.setBackground(ResourcesCompat.getDrawable(getOwnerActivity().getResources(), R.drawable.add_contact_field_red_bordered, null));

        // The keyframes swing the field between -7 and 7 px, then ±4 and ±1, and settle at 0
        // within 500 ms, giving a fading shake.
        ObjectAnimator.ofFloat(phoneView, "translationX", -7, 7, -4, 4, -1, 1, 0).setDuration(500).start();
        ObjectAnimator.ofFloat(countryView, "translationX", -7, 7, -4, 4, -1, 1, 0).setDuration(500).start();
    }

    public void confirm() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            String rawNumber = phoneTextField.getText().toString();
            // Digits typed without a leading '+' are read as a national number of `countryCode`.
            // For example, "2015550123" with "US" becomes "+1 201-555-0123" in INTERNATIONAL
            // format.
            Phonenumber.PhoneNumber number = phoneUtil.parse(rawNumber, countryCode);

            if (phoneUtil.isValidNumber(number)) {
                String numberString = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                delegate.confirm(numberString);
                dismiss();

                PriveAnalytics.track("Add Contact - popup confirm button pressed");
            }
            else {
                shakeAndHighlight();

                Properties props = new Properties();
                props.put("error", "Invalid number");
                PriveAnalytics.track("Add Contact - popup confirm button pressed", props);
            }
        } catch (NumberParseException e) {
            shakeAndHighlight();
        }
    }

    @Override
    public void cancel() {
        dismiss();

        PriveAnalytics.track("Add Contact - cancel button pressed");
    }

    public void updateSelectedCountry() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // A null example number means the library has no data for this region.
        Phonenumber.PhoneNumber exampleNumber = phoneUtil.getExampleNumber(countryCode);
        if (exampleNumber != null) {

            Resources resources = getOwnerActivity().getResources();
            // Looks up a drawable named "country_" plus the lowercase region code, so "US"
            // resolves to `country_us`.
            int flagResourceID = resources.getIdentifier("country_" + countryCode.toLowerCase(Locale.ROOT), "drawable", getOwnerActivity().getPackageName());
            Drawable flag = ResourcesCompat.getDrawable(resources, flagResourceID, null);
            flagImageView.setImageDrawable(flag);

            countryCodeNumber = phoneUtil.getCountryCodeForRegion(countryCode);
            countryCodeLabel.setText("+" + countryCodeNumber);

            String nationalNumberWithHyphens = phoneUtil.format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replaceFirst("^8 ","");

            //Remove the country code prefix
            nationalNumberWithHyphens = nationalNumberWithHyphens.replace(countryCodeLabel.getText() + " ", "");

            phoneTextField.setHint(nationalNumberWithHyphens);
            // Example: the hint "(201) 555-0123" gives the mask "(###) ###-####".
            mask = nationalNumberWithHyphens.replaceAll("\\d", "#");

            // Takes the previous mask watcher off before adding the new one, so only the current
            // country's mask applies to the field.
            phoneTextField.removeTextChangedListener(phoneMaskWatcher);
            phoneMaskWatcher = new MaskEditTextChangedListener(mask, phoneTextField);
            phoneTextField.addTextChangedListener(phoneMaskWatcher);

            PriveAnalytics.track("AddContacts - country changed", new Properties().putValue("countryCode", countryCodeNumber));
        }
        else {
            if (countryCode != Locale.getDefault().getCountry())
            {
                //Fallback to default
                countryCode = Locale.getDefault().getCountry();
                updateSelectedCountry();
            }
        }
    }

    @Subscribe
    public void handleCountryChangedNotification(Constants.LocalNotificationCountryChanged notification) {
        // Takes the region picked elsewhere and rebuilds the flag, label and mask for it.
        countryCode = notification.countryCode;
        updateSelectedCountry();
    }
}
