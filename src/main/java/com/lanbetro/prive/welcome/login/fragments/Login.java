/*
 * Phone-number entry page of a pager-based login or signup flow. It builds a hint and a digit mask
 * from libphonenumber's example number for the selected region, checks the typed number against
 * that mask and sends it to the API. State is shared through the host Activity: this fragment
 * writes countryCode and countryCodeNumber, and on success fills in verificationFragment before
 * moving the pager to page 1. updateSelectedCountry must run after the views are bound, because it
 * sets the hint and mask that both the text watcher and login depend on. In staging or development
 * builds, a segmented control switches the API environment and saves the choice.
 */
package com.lanbetro.prive.welcome.login.fragments;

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
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.ConnectionTimeout;
import com.lanbetro.prive.dialogs.NetworkUnavailable;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.MaskEditTextChangedListener;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.welcome.login.Activity;
import com.segment.analytics.Properties;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that collects a phone number, reports progress and errors through timed HUDs and
 * dialogs, and hands off to the verification page.
 */
public class Login extends Fragment {
    /**
     * Host activity, cast from getActivity() in onCreateView; it holds the region, dialing code,
     * screen name and verification fragment that these methods read and write.
     */
    private Activity root;
    private SegmentedGroup environmentSegmentedControl;
    public EditText phoneTextField;
    private Button signInButton;
    private RelativeLayout phoneView, countryView;
    private ImageView flagImageView;
    private TextView countryCodeLabel;
    public CallbackManager callbackManager;
    /**
     * Kept so updateSelectedCountry can remove the previous mask listener before adding one for
     * the new mask, so listeners are not stacked.
     */
    private MaskEditTextChangedListener phoneMaskWatcher;

    /**
     * National example number with every digit replaced by '#', punctuation kept; login compares
     * the full input length with its length.
     */
    private String mask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootFragment = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_login, container, false);

        // The login layout inflated above is replaced by the signup layout when the host's action
        // is SIGNUP; all views below are looked up in whichever layout is kept.
        root = (Activity) getActivity();
        if (root.action == Activity.VerificationActions.SIGNUP) {
            rootFragment = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_signup, container, false);
        }

        signInButton = (Button) rootFragment.findViewById(R.id.signInButton);

        // The region is reset from the device locale each time the view is created, which
        // overwrites any earlier choice. It may not be a region libphonenumber knows;
        // updateSelectedCountry handles that case.
        root.countryCode = Locale.getDefault().getCountry();
        countryView = (RelativeLayout) rootFragment.findViewById(R.id.phoneCountryView);
        phoneView = (RelativeLayout) rootFragment.findViewById(R.id.phoneTextFieldView);
        flagImageView = (ImageView) rootFragment.findViewById(R.id.countryFlagImageView);
        countryCodeLabel = (TextView) rootFragment.findViewById(R.id.countryCodeTextLabel);
        phoneTextField = (EditText) rootFragment.findViewById(R.id.phoneTextField);

        // On key-down, Enter submits and is consumed. Every other key, and every key-up, returns
        // false so normal editing goes on.
        phoneTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            login();
                            return true;

                        default:
                            result     = false;
                            break;
                    }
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
                // Any edit resets both fields to the translucent grey background (alpha 0x80,
                // about half), which clears the red border that shakeAndHighlight set.
                countryView.setBackgroundColor(0x80464646);
                phoneView.setBackgroundColor(0x80464646);

                // Compares digit counts only. With a hint such as "(201) 555-0123" (10 digits),
                // typing "(201) 555-01" (8 digits) keeps the outlined button; at 10 digits the
                // button turns solid white as a ready cue.
                String hint = phoneTextField.getHint().toString().replaceAll("\\D+", "");
                String validate = phoneTextField.getText().toString().replaceAll("\\D+", "");

                if (hint.length() == validate.length()) {
                    signInButton.setBackgroundColor(Color.WHITE);
                    signInButton.setTextColor(Color.BLACK);
                } else {
                    signInButton.setBackgroundResource(R.drawable.black_button_white_border);
                    signInButton.setTextColor(Color.WHITE);
                }
            }
        });

        // Runs after both listeners are attached and the views are bound, because it sets the hint
        // read by the watcher above and the mask used by login.
        updateSelectedCountry();

        environmentSegmentedControl = (SegmentedGroup) rootFragment.findViewById(R.id.environmentSegmentedControl);

        // The environment picker is shown only when the global environment is staging or
        // development; in other builds it is hidden.
        if (Constants.GlobalEnvironment == Constants.EnvironmentType.STAGING ||
                Constants.GlobalEnvironment == Constants.EnvironmentType.DEVELOPMENT) {
            environmentSegmentedControl.setTintColor(Color.parseColor("#FFFFFFFF"), Color.parseColor("#FF000000"));

            // Preselects the current choice; any value other than STAGING or RELEASE selects the
            // development segment.
            if (Constants.ChosenEnvironment == Constants.EnvironmentType.STAGING) {
                environmentSegmentedControl.check(R.id.envStaging);
            } else if (Constants.ChosenEnvironment == Constants.EnvironmentType.RELEASE) {
                environmentSegmentedControl.check(R.id.envRelease);
            } else {
                environmentSegmentedControl.check(R.id.envDev);
            }

            environmentSegmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Maps the checked segment back to an environment; any id other than release
                    // or staging becomes DEVELOPMENT.
                    if (checkedId == R.id.envRelease) Constants.ChosenEnvironment = Constants.EnvironmentType.RELEASE;
                    else if (checkedId == R.id.envStaging) Constants.ChosenEnvironment = Constants.EnvironmentType.STAGING;
                    else Constants.ChosenEnvironment = Constants.EnvironmentType.DEVELOPMENT;

                    // The new environment is applied at once, then stored as an integer under
                    // "chosenEnvType" with a synchronous commit.
                    Constants.setupEnvironment();

                    SharedPreferences preferences = AppDelegate.getSharedPreferences();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("chosenEnvType", Constants.EnvironmentType.toInteger(Constants.ChosenEnvironment));
                    editor.commit();
                }
            });
        } else {
            environmentSegmentedControl.setVisibility(View.GONE);
        }

        return rootFragment;
    }

    /**
     * Gives both fields a red border and a damped horizontal shake (offsets -7, 7, -4, 4, -1, 1
     * over 500 ms). The shake ends at 0, so the views settle back in place; the border stays until
     * the next edit resets it.
     */
    private void shakeAndHighlight() {
        phoneView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.login_field_red_bordered, null));
        countryView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.login_field_red_bordered, null));
        ObjectAnimator.ofFloat(phoneView, "translationX", -7f, 7f, -4f, 4f, -1f, 1f, 0).setDuration(500).start();
        ObjectAnimator.ofFloat(countryView, "translationX", -7f, 7f, -4f, 4f, -1f, 1f, 0).setDuration(500).start();

    }

    /**
     * Does nothing unless a dialing code is set. The number sent is the dialing code followed by
     * the masked text as typed; for example 1 and "(201) 555-0123" give "1(201) 555-0123".
     */
    public void login() {
        if (root.countryCodeNumber != null && phoneTextField.getText() != null) {
            PriveAnalytics.track(root.screenName + " - sendSMScode pressed", new Properties().putValue("phone", root.countryCodeNumber + phoneTextField.getText().toString()));

            // Captured here so the dialog-dismiss handlers below can reopen the keyboard on the
            // phone field.
            final InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);

            // A number whose full text, punctuation included, differs in length from the mask is
            // rejected locally with no request: the rejection is logged and the fields shake.
            if (phoneTextField.getText().length() != mask.length()) {
                PriveAnalytics.track(root.screenName + " - sendSMScode error",
                        new Properties()
                                .putValue("phone", root.countryCodeNumber + phoneTextField.getText().toString())
                                .putValue("error", "Invalid number")
                );

                shakeAndHighlight();
            } else {
                // Create progress HUD, shown once the request starts
                final KProgressHUD hud = KProgressHUD.create(root);
                // Not cancellable, so the user cannot dismiss it while the request is in flight;
                // every response callback below dismisses it itself.
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setWindowColor(Color.argb(230, 19, 19, 19))
                        .setDetailsLabel("Sending Code")
                        .setCancellable(false)
                        .setAnimationSpeed(1);

                // Callbacks are chained on the returned request. The blocking HUD appears only
                // once the request reports that it has started.
                API.login(root.countryCodeNumber + phoneTextField.getText().toString(), null).additionalTimeout(2).onRequestStarted(new APIRequest.RequestStarted() {
                    @Override
                    public void callback() {
                        hud.show();
                    }
                }).onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                    @Override
                    public void callback() {
                        hud.dismiss();

                        NetworkUnavailable rdialog = new NetworkUnavailable(root);
                        rdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The Timer runs its task on a background thread, so view work is
                                // posted back to the UI thread. After the dialog closes, a 100 ms
                                // wait passes before the field is refocused and the keyboard is
                                // shown; the task cancels its own timer so the timer thread ends.
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        root.runOnUiThread(new Runnable() {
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
                        rdialog.show();
                    }
                }).onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();

                        // The timeout path uses the same pattern as the network-unavailable path:
                        // dismiss the HUD, show a dialog, then refocus the field and show the
                        // keyboard 100 ms after the dialog closes.
                        ConnectionTimeout tdialog = new ConnectionTimeout(root);
                        tdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        root.runOnUiThread(new Runnable() {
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
                        tdialog.show();
                    }
                }).onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String errorMessage) {
                        // The blocking HUD goes first, then showError shakes the fields and shows
                        // a message that dismisses itself. The analytics event records the HTTP
                        // status code.
                        hud.dismiss();
                        showError(true);

                        PriveAnalytics.track(root.screenName + " - sendSMScode error",
                                new Properties()
                                        .putValue("phone", root.countryCodeNumber + phoneTextField.getText().toString())
                                        .putValue("error", "API response status code: " + statusCode)
                        );
                    }
                }).onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(JSONObject response) {
                        PriveAnalytics.track(root.screenName + " - sendSMScode success",
                                new Properties().putValue("phone", root.countryCodeNumber + phoneTextField.getText().toString())
                        );


                        try {
                            // The raw masked text is kept on the verification fragment, while the
                            // server's "formatted_number" is used for display. A missing key
                            // throws JSONException, and the catch block below handles it.
                            root.verificationFragment.phoneNumber = phoneTextField.getText().toString();
                            String formattedPhoneNumber = response.getString("formatted_number");
                            root.verificationFragment.setFormattedPhoneNumber(formattedPhoneNumber);

                            hud.dismiss();
                            // Switches the pager to the verification page before showing the "Code
                            // Sent" HUD over it.
                            root.setPagerItem(1);

                            TextView label = new TextView(root);
                            label.setText("Code Sent");
                            label.setTextColor(Color.WHITE);

                            // Unlike the request HUD, this one can be cancelled by the user;
                            // otherwise the timer below dismisses it after 2000 ms.
                            final KProgressHUD codeSentHud = KProgressHUD.create(root);
                            codeSentHud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setWindowColor(Color.argb(230, 19, 19, 19))
                                    .setCancellable(true)
                                    .setAnimationSpeed(1).setCustomView(label);
                            codeSentHud.show();

                            final Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    // Delay dismissing the hud while the page is changing animations
                                    timer.cancel();
                                    root.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            codeSentHud.dismiss();

                                            // Runs on the UI thread 100 ms after the HUD closes,
                                            // so the code field has focus when the keyboard opens.
                                            root.verificationFragment.codeTextField.postDelayed(new Runnable() {
                                                @Override public void run() {
                                                    //Show keyboard to enter code
                                                    root.verificationFragment.showKeyboard();
                                                }
                                            }, 100);
                                        }
                                    });
                                }
                            };
                            timer.schedule(task, 2000);
                        } catch (JSONException e) {
                            // Failure to parse the response is treated like an API error: the
                            // exception is logged, the HUD is dismissed and showError runs.
                            PriveAnalytics.track(root.screenName + " - sendSMScode error",
                                    new Properties()
                                            .putValue("phone", root.countryCodeNumber + phoneTextField.getText().toString())
                                            .putValue("error", e)
                            );

                            e.printStackTrace();
                            hud.dismiss();
                            showError(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shakes and highlights the fields, then shows a cancellable "Something went wrong" HUD. A
     * background Timer closes it through the UI thread after 3000 ms.
     */
    private void showError(boolean animate) {
        shakeAndHighlight();

        TextView label = new TextView(root);
        label.setText("Something went wrong");
        label.setTextColor(Color.WHITE);

        final KProgressHUD hud = KProgressHUD.create(root);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1).setCustomView(label);
        hud.show();

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                root.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hud.dismiss();
                    }
                });
            }
        };
        timer.schedule(task, 3000);
    }

    /**
     * Sets the flag, dialing-code label, hint, mask and mask listener from the example number for
     * root.countryCode.
     */
    public void updateSelectedCountry() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // getExampleNumber returns null for a region it does not know. In that case the else
        // branch falls back to the device locale's region and calls this method once more. The
        // recursion stops because the region then equals the locale's; if that region is unknown
        // too, the hint and mask stay unchanged.
        Phonenumber.PhoneNumber ex = phoneUtil.getExampleNumber(root.countryCode);
        if (ex != null) {
            Resources resources = getResources();
            // The flag is looked up by name: region "US" gives the drawable resource "country_us"
            // in this app's package.
            int resourceId = resources.getIdentifier("country_" + root.countryCode.toLowerCase(Locale.ROOT),
                    "drawable", root.getPackageName());
            Drawable drawable = ResourcesCompat.getDrawable(resources, resourceId, null);

            flagImageView.setImageDrawable(drawable);

            // Dialing code for the region, for example 1 for "US", so the label shows "+1".
            root.countryCodeNumber = phoneUtil.getCountryCodeForRegion(root.countryCode);
            countryCodeLabel.setText("+" + root.countryCodeNumber);

            String example = phoneUtil.format(ex, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

            // When the dialing code is 36, a fixed example replaces the library's, so the hint and
            // mask follow this format.
            if (root.countryCodeNumber == 36) {
                example = "(30) 123 4567";
            }

            // A leading trunk "8 " is removed from the example. The hint and the mask are both
            // built from this string, so they lose those characters too.
            example = example.replaceFirst("^8 ", "");
            // Strips the label text plus a space if the example contains it; for example, with
            // label "+7", a "+7 " prefix is removed, so the mask covers only the local part.
            example = example.replace(countryCodeLabel.getText() + " ", "");

            // The text watcher compares the digit count of this hint with the input.
            phoneTextField.setHint(example);

            // Every digit becomes '#': "(201) 555-0123" gives "(###) ###-####", 14 characters, the
            // length login requires.
            mask = example.replaceAll("\\d", "#");

            // Swaps out the previous mask listener so that only the current region's mask formats
            // the input.
            phoneTextField.removeTextChangedListener(phoneMaskWatcher);
            phoneMaskWatcher = new MaskEditTextChangedListener(mask, phoneTextField);
            phoneTextField.addTextChangedListener(phoneMaskWatcher);

            // Logged on every successful update, including the first one from onCreateView.
            PriveAnalytics.track(root.screenName + " - country changed", new Properties().putValue("countryCode", root.countryCodeNumber));
        } else if (!Locale.getDefault().getCountry().equals(root.countryCode)) {
            root.countryCode = Locale.getDefault().getCountry();

            updateSelectedCountry();
        }
    }
}
