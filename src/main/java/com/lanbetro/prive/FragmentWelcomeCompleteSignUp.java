/*
 * Collects first name, last name, email and terms agreement to finish sign-up, then submits them
 * to API.signup along with the phone number from the login fragment and signUpToken. Validation
 * runs in next(), which the email field's Enter key triggers. After the first failed attempt,
 * alreadyTriedToLogin switches the text watchers from simply resetting field backgrounds to
 * re-validating on every edit without the shake. On success the access token is saved,
 * Parser.myEverything and then Parser.orders load data, a "Saved" HUD shows for two seconds, and
 * root.successAction runs. Network loss and timeouts open dialogs; other failures show a
 * "Something went wrong" HUD for three seconds.
 */
package com.lanbetro.prive;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.segment.analytics.Properties;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentWelcomeCompleteSignUp extends Fragment {

    /**
     * Host activity; it supplies countryCodeNumber, loginFragment,
     * saveUserAuthorizationCredentials and successAction, and receives the terms activity result.
     */
    private ActivityLogin root;

    private LinearLayout firstNameView;
    private LinearLayout lastNameView;
    private LinearLayout emailView;

    public EditText firstNameTextField;
    public EditText lastNameTextField;
    public EditText emailTextField;

    /**
     * Sent unchanged as the last argument of API.signup; nothing in this class assigns it.
     */
    public String signUpToken;
    public AppCompatCheckBox checkbox;

    /**
     * Stays false until next() finds an error; after that, the watchers re-validate live.
     */
    private boolean alreadyTriedToLogin = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main_purchase, container, false);

        root = (ActivityLogin) getActivity();

        firstNameView = (LinearLayout) rootView.findViewById(R.id.com_facebook_smart_instructions_or);
        lastNameView = (LinearLayout) rootView.findViewById(R.id.com_facebook_body_frame);
        emailView = (LinearLayout) rootView.findViewById(R.id.search_plate);

        firstNameTextField = (EditText) rootView.findViewById(R.id.search_button);
        // Before any failed submit, an edit only restores the field's normal background and both
        // name hints. After one, it re-runs the name check without shaking.
        firstNameTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (alreadyTriedToLogin) {
                    checkNameErrors(false);
                } else {
                    firstNameView.setBackgroundColor(ContextCompat.getColor(root, R.color.switch_thumb_disabled_material_light));
                    firstNameTextField.setHintTextColor(ContextCompat.getColor(root, R.color.switch_thumb_normal_material_light));
                    lastNameTextField.setHintTextColor(ContextCompat.getColor(root, R.color.switch_thumb_normal_material_light));
                }
            }
        });

        // Assigned after the first-name watcher is added. That watcher uses this field, but it
        // only runs once the user types, by which time the field is set.
        lastNameTextField = (EditText) rootView.findViewById(R.id.search_edit_frame);
        lastNameTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (alreadyTriedToLogin) {
                    checkNameErrors(false);
                } else {
                    lastNameView.setBackgroundColor(ContextCompat.getColor(root, R.color.switch_thumb_disabled_material_light));
                    firstNameTextField.setHintTextColor(ContextCompat.getColor(root, R.color.switch_thumb_normal_material_light));
                    lastNameTextField.setHintTextColor(ContextCompat.getColor(root, R.color.switch_thumb_normal_material_light));
                }
            }
        });

        emailTextField = (EditText) rootView.findViewById(R.id.search_mag_icon);
        emailTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Email edits re-check only the email, so the name fields keep their current
                // marking.
                if (alreadyTriedToLogin) {
                    checkEmailErrors(false);
                } else {
                    emailView.setBackgroundColor(ContextCompat.getColor(root, R.color.switch_thumb_disabled_material_light));
                }
            }
        });
        // Only an Enter key-down submits and reports the event as handled; every other key event
        // passes through.
        emailTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        next();
                        handled = true;
                    }
                }

                return handled;
            }
        });

        checkbox = (AppCompatCheckBox) rootView.findViewById(R.id.com_facebook_tooltip_bubble_view_top_pointer);
        // Checking the box opens the terms screen with request code 2 through the activity, so the
        // result goes to ActivityLogin. Unchecking does nothing here.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    Intent terms = new Intent(root, ActivityTermsOfService.class);
                    root.startActivityForResult(terms, 2);

                    // Opening from bottom to top animation
                    root.overridePendingTransition(R.anim.activity_from_bottom_to_top, 0);
                }
            }
        });

        return rootView;
    }

    /**
     * Both fields are checked even when the first is empty, so both get marked in one pass.
     * Returns true if either is empty; validate adds the shake used on submit but not while
     * typing.
     */
    private boolean checkNameErrors(boolean validate) {
        int errors = 0;

        if (firstNameTextField.getText().length() == 0) {
            firstNameView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.intercom_top_shadow, null));
            if (validate) {
                // Shakes sideways by −7, 7, −4, 4, −1, 1 pixels and settles at 0 over 500 ms.
                ObjectAnimator.ofFloat(firstNameView, "translationX", -7, 7, -4, 4, -1, 1, 0).setDuration(500).start();
            }
            errors++;
        } else {
            firstNameView.setBackgroundColor(ContextCompat.getColor(root, R.color.switch_thumb_disabled_material_light));
        }

        if (lastNameTextField.getText().length() == 0) {
            lastNameView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.intercom_top_shadow, null));
            if (validate) {
                ObjectAnimator.ofFloat(lastNameView, "translationX", -7, 7, -4, 4, -1, 1, 0).setDuration(500).start();
            }
            errors++;
        } else {
            lastNameView.setBackgroundColor(ContextCompat.getColor(root, R.color.switch_thumb_disabled_material_light));
        }

        return errors > 0;
    }

    /**
     * Constants.isValidEmail alone decides validity; an invalid address gets the error background,
     * and the shake is added only when validate is true.
     */
    private boolean checkEmailErrors(boolean validate) {
        boolean errors = false;

        if (!Constants.isValidEmail(emailTextField.getText().toString())) {
            emailView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.intercom_top_shadow, null));
            if (validate) {
                ObjectAnimator.ofFloat(emailView, "translationX", -7, 7, -4, 4, -1, 1, 0).setDuration(500).start();
            }
            errors = true;
        } else {
            emailView.setBackgroundColor(ContextCompat.getColor(root, R.color.switch_thumb_disabled_material_light));
        }

        return errors;
    }

    // NEXT

    public void next() {
        // Captured before validation, so the pressed, error and success events all report the same
        // field values.
        final Properties analyticsProperties = new Properties()
                .putValue("firstName", firstNameTextField.getText().toString())
                .putValue("lastName", lastNameTextField.getText().toString())
                .putValue("email", emailTextField.getText().toString())
                .putValue("agreementAccepted", checkbox.isChecked());
        PriveAnalytics.track("CompleteSignUp - signUp button pressed", analyticsProperties);

        // Counts failing groups: names, email and the agreement, so at most 3.
        int errors = 0;

        if (checkNameErrors(true)) {
            errors++;
        }

        if (checkEmailErrors(true)) {
            errors++;
        }

        if (checkbox.isChecked() == false) {
            errors++;

            // The unchecked state gets the #D0021B tint and the checked state gets white. The else
            // branch applies the same list, so on a failed submit the shake is what flags the
            // missing agreement.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{android.R.attr.state_checked}  // checked
                    },
                    new int[]{
                            Color.parseColor("#D0021B"),
                            Color.WHITE
                    }
            );
            checkbox.setSupportButtonTintList(colorStateList);

            ObjectAnimator.ofFloat(checkbox, "translationX", -7, 7, -4, 4, -1, 1, 0).setDuration(500).start();
        } else {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{android.R.attr.state_checked}  // checked
                    },
                    new int[]{
                            Color.parseColor("#D0021B"),
                            Color.WHITE
                    }
            );
            checkbox.setSupportButtonTintList(colorStateList);
        }

        if (errors > 0) {
            Properties properties = new Properties();
            // Copied into a fresh Properties object, so the "error" key is added only to this
            // event.
            properties.putAll(analyticsProperties.toStringMap());
            properties.putValue("error", "Some fields contain errors");
            PriveAnalytics.track("CompleteSignUp - signUp error", properties);

            // From now on, the watchers above re-validate as the user types.
            alreadyTriedToLogin = true;
        } else {
            // Configured here but only shown when the request starts; every failure path and the
            // success chain dismiss it.
            final KProgressHUD hud = KProgressHUD.create(root);
            hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setWindowColor(Color.argb(230, 0x13, 0x13, 0x13))
                    .setDetailsLabel("Saving")
                    .setCancellable(false)
                    .setAnimationSpeed(1);


            // Non-digits are stripped from the login fragment's phone field, for example "(555)
            // 123-4567" becomes "5551234567", and countryCodeNumber is prepended. The same value
            // is later saved with the credentials.
            final String phoneNumber = root.countryCodeNumber + root.loginFragment.phoneTextField.getText().toString().replaceAll("[^0-9]", "");

            API.signup(phoneNumber,
                    firstNameTextField.getText().toString(),
                    lastNameTextField.getText().toString(),
                    emailTextField.getText().toString(),
                    signUpToken
            ).additionalTimeout(2)
                    .onRequestStarted(new APIRequest.RequestStarted() {
                        @Override
                        public void callback() {
                            hud.show();
                        }
                    }).onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                @Override
                public void callback() {
                    hud.dismiss();
                    DialogNetworkUnavailable dialog = new DialogNetworkUnavailable(root);
                    dialog.show();
                }
            }).onTimeout(new APIRequest.TimeoutResponse() {
                @Override
                public void callback() {
                    // Timeout
                    hud.dismiss();
                    DialogConnectionTimeout dialog = new DialogConnectionTimeout(root);
                    dialog.show();
                }
            }).onError(new APIRequest.ErrorResponse() {
                @Override
                public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                    // Error
                    hud.dismiss();

                    showError();

                    // Logs the original field values only; status code and server message are not
                    // added.
                    PriveAnalytics.track("CompleteSignUp - signUp error", analyticsProperties);
                }
            }).onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                @Override
                public void callback(JSONObject response) {
                    // Success
                    PriveAnalytics.track("CompleteSignUp - signUp success", analyticsProperties);

                    // The response must contain expires_in and access_token. If either is missing,
                    // getLong or getString throws, and the catch block dismisses the HUD and shows
                    // the error. Credentials are saved before any data is loaded.
                    try {
                        long expiresIn = response.getLong("expires_in");
                        String token = response.getString("access_token");
                        root.saveUserAuthorizationCredentials(token, expiresIn, phoneNumber);

                        // The saving HUD keeps spinning through both loads and is dismissed only
                        // after orders finish.
                        Parser.myEverything(false, new Parser.ParserCompletionHandler() {
                            @Override
                            public void callback() {
                                Parser.orders(new Parser.ParserCompletionHandler() {
                                    @Override
                                    public void callback() {
                                        hud.dismiss();
                                        TextView customLabel = new TextView(root);
                                        customLabel.setText("Saved");
                                        customLabel.setTextColor(Color.WHITE);

                                        // This local hud hides the outer one inside the callback,
                                        // so the timer below dismisses the "Saved" HUD.
                                        final KProgressHUD hud = KProgressHUD.create(root)
                                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                                .setWindowColor(Color.argb(230, 0x13, 0x13, 0x13))
                                                .setCancellable(true)
                                                .setAnimationSpeed(1)
                                                .setCustomView(customLabel)
                                                .show();

                                        // TimerTask runs on the Timer's background thread.
                                        // cancel() ends that thread after this single run, and the
                                        // UI work is posted back through runOnUiThread.
                                        final Timer timer = new Timer();
                                        TimerTask timerTask = new TimerTask() {
                                            @Override
                                            public void run() {
                                                timer.cancel();
                                                root.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hud.dismiss();
                                                        root.successAction();
                                                    }
                                                });
                                            }
                                        };
                                        // The "Saved" HUD stays up for 2000 ms before
                                        // successAction runs.
                                        timer.schedule(timerTask, 2000);
                                    }
                                });
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hud.dismiss();
                        showError();
                    }
                }
            });
        }
    }

    // FOCUS

    public void showKeyboard() {
        // Focuses the first-name field before asking for the soft keyboard, so typing starts
        // there.
        InputMethodManager keyboard = (InputMethodManager) root.getSystemService(root.INPUT_METHOD_SERVICE);
        firstNameTextField.requestFocus();
        keyboard.showSoftInput(firstNameTextField, 1);
    }

    // DIALOGS

    private void showError() {
        // Shows a cancellable HUD with a text label in place of a dialog; the user can tap it away
        // before the timer fires.
        TextView customLabel = new TextView(root);
        customLabel.setText("Something went wrong");
        customLabel.setTextColor(Color.WHITE);

        final KProgressHUD hud = KProgressHUD.create(root)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 0x13, 0x13, 0x13))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(customLabel)
                .show();

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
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
        // Dismissed after 3000 ms, one second longer than the "Saved" HUD.
        timer.schedule(timerTask, 3000);
    }
}
