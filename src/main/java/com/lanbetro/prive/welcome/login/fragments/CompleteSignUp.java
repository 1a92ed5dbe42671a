/*
 * Collects a first name, last name, email and terms-checkbox state, checks them locally, and then
 * calls the signup API. onCreateView inflates the layout and wires listeners; Enter on the email
 * field calls next(), which is also public. The alreadyTriedToLogin flag is shared by next() and
 * the text watchers: after the first failed submit, every edit re-runs validation without shaking.
 * When validation passes, next() builds the phone number from the host activity and its login
 * fragment, sends it with signUpToken, saves the returned credentials, loads user data through
 * Parser, and after a two-second "Saved" HUD calls root.successAction().
 */
package com.lanbetro.prive.welcome.login.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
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
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.ConnectionTimeout;
import com.lanbetro.prive.dialogs.NetworkUnavailable;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.welcome.login.Activity;
import com.segment.analytics.Properties;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteSignUp extends Fragment {
    /**
     * Host activity, cast in onCreateView. It supplies colors, dialog contexts and the country
     * code, reaches the login fragment's phone field, and receives the saved credentials and the
     * final successAction call.
     */
    private com.lanbetro.prive.welcome.login.Activity root;
    /**
     * Stays false until next() finds an error. Nothing in this class sets it back, so from then on
     * each edit re-validates live.
     */
    private boolean alreadyTriedToLogin = false;

    public EditText firstNameTextField;
    public EditText lastNameTextField;
    public EditText emailTextField;
    private LinearLayout firstNameView;
    private LinearLayout lastNameView;
    private LinearLayout emailView;
    public AppCompatCheckBox checkbox;

    /**
     * Passed unchanged as the last argument to API.signup. Nothing in this class assigns it, so it
     * must be set from outside before next() runs.
     */
    public String signUpToken;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        ViewGroup rootView = (ViewGroup)inflater.inflate(
                R.layout.fragment_welcome_complete_signup, container, false);

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // the login Activity.
        root = (Activity)getActivity();

        firstNameView = (LinearLayout)rootView.findViewById(R.id.firstNameView);
        lastNameView = (LinearLayout)rootView.findViewById(R.id.lastNameView);
        emailView = (LinearLayout)rootView.findViewById(R.id.emailView);

        firstNameTextField = (EditText)rootView.findViewById(R.id.firstNameTextField);
        firstNameTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // After a failed submit, checkNameErrors re-checks both name fields, not just this
                // one, and does not shake them. Before that, typing only restores the gray
                // background and the light hint colors of both name fields.
                if (alreadyTriedToLogin) {
                    checkNameErrors(false);
                }
                else {
                    firstNameView.setBackgroundColor(ContextCompat.getColor(root,
                            R.color.textFieldBackgroundGray));
                    firstNameTextField.setHintTextColor(ContextCompat.getColor(root,
                            R.color.textFieldHintLightGray));
                    lastNameTextField.setHintTextColor(ContextCompat.getColor(root,
                            R.color.textFieldHintLightGray));
                }
            }
        });

        lastNameTextField = (EditText)rootView.findViewById(R.id.lastNameTextField);
        // Mirrors the first-name watcher, except that its pre-submit branch resets lastNameView's
        // background.
        lastNameTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (alreadyTriedToLogin) {
                    checkNameErrors(false);
                }
                else {
                    lastNameView.setBackgroundColor(ContextCompat.getColor(root,
                            R.color.textFieldBackgroundGray));
                    firstNameTextField.setHintTextColor(ContextCompat.getColor(root,
                            R.color.textFieldHintLightGray));
                    lastNameTextField.setHintTextColor(ContextCompat.getColor(root,
                            R.color.textFieldHintLightGray));
                }
            }
        });

        emailTextField = (EditText)rootView.findViewById(R.id.emailTextField);
        emailTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Same pattern as the name watchers, but it re-checks only the email field and
                // resets only its background.
                if (alreadyTriedToLogin) {
                    checkEmailErrors(false);
                }
                else {
                    emailView.setBackgroundColor(ContextCompat.getColor(root,
                            R.color.textFieldBackgroundGray));
                }
            }
        });
        emailTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Matching only ACTION_DOWN keeps the key-up event from submitting a second time;
                // returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Runs the same validation and signup as the submit path, so an invalid form
                    // shakes and marks its fields here too.
                    next();

                    return true;
                }

                return false;
            }
        });

        checkbox = (AppCompatCheckBox)rootView.findViewById(R.id.checkBox);
        // Only checking the box reacts. Unchecking does nothing, and the box's value is read later
        // in next().
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Show the terms of service screen when the box gets checked
                    Intent intent = new Intent(root,
                            com.lanbetro.prive.welcome.tos.Activity.class);
                    // Started through the host activity with request code 2, so the result goes to
                    // the activity's onActivityResult, not to this fragment.
                    root.startActivityForResult(intent, 2);
                    // The new screen slides up from the bottom; 0 means no exit animation for the
                    // current screen.
                    root.overridePendingTransition(R.anim.activity_from_bottom_to_top, 0);
                }
            }
        });

        return rootView;
    }

    /**
     * Checks for and shows errors on name fields
     *
     * @param shouldAnimate - Whether or not the text views should shake
     */
    private boolean checkNameErrors(final boolean shouldAnimate) {
        // Counts empty name fields from 0 to 2. The caller only learns whether the count is above
        // zero.
        int errorCount = 0;

        /////////////////////////////
        // Animate first name view //
        /////////////////////////////
        if (firstNameTextField.getText().length() == 0) {
            errorCount++;

            // The red bordered drawable replaces the background. The else branch sets a plain gray
            // color, which removes the border again once the field is filled.
            firstNameView.setBackground(
                    ResourcesCompat.getDrawable(getResources(),
                    R.drawable.login_field_red_bordered, null));

            if (shouldAnimate) {
                // The keyframes -7, 7, -4, 4, -1, 1, 0 shake the view with shrinking swings over
                // 500 ms. The last frame, 0, returns it to its resting spot.
                ObjectAnimator.ofFloat(
                        firstNameView,
                        "translationX",
                        new float[]{-7, 7, -4, 4, -1, 1, 0}
                ).setDuration(500).start();
            }
        }
        else {
            firstNameView.setBackgroundColor(ContextCompat.getColor(root,
                    R.color.textFieldBackgroundGray));
        }

        ////////////////////////////
        // Animate last name view //
        ////////////////////////////
        if (lastNameTextField.getText().length() == 0) {
            errorCount++;

            lastNameView.setBackground(
                    ResourcesCompat.getDrawable(getResources(),
                    R.drawable.login_field_red_bordered, null));

            if (shouldAnimate) {
                ObjectAnimator.ofFloat(
                        lastNameView,
                        "translationX",
                        new float[]{-7, 7, -4, 4, -1, 1, 0}
                ).setDuration(500).start();
            }
        }
        else {
            lastNameView.setBackgroundColor(ContextCompat.getColor(root,
                    R.color.textFieldBackgroundGray));
        }

        return errorCount > 0;
    }

    /**
     * Checks for and shows errors on email field
     *
     * @param shouldAnimate - Whether or not the email field should shake
     * @return Whether or not there were errors
     */
    private boolean checkEmailErrors(final boolean shouldAnimate) {
        boolean hasError = false;

        // Which strings count as valid is decided entirely by Constants.isValidEmail, including
        // the empty string.
        if (!Constants.isValidEmail(emailTextField.getText().toString())) {
            hasError = true;

            emailView.setBackground(
                    ResourcesCompat.getDrawable(getResources(),
                    R.drawable.login_field_red_bordered, null));

            if (shouldAnimate) {
                ObjectAnimator.ofFloat(
                        emailView, "translationX",
                        new float[]{-7, 7, -4, 4, -1, 1, 0}
                ).setDuration(500).start();
            }
        }
        else {
            emailView.setBackgroundColor(ContextCompat.getColor(root,
                    R.color.textFieldBackgroundGray));
        }

        return hasError;
    }

    /**
     * Checks for errors, signs the user up, and saves the user access token
     */
    public void next() {
        // A snapshot taken before validation. The later error, server-error and success events all
        // reuse it, so each event carries the values that were entered.
        Properties propertiesBeforeAttempt = new Properties()
                .putValue("firstName", firstNameTextField.getText().toString())
                .putValue("lastName", lastNameTextField.getText().toString())
                .putValue("email", emailTextField.getText().toString())
                .putValue("agreementAccepted", checkbox.isChecked());
        PriveAnalytics.track("CompleteSignUp - signUp button pressed", propertiesBeforeAttempt);

        // Counts failing groups, not fields: both names together count as one, then the email and
        // the checkbox, so the maximum is 3.
        int errorCount = 0;

        // Every check runs even after an earlier one fails, so all bad fields are marked and
        // shaken in a single press.
        if (checkNameErrors(true)) {
            errorCount++;
        }

        if (checkEmailErrors(true)) {
            errorCount++;
        }

        if (!checkbox.isChecked()) {
            errorCount++;

            // The first state, -state_checked, matches an unchecked box and tints it red. The
            // second matches a checked box and tints it white.
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked },
                    new int[] { android.R.attr.state_checked }
            };

            int[] colors = new int[] {
                    Color.parseColor("#D0021B"),
                    Color.WHITE
            };

            ColorStateList myList = new ColorStateList(states, colors);

            checkbox.setSupportButtonTintList(myList);

            // Shakes the checkbox with the same 500 ms keyframes used for the text fields.
            ObjectAnimator
                    .ofFloat(checkbox, "translationX",
                            new float[]{-7, 7, -4, 4, -1, 1, 0})
                    .setDuration(500).start();
        }
        else {
            // Applies the same tint list as the error branch. Because the colors follow the
            // checked state, an already checked box shows white.
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked },
                    new int[] { android.R.attr.state_checked }
            };

            int[] colors = new int[] {
                    Color.parseColor("#D0021B"),
                    Color.WHITE
            };

            ColorStateList myList = new ColorStateList(states, colors);

            checkbox.setSupportButtonTintList(myList);
        }

        if (errorCount > 0) {
            // Switches the text watchers into live validation for the rest of this fragment's
            // life.
            alreadyTriedToLogin = true;

            Properties propertiesForError = new Properties();
            // The extra "error" entry goes into a separate Properties object, so
            // propertiesBeforeAttempt stays unchanged for later events.
            propertiesForError.putAll(propertiesBeforeAttempt.toStringMap());
            propertiesForError.putValue("error", "Some fields contain errors");
            PriveAnalytics.track("CompleteSignUp - signUp error", propertiesForError);

            // Returning here means no HUD is created and no network call is made when any check
            // fails.
            return;
        }

        // Not cancellable, so the user can't dismiss it while the request runs. It is only shown
        // once onRequestStarted fires.
        final KProgressHUD hud = KProgressHUD.create(root)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setDetailsLabel("Saving")
                .setCancellable(false)
                .setAnimationSpeed(1);

        // Every non-digit is stripped from the login fragment's phone text and the result is
        // appended to the country code. For example, "(555) 123-4567" becomes "5551234567". The
        // same number is later saved with the credentials.
        final String number = root.countryCodeNumber +
                root.loginFragment.phoneTextField.getText().toString()
                        .replaceAll("[^0-9]", "");

        // Each failure callback below dismisses the "Saving" HUD before showing its own dialog or
        // error. On success, the HUD stays up until Parser finishes.
        API.signup(number, firstNameTextField.getText().toString(),
                lastNameTextField.getText().toString(),
                emailTextField.getText().toString(), signUpToken)
                .additionalTimeout(2)
                .onRequestStarted(new APIRequest.RequestStarted() {
                    @Override
                    public void callback() {
                        hud.show();
                    }
                })
                .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        new NetworkUnavailable(root).show();
                    }
                })
                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        new ConnectionTimeout(root).show();
                    }
                })
                .onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error,
                                         byte[] responseBody,
                                         String serverErrorMessage) {
                        // Shows the generic error HUD, not serverErrorMessage, and tracks the
                        // error event without an "error" entry.
                        hud.dismiss();
                        showError();
                        PriveAnalytics.track("CompleteSignUp - signUp error", propertiesBeforeAttempt);
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(JSONObject data) {
                        // Tracked before the response is parsed, so a response that is missing
                        // keys is still logged as a success before the catch block shows the
                        // error.
                        PriveAnalytics.track("CompleteSignUp - signUp success", propertiesBeforeAttempt);

                        try {
                            // getLong and getString throw JSONException when "expires_in" or
                            // "access_token" is missing or of the wrong type, which sends control
                            // to the catch block.
                            long expiresIn = data.getLong("expires_in");
                            String accessToken = data.getString("access_token");

                            // Credentials are saved before Parser.allForAuthedUser runs, so that
                            // loading can rely on the new token being in place.
                            root.saveUserAuthorizationCredentials(accessToken, expiresIn, number);

                            Parser.allForAuthedUser(new Parser.ParserCompletionHandler() {
                                @Override
                                public void callback() {
                                    // Dismisses the outer "Saving" HUD before building its "Saved"
                                    // replacement.
                                    hud.dismiss();
                                    TextView customView = new TextView(root);
                                    customView.setText("Saved");
                                    customView.setTextColor(Color.WHITE);

                                    // From here on, hud names this new "Saved" HUD, not the
                                    // outer "Saving" one dismissed above.
                                    final KProgressHUD hud = KProgressHUD.create(root)
                                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                            .setWindowColor(Color.argb(230, 19, 19, 19))
                                            .setCancellable(true)
                                            .setAnimationSpeed(1)
                                            .setCustomView(customView);
                                    hud.show();

                                    // TimerTask runs on the Timer's background thread, so the HUD
                                    // and activity calls are posted to the UI thread. Cancelling
                                    // the timer inside the task ends its thread after the single
                                    // run.
                                    final Timer timer = new Timer();
                                    TimerTask timerTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            timer.cancel();
                                            root.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hud.dismiss();
                                                    // Called only after the "Saved" HUD is dismissed, so
                                                    // the success step runs once that HUD is gone.
                                                    root.successAction();
                                                }
                                            });
                                        }
                                    };
                                    // Delay in milliseconds: 2 * 1000 is two seconds of showing
                                    // "Saved".
                                    timer.schedule(timerTask, 2 * 1000);
                                }
                            });
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            // Closes the "Saving" HUD so a bad response doesn't leave a HUD the
                            // user can't cancel.
                            hud.dismiss();
                            showError();
                        }
                    }
                });
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus must be on the field before showSoftInput, which opens the keyboard for the
        // focused view. SHOW_IMPLICIT lets the system decline the request.
        firstNameTextField.requestFocus();
        imm.showSoftInput(firstNameTextField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows a short-lived error message HUD
     */
    private void showError() {
        // The text is always the same generic message whatever the failure. The custom view
        // replaces the spinner's default content.
        TextView customView = new TextView(root);
        customView.setText("Something went wrong");
        customView.setTextColor(Color.WHITE);

        // Cancellable, so a tap can close it before the timer does.
        final KProgressHUD hud = KProgressHUD.create(root)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(customView);
        hud.show();

        // Same one-shot Timer pattern as the "Saved" HUD: cancel inside the task, then dismiss on
        // the UI thread.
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
        // 3 * 1000 ms keeps the message up for three seconds unless the user cancels it first.
        timer.schedule(timerTask, 3 * 1000);
    }
}
