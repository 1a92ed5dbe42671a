/*
 * Drives the phone-number step of a login or sign-up pager. It picks a layout from the host
 * activity's action, builds a hint and input mask for the current region with libphonenumber, and
 * sends the full number to the login API. The host ActivityLogin holds shared state: this class
 * writes its countryCode and countryCodeNumber, which login() then reads, and it hands the result
 * to the host's verificationFragment and pager. updateSelectedCountry() must run after the views
 * are found, because it sets the flag, the prefix label, the hint and the mask that the text
 * watcher and login() compare against. In staging or development builds, a segmented control also
 * switches the server environment and saves the choice.
 */
package com.lanbetro.prive;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.androidmask.MaskEditTextChangedListener;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.segment.analytics.Properties;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentWelcomeLogin extends Fragment {

    //data
    private String mask;
    private Button signInButton;
    private RelativeLayout countryView;
    private RelativeLayout phoneView;
    private SegmentedGroup environmentSegmentedControl;
    private ImageView flagImageView;
    private TextView countryCodeLabel;
    /**
     * Holds the masked national number without the country prefix; login() sends countryCodeNumber
     * followed by this text.
     */
    public EditText phoneTextField;
    /**
     * The mask listener currently attached to phoneTextField, kept so updateSelectedCountry() can
     * remove it before adding one for a new region.
     */
    private MaskEditTextChangedListener maskTEL;
    /**
     * Host activity, cast in onCreateView; it holds the country state and the verification
     * fragment this class hands off to.
     */
    private ActivityLogin root;

    //facebook
    public CallbackManager callbackManager;

    //create view
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //inflate the layout
        ViewGroup rootV = (ViewGroup) inflater.inflate(R.layout.fragment_main_tonight_orders, container, false);
        // The cast assumes an ActivityLogin host, and it must happen before the layout choice
        // below because the host's action decides which layout is used.
        root = (ActivityLogin) getActivity();
        if (root.action == ActivityLogin.VerificationActions.SIGNUP) {
            // For sign-up, the first inflated view is discarded and this layout is used instead,
            // so both layouts must contain every id looked up below through rootV.
            rootV = (ViewGroup) inflater.inflate(R.layout.fragment_main_venue, container, false);
        }

        //setup buttons
        signInButton = (Button) rootV.findViewById(R.id.relativeLayout);

        //country
        root.countryCode = Locale.getDefault().getCountry();
        countryView = (RelativeLayout) rootV.findViewById(R.id.environmentSegmentedControl);
        phoneView = (RelativeLayout) rootV.findViewById(R.id.envRelease);

        //flag, country code and phone input
        flagImageView = (ImageView) rootV.findViewById(R.id.envStaging);
        countryCodeLabel = (TextView) rootV.findViewById(R.id.signInButton);
        phoneTextField = (EditText) rootV.findViewById(R.id.signUpButton);
        // Enter is handled only on ACTION_DOWN, so one key press, which also sends ACTION_UP,
        // calls login() once; returning true consumes the key.
        phoneTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    login();
                    result = true;
                }
                return result;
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
                // Any edit clears the highlight left by shakeAndHighlight() by restoring the
                // half-transparent grey backgrounds.
                countryView.setBackgroundColor(0x80464646);
                phoneView.setBackgroundColor(0x80464646);
                // Completeness is judged on digits only, since both the hint and the masked text
                // carry punctuation: hint (30) 123 4567 reduces to nine digits, so nine typed
                // digits match.
                String hintTextClear = phoneTextField.getHint().toString();
                hintTextClear = hintTextClear.replaceAll("\\D+","");
                String textTextClear = phoneTextField.getText().toString();
                textTextClear = textTextClear.replaceAll("\\D+","");

                // Equal digit counts mark a complete number and invert the button to white with
                // black text; any shorter or longer count restores the bordered black style.
                if ((long)hintTextClear.length() == (long)textTextClear.length()){
                    //display white button
                    signInButton.setBackgroundColor(Color.WHITE);
                    signInButton.setTextColor(Color.BLACK);
                }
                else {
                    //display normal button
                    signInButton.setBackgroundResource(R.drawable.black_button_white_border);
                    signInButton.setTextColor(Color.WHITE);
                }
            }
        });
        // Runs after the field and its watchers are set up, so the mask listener it adds comes
        // last; it also sets countryCodeNumber, which login() requires to be non-null.
        updateSelectedCountry();

        environmentSegmentedControl  = (SegmentedGroup) rootV.findViewById(R.id.passToView);
        // The environment switch is offered only when the global environment is staging or
        // development; otherwise it is hidden.
        if(Constants.GlobalEnvironment == Constants.EnvironmentType.STAGING
                || Constants.GlobalEnvironment == Constants.EnvironmentType.DEVELOPMENT ){
            environmentSegmentedControl.setTintColor(Color.parseColor("#FFFFFFFF"), Color.parseColor("#FF000000"));
            // Preselect the segment for the chosen environment, with the third segment as the
            // fallback for any value other than staging or release.
            if (Constants.ChosenEnvironment == Constants.EnvironmentType.STAGING){
                environmentSegmentedControl.check(R.id.passToButton);
            } else if (Constants.ChosenEnvironment == Constants.EnvironmentType.RELEASE) {
                environmentSegmentedControl.check(R.id.map);
            } else {
                environmentSegmentedControl.check(R.id.com_facebook_tooltip_bubble_view_text_body);
            }

            environmentSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Map the checked segment back to an environment; any id other than the two
                    // named ones counts as development.
                    if(checkedId == R.id.map){
                        Constants.ChosenEnvironment = Constants.EnvironmentType.RELEASE;
                    } else if(checkedId == R.id.passToButton) {
                        Constants.ChosenEnvironment = Constants.EnvironmentType.STAGING;
                    } else {
                        Constants.ChosenEnvironment = Constants.EnvironmentType.DEVELOPMENT;
                    }

                    //set server stuffs
                    Constants.setupEnvironment();

                    //store to shared preferences
                    SharedPreferences sharedPref = AppDelegate.getSharedPreferences();
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // The choice is saved as an integer under chosenEnvType; commit() writes
                    // synchronously before returning.
                    editor.putInt("chosenEnvType", Constants.EnvironmentType.toInteger(Constants.ChosenEnvironment));
                    editor.commit();
                }
            });
        } else {
            //if no staging and dev then hide
            environmentSegmentedControl.setVisibility(View.GONE);
        }
        return rootV;
    }

    // animation
    private void shakeAndHighlight() {
        //animate background
        phoneView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.intercom_top_shadow,null));
        countryView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.intercom_top_shadow,null));

        //animate shake
        float[] values = new float[] { -7f, 7f, -4f, 4f, -1f, 1f, 0f };
        // The pixel offsets swing left and right with shrinking size, 7 then 4 then 1, and end at
        // 0 so the view settles in place; both views use the same values and 500 ms so they move
        // together.
        ObjectAnimator mover = ObjectAnimator.ofFloat(phoneView, "translationX", values);
        mover.setDuration(500);
        mover.start();

        ObjectAnimator movery = ObjectAnimator.ofFloat(countryView, "translationX", values);
        movery.setDuration(500);
        movery.start();
    }

    // login clicked
    public void login() {

        // Without a country code from updateSelectedCountry() or without text, nothing is tracked
        // or sent.
        if(root.countryCodeNumber == null || phoneTextField.getText() == null)
            return;

        //analytics
        Properties p = new Properties().putValue("phone", root.countryCodeNumber + phoneTextField.getText().toString());
        PriveAnalytics.track(root.screenName + " - sendSMScode pressed",p);

        // Fetched here so the dialog callbacks below can reopen the keyboard after a failure.
        final InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Validation compares the whole masked text, punctuation included, with the mask: for mask
        // (##) ### #### the text must be 13 characters long, so a partial number only shakes the
        // fields.
        if ((long)phoneTextField.getText().length() != (long)mask.length()){

            //analytics
            p = new Properties().putValue("phone", root.countryCodeNumber + phoneTextField.getText().toString()).putValue("error", "Invalid number");
            PriveAnalytics.track(root.screenName + " - sendSMScode error",p);

            //show animation
            shakeAndHighlight();
        }
        else {

            // progress
            final KProgressHUD hud = KProgressHUD.create(root);
            // Not cancellable, so the user cannot dismiss it during the request; it is shown only
            // once the request reports that it started.
            hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setWindowColor(Color.argb(230, 19, 19, 19))
                    .setDetailsLabel("Sending Code")
                    .setCancellable(false)
                    .setAnimationSpeed(1);

            //request
            API.login(root.countryCodeNumber + phoneTextField.getText().toString(), null)

                    .additionalTimeout(2)
                    .onRequestStarted(new APIRequest.RequestStarted() {
                        @Override
                        public void callback() {
                            //progress
                            hud.show();
                        }
                    })
                    .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                        @Override
                        public void callback() {
                            //progress
                            hud.dismiss();

                            //show error
                            DialogNetworkUnavailable dialog = new DialogNetworkUnavailable(FragmentWelcomeLogin.this.root);
                            // When the dialog closes, focus and the keyboard return to the phone
                            // field after 100 ms; the Timer runs on its own thread, so the view
                            // work is posted back with runOnUiThread.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    Timer timer = new Timer();
                                    TimerTask task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            FragmentWelcomeLogin.this.root.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    phoneTextField.requestFocus();
                                                    imm.showSoftInput(phoneTextField, InputMethodManager.SHOW_IMPLICIT);
                                                }
                                            });
                                        }
                                    };
                                    timer.schedule(task, 100);
                                }
                            });
                            dialog.show();
                        }
                    })
                    .onTimeout(new APIRequest.TimeoutResponse() {
                        @Override
                        public void callback() {
                            //progress
                            hud.dismiss();

                            //show error
                            DialogConnectionTimeout dialog = new DialogConnectionTimeout(FragmentWelcomeLogin.this.root);
                            // Same recovery as the network-unavailable case: refocus the phone
                            // field and reopen the keyboard 100 ms after the dialog closes.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    Timer timer = new Timer();
                                    TimerTask task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            FragmentWelcomeLogin.this.root.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    phoneTextField.requestFocus();
                                                    imm.showSoftInput(phoneTextField, InputMethodManager.SHOW_IMPLICIT);
                                                }
                                            });
                                        }
                                    };
                                    timer.schedule(task, 100);
                                }
                            });
                            dialog.show();
                        }
                    })
                    .onError(new APIRequest.ErrorResponse() {
                        // A server or request error gets the generic error message and shake, and
                        // the status code goes to analytics.
                        @Override
                        public void callback(int statusCode, Throwable error, byte[] bytes, String serverErrorMessage) {
                            //progress
                            hud.dismiss();

                            //show error
                            showError(true);

                            // log
                            Properties p = new Properties().putValue("phone", FragmentWelcomeLogin.this.root.countryCodeNumber + phoneTextField.getText().toString()).putValue("error", "API response status code: " + statusCode);
                            PriveAnalytics.track(FragmentWelcomeLogin.this.root.screenName + " - sendSMScode error", p);
                        }
                    })
                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        @Override
                        public void callback(JSONObject response) {

                            //analytics
                            Properties p = new Properties().putValue("phone", FragmentWelcomeLogin.this.root.countryCodeNumber + phoneTextField.getText().toString());
                            PriveAnalytics.track(FragmentWelcomeLogin.this.root.screenName + " - sendSMScode success", p);

                            // getString throws JSONException when formatted_number is missing,
                            // which leads to the catch below instead of moving the pager.
                            try {
                                //data
                                FragmentWelcomeLogin.this.root.verificationFragment.phoneNumber = phoneTextField.getText().toString();
                                String formattedPhoneNumber = response.getString("formatted_number");
                                FragmentWelcomeLogin.this.root.verificationFragment.setFormattedPhoneNumber(formattedPhoneNumber);

                                //setup ui
                                hud.dismiss();
                                // The progress HUD is dismissed before the pager moves to index 1,
                                // and then a cancellable Code Sent message is shown over it.
                                FragmentWelcomeLogin.this.root.setPagerItem(1);

                                final TextView codeSent = new TextView(FragmentWelcomeLogin.this.root);
                                codeSent.setText("Code Sent");
                                codeSent.setTextColor(Color.WHITE);
                                final KProgressHUD hud2 = KProgressHUD.create(FragmentWelcomeLogin.this.root);
                                hud2.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                        .setWindowColor(Color.argb(230, 19, 19, 19))
                                        .setCancellable(true)
                                        .setAnimationSpeed(1)
                                        .setCustomView(codeSent)
                                        .show();
                                Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        FragmentWelcomeLogin.this.root.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hud2.dismiss();
                                                FragmentWelcomeLogin.this.root.verificationFragment.codeTextField.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        FragmentWelcomeLogin.this.root.verificationFragment.showKeyboard();
                                                    }
                                                }, 100);
                                            }
                                        });
                                    }
                                };
                                // After 2000 ms the message is dismissed on the UI thread; 100 ms
                                // later, posted through the code field itself, the verification
                                // fragment opens the keyboard.
                                timer.schedule(task, 2000);

                            } catch (JSONException e) {

                                // analytics
                                Properties p = new Properties().putValue("phone", FragmentWelcomeLogin.this.root.countryCodeNumber + phoneTextField.getText().toString()).putValue("error", e);
                                // The exception object itself is stored as the error value in the
                                // analytics properties.
                                PriveAnalytics.track(FragmentWelcomeLogin.this.root.screenName + " - sendSMScode error", p);

                                //print stacktrace to debug
                                e.printStackTrace();

                                //hide view
                                hud.dismiss();

                                //something wrong so we shake what we have
                                showError(true);
                            }
                        }
                    });
        }
    }

    //shows error and displays shake and highlight animation
    private void showError(boolean shake){
        //shake and highlight input fields
        shakeAndHighlight();

        // Shows the message in a cancellable HUD that uses a custom white text view, built on the
        // host activity.
        final TextView codeSent = new TextView(root);
        codeSent.setText("Something went wrong");
        codeSent.setTextColor(Color.WHITE);
        final KProgressHUD hud = KProgressHUD.create(root);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(codeSent)
                .show();
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                root.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();
                    }
                });
            }
        };
        // The HUD closes itself after 3000 ms; the Timer thread posts the dismissal back to the UI
        // thread.
        timer.schedule(task, 3000);
    }

    //update selected country
    public void updateSelectedCountry() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // getExampleNumber returns null for a region libphonenumber has no example for, which
        // sends control to the fallback branch at the end.
        Phonenumber.PhoneNumber exampleNumber = phoneUtil.getExampleNumber(root.countryCode);
        if (exampleNumber != null){
            Resources resources = getResources();
            String packageName = root.getPackageName();
            // The flag drawable is looked up by name from the lower-cased region, so region US
            // maps to drawable country_us in the app package.
            int resourceId = resources.getIdentifier("country_"+ root.countryCode.toLowerCase(), "drawable",packageName);
            Drawable countryData  = ResourcesCompat.getDrawable(resources, resourceId,null);
            flagImageView.setImageDrawable(countryData);
            // The region's calling code becomes both the label text, such as +44, and the prefix
            // login() puts before the typed text.
            root.countryCodeNumber = phoneUtil.getCountryCodeForRegion(root.countryCode);
            countryCodeLabel.setText("+" + root.countryCodeNumber);
            String phoneNumberText = phoneUtil.format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            // For calling code 36, the library's example is replaced by a fixed national pattern,
            // which also sets the mask below.
            if (root.countryCodeNumber == 36) {
                phoneNumberText = "(30) 123 4567".toString();
            }
            // Trims the example so only the part the user types remains: any "8 " sequence is
            // removed, and so is any "+code " matching the label.
            phoneNumberText = phoneNumberText.replace("8 ","");
            phoneNumberText = phoneNumberText.replace(countryCodeLabel.getText() + " ","");
            phoneTextField.setHint(phoneNumberText);
            // Each digit in the hint becomes '#', so hint (30) 123 4567 yields mask (##) ### ####,
            // which the mask listener enforces and login() measures against.
            mask = phoneNumberText.replaceAll("\\d", "#");

            //replace mask
            phoneTextField.removeTextChangedListener(maskTEL);
            maskTEL = new MaskEditTextChangedListener(mask, phoneTextField);
            phoneTextField.addTextChangedListener(maskTEL);

            //analytics
            Properties p = new Properties().putValue("countryCode", root.countryCodeNumber);
            PriveAnalytics.track(root.screenName + " - country changed",p);

        } else if (root.countryCode != Locale.getDefault().getCountry()) {
            root.countryCode = Locale.getDefault().getCountry();
            updateSelectedCountry();

        }
    }

}
