/*
 * A dialog that collects a contact's phone number and checks it with libphonenumber against a
 * selected region. The region starts as the device locale's country. Tapping the country row opens
 * ActivityListOfCountries, and the choice comes back as a bus event while the dialog is started
 * (registered in onStart, unregistered in onStop). updateSelectedCountry then refreshes the flag,
 * dialing code, hint and input mask. confirm, reached from the confirm button or the Enter key,
 * parses the text with the current region. It passes a valid number to the delegate in
 * international format and dismisses; anything else shakes the fields and outlines them in red.
 */
package com.lanbetro.prive;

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
import com.lanbetro.prive.androidmask.MaskEditTextChangedListener;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public class DialogAddContact extends Dialog
{
    /**
     * Dialing code for countryCode, for example 1 for region "US"; set by updateSelectedCountry
     * and shown with a leading plus sign in countryCodeLabel.
     */
    private Integer countryCodeNumber = 1;
    /**
     * Mask watcher currently attached to phoneTextField, kept so it can be detached before the
     * mask for another region is added.
     */
    private MaskEditTextChangedListener maskTEL;
    private ImageView flagImageView;
    private RelativeLayout countryView;
    private RelativeLayout phoneView;
    private TextView countryCodeLabel;
    public EditText phoneTextField;
    /**
     * Layout of the region's example number with every digit turned into '#'.
     */
    private String mask;
    /**
     * Region code used as the default region when parsing input and to pick the example number and
     * flag drawable.
     */
    private String countryCode;
    Button cancelButton;
    Button confirmButton;
    /**
     * Receives the formatted number; nothing in this class assigns it, so the caller sets it
     * before confirm can run.
     */
    DelegateAddContact delegate;

    public interface DelegateAddContact
    {
        /**
         * Receives the number in PhoneNumberFormat.INTERNATIONAL, so it always carries the dialing
         * code.
         */
        void confirm(String phoneNumber);
    }

    public DialogAddContact(@NonNull Context context)
    {
        super(context);
        if (context instanceof Activity)
        {
            // The owner activity is needed later to start the country list and to load resources
            // and the package name; a non-Activity context leaves it unset.
            setOwnerActivity((Activity) context);
        }

        setContentView(R.layout.design_navigation_menu);

        countryCode = Locale.getDefault().getCountry();

        countryView = (RelativeLayout) findViewById(R.id.environmentSegmentedControl);
        // The chosen country is not returned here; it arrives through
        // handleCountryChangedNotification.
        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getOwnerActivity(), ActivityListOfCountries.class);
                getOwnerActivity().startActivity(i);
                getOwnerActivity().overridePendingTransition(R.anim.activity_from_bottom_to_top, 0);
            }
        });
        phoneView = (RelativeLayout) findViewById(R.id.envRelease);
        flagImageView = (ImageView) findViewById(R.id.envStaging);
        countryCodeLabel = (TextView) findViewById(R.id.signInButton);
        phoneTextField = (EditText) findViewById(R.id.signUpButton);
        phoneTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    // Only key-down fires, so one press of Enter confirms once; returning true
                    // consumes the key.
                    confirm();
                    return true;
                }
                return false;
            }
        });

        phoneTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit replaces the red bordered drawable set by shakeAndHighlight with a flat
                // background on both rows.
                countryView.setBackgroundColor(0xffebebeb);
                phoneView.setBackgroundColor(0xffebebeb);
            }
        });

        cancelButton = findViewById(R.id.iv_card_icon);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        confirmButton = findViewById(R.id.shortcut);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bus registration is paired with onStop, so country events only reach this dialog between
        // start and stop.
        AppDelegate.getBus().register(this);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // Moves the window -100 pixels vertically from its gravity position and stretches it to
        // full width, with the soft keyboard kept open.
        params.y = -100;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        this.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppDelegate.getBus().unregister(this);
    }

    @Override
    public void show()
    {
        super.show();

        // Re-applies the current countryCode each time the dialog is shown, after the window
        // exists.
        updateSelectedCountry();
    }

    private void shakeAndHighlight()
    {
        // Both rows get the red border. They then swing left and right with shrinking amplitude
        // over 500 ms and end at 0, so they return to their resting position.
        phoneView.setBackground(ResourcesCompat.getDrawable(getOwnerActivity().getResources(), R.drawable.add_contact_field_red_bordered, null));
        countryView.setBackground(ResourcesCompat.getDrawable(getOwnerActivity().getResources(), R.drawable.add_contact_field_red_bordered, null));

        ObjectAnimator.ofFloat(phoneView, "translationX", new float[] {
                -7, 7, -4, 4, -1, 1, 0
        }).setDuration(500).start();

        ObjectAnimator.ofFloat(countryView, "translationX", new float[] {
                -7, 7, -4, 4, -1, 1, 0
        }).setDuration(500).start();
    }

    public void confirm()
    {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            String phoneNumberString = phoneTextField.getText().toString();
            PhoneNumberUtil phoneUtil1 = PhoneNumberUtil.getInstance();
            // The region only matters for national input; text starting with '+' carries its own
            // dialing code.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneNumberString, countryCode);
            if (phoneUtil1.isValidNumber(phoneNumber))
            {
                String formattedPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                delegate.confirm(formattedPhoneNumber);
                dismiss();

                PriveAnalytics.track("Add Contact - popup confirm button pressed");
            }
            else
            {
                // The number parses but is not valid for any region; this outcome is logged with
                // an error property, unlike a parse failure.
                shakeAndHighlight();

                Properties props = new Properties();
                props.put("error", "Invalid number");
                PriveAnalytics.track("Add Contact - popup confirm button pressed", props);
            }
        } catch (NumberParseException e) {
            // Unparseable text, such as letters only, gets the same visual feedback but no
            // analytics event.
            shakeAndHighlight();
        }
    }

    @Override
    public void cancel()
    {
        // Overrides Dialog.cancel so the cancel button and back press both dismiss directly and
        // log the event.
        dismiss();

        PriveAnalytics.track("Add Contact - cancel button pressed");
    }

    public void updateSelectedCountry()
    {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Returns null when libphonenumber has no example for the region, which sends control to
        // the fallback branch.
        Phonenumber.PhoneNumber phoneNumber = phoneUtil.getExampleNumber(countryCode);
        if (phoneNumber != null) {
            Resources resources = getOwnerActivity().getResources();
            // The flag drawable is found by name, e.g. region "GB" looks up drawable "country_gb".
            int resourceId = resources.getIdentifier("country_" + countryCode.toLowerCase(), "drawable", getOwnerActivity().getPackageName());

            Drawable icon = ResourcesCompat.getDrawable(resources, resourceId, null);
            flagImageView.setImageDrawable(icon);

            countryCodeNumber = phoneUtil.getCountryCodeForRegion(countryCode);
            countryCodeLabel.setText("+" + countryCodeNumber);
            // A hint is built from the example number in national format, with a leading "8 " and
            // the "+code " prefix removed. For US a hint like "(201) 555-0123" then yields the
            // mask "(###) ###-####".
            String phoneNumberString = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replaceFirst("^8 ", "");
            phoneNumberString = phoneNumberString.replace(countryCodeLabel.getText() + " ", "");
            phoneTextField.setHint(phoneNumberString);

            // input mask follows the digit layout of the example number
            mask = phoneNumberString.replaceAll("\\d", "#");
            // Without this step the previous region's mask would keep reformatting the field
            // alongside the new one.
            phoneTextField.removeTextChangedListener(maskTEL);
            maskTEL = new MaskEditTextChangedListener(mask, phoneTextField);
            phoneTextField.addTextChangedListener(maskTEL);

            PriveAnalytics.track("AddContacts - country changed", new Properties().putValue("countryCode", countryCodeNumber));
        } else {
            // fall back to the device's default country if the region has no example number
            if (countryCode != Locale.getDefault().getCountry()) {
                countryCode = Locale.getDefault().getCountry();
                updateSelectedCountry();
            }
        }
    }

    @Subscribe
    public void handleCountryChangedNotification(Constants.LocalNotificationCountryChanged notification) {
        // Posted when a country is picked in the list; the region is stored and the whole display
        // is rebuilt.
        countryCode = notification.countryCode;
        updateSelectedCountry();
    }
}
