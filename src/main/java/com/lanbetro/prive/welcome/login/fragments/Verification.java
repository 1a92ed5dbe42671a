/*
 * Runs the verification-code page of the login activity's pager. A single EditText takes the
 * digits, and every edit copies them into five label boxes; the fifth digit or an Enter key calls
 * login. login sends the country code, phone number and code to API.login and reads the JSON reply
 * to choose one of two paths: sign-up, which moves to page 2 with a signup token, or returning
 * user, which saves the credentials, loads data through Parser and calls root.successAction.
 * resendCode calls the same endpoint without a code and hides the resend button until
 * enableResendCodeButton fades it back. Much of the shared state lives on the host activity
 * (root), and work finished on Timer threads is moved back to the UI thread through runOnUiThread.
 */
package com.lanbetro.prive.welcome.login.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.ConnectionTimeout;
import com.lanbetro.prive.dialogs.NetworkUnavailable;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.welcome.login.Activity;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are all assigned in onCreateView, so the public methods below need that to have
 * run before they are called.
 */
public class Verification extends Fragment {
    /**
     * The host activity. It holds the country-code prefix, the pager, the sign-up page and the
     * credential store that this page reads or drives.
     */
    private Activity root;
    private RelativeLayout codeView;
    private RelativeLayout codeSubview1;
    private RelativeLayout codeSubview2;
    private RelativeLayout codeSubview3;
    private RelativeLayout codeSubview4;
    private RelativeLayout codeSubview5;
    private TextView codeLabel1;
    private TextView codeLabel2;
    private TextView codeLabel3;
    private TextView codeLabel4;
    private TextView codeLabel5;
    private TextView subtitleLabel;
    /**
     * Assigned from outside this class. login and resendCode read it, and login treats null as "no
     * number entered yet".
     */
    public String phoneNumber;
    /**
     * It starts hidden or shown according to the layout. resendCode hides it while a request is
     * running, and enableResendCodeButton or a failed resend brings it back.
     */
    public Button resendCodeButton;
    public Button nextCodeButton;
    /**
     * The only real input. The five codeLabel views only show what this field holds.
     */
    public EditText codeTextField;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_verification, container, false);
        // The cast needs the host to be the login Activity, or it throws ClassCastException.
        // Everything that reads root depends on it.
        root = (Activity)getActivity();

        subtitleLabel = (TextView)rootView.findViewById(R.id.subtitleLabel);
        resendCodeButton = (Button)rootView.findViewById(R.id.resendCodeButton);
        nextCodeButton = (Button)rootView.findViewById(R.id.nextButton);
        codeView = (RelativeLayout)rootView.findViewById(R.id.codeView);
        codeSubview1 = (RelativeLayout)rootView.findViewById(R.id.codeSubview1);
        codeSubview2 = (RelativeLayout)rootView.findViewById(R.id.codeSubview2);
        codeSubview3 = (RelativeLayout)rootView.findViewById(R.id.codeSubview3);
        codeSubview4 = (RelativeLayout)rootView.findViewById(R.id.codeSubview4);
        codeSubview5 = (RelativeLayout)rootView.findViewById(R.id.codeSubview5);
        codeLabel1 = (TextView) rootView.findViewById(R.id.codeLabel1);
        codeLabel2 = (TextView) rootView.findViewById(R.id.codeLabel2);
        codeLabel3 = (TextView) rootView.findViewById(R.id.codeLabel3);
        codeLabel4 = (TextView) rootView.findViewById(R.id.codeLabel4);
        codeLabel5 = (TextView) rootView.findViewById(R.id.codeLabel5);
        codeTextField = (EditText) rootView.findViewById(R.id.codeTextField);

        // Enter submits the code early. login itself rejects any length other than five by shaking
        // the boxes.
        codeTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event is handled, so one press of Enter calls login once and
                // not again on key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    login();
                    return true;
                }
                return false;
            }
        });

        // Only afterTextChanged does any work. It runs after every change to the field, including
        // the changes this listener makes itself.
        codeTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // reset background colour
                codeSubview1.setBackgroundColor(0x80464646);
                // setBackgroundColor replaces the red bordered drawable that shakeAndHighlight
                // sets, so any new typing clears an earlier error highlight.
                codeSubview2.setBackgroundColor(0x80464646);
                codeSubview3.setBackgroundColor(0x80464646);
                codeSubview4.setBackgroundColor(0x80464646);
                codeSubview5.setBackgroundColor(0x80464646);

                // The list is built so that index c refers to codeLabel(c+1) and the loop below
                // can fill the boxes by position.
                ArrayList<TextView> labels = new ArrayList<TextView>();
                labels.add(codeLabel1);
                labels.add(codeLabel2);
                labels.add(codeLabel3);
                labels.add(codeLabel4);
                labels.add(codeLabel5);

                // Each box shows the character at its own index, or nothing. For example, the text
                // "12" puts "1" and "2" in boxes 1 and 2 and clears boxes 3 to 5.
                for (int c = 0; c < 5; c++) {
                    if (codeTextField.getText().length() >= (c + 1)) {
                        labels.get(c).setText(Character.toString(codeTextField.getText().charAt(c)));
                    } else {
                        labels.get(c).setText("");
                    }
                }

                // submit once all five digits are in; a sixth digit starts a new code
                if (codeTextField.getText().length() == 5) {
                    // Reaching exactly five characters submits by itself, so the user never has to
                    // press the button.
                    login();
                }
                else if (codeTextField.getText().length() == 6) {
                    // A sixth character starts a new code. For example, "12345" followed by "6"
                    // becomes "6". This setText fires the watcher again at length 1, which redraws
                    // the boxes with only the first one filled.
                    codeTextField.setText(codeTextField.getText().toString().substring(codeTextField.getText().length() - 1));
                    // setText leaves the cursor at the start. Moving it to the end makes the next
                    // digit go after the kept one.
                    codeTextField.setSelection(codeTextField.getText().length());
                }
            }
        });

        // The same page serves both flows. root.action only changes the button's caption here.
        if (root.action == Activity.VerificationActions.LOGIN) {
            nextCodeButton.setText("LOG IN");
        } else {
            nextCodeButton.setText("NEXT");
        }
        return rootView;
    }

    /**
     * Shows the resend button again after a 10000 ms wait, fading it in from alpha 0 to 1 over 500
     * ms. resendCode calls this after a successful resend.
     */
    public void enableResendCodeButton(){
        final Timer timer = new Timer();
        TimerTask task = new TimerTask(){
            @Override
            public void run() {
                // Cancelling the timer from inside its only task lets the timer thread end once
                // the task returns, so no idle thread is kept for each call.
                timer.cancel();
                // TimerTask runs on the timer's own background thread, so the view changes are
                // posted to the UI thread.
                root.runOnUiThread(new Runnable() {
                    public void run() {
                        resendCodeButton.setVisibility(Button.VISIBLE);
                        resendCodeButton.setAlpha(0.0f);
                        resendCodeButton.animate().alpha(1.0f).setDuration(500);
                    }
                });
            }
        };
        timer.schedule(task, 10000);
    }

    /**
     * Checks the preconditions and then sends the entered code. The callbacks close the
     * "Verifying" HUD on every outcome and either show an error, show a network dialog, or move on
     * to sign-up or login.
     */
    public void login(){
        if (phoneNumber == null){
            // they tapped sendCode (or hit enter) before entering a phone number. Send them to phone number field.
            root.setPagerItem(0);
            return;
        }

        // The event is sent before the length check, so a code that is too short still counts as a
        // press.
        PriveAnalytics.track("Verification - sendCode pressed", new Properties().putValue("phone", root.countryCodeNumber + phoneNumber).putValue("action", root.screenName));
        final InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);

        // This covers calls from Enter or the button with fewer than five characters. It only
        // shakes and highlights the boxes; nothing is sent.
        if (codeTextField.getText().length() != 5){
            shakeAndHighlight();
            return;
        }

        // The HUD cannot be cancelled, so the user cannot touch the page while the request runs.
        // Each callback below dismisses it.
        final KProgressHUD hud = KProgressHUD.create(root);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setDetailsLabel("Verifying")
                .setCancellable(false)
                .setAnimationSpeed(1);

        // Removes every non-digit from the stored number before adding the prefix. For example,
        // "(555) 123-4567" becomes "5551234567" after the country code. The same string is later
        // saved with the credentials.
        final String number = root.countryCodeNumber + phoneNumber.replaceAll("[^0-9]", "");
        // The callbacks are chained on the returned request. The HUD is shown only when the
        // request reports that it has started.
        API.login(number, codeTextField.getText().toString())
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
                        // called when we know they don't have an internet connection
                        hud.dismiss();
                        // After this dialog is dismissed, a 100 ms timer gives focus back to the
                        // code field and asks for the soft keyboard, so the user can retry at
                        // once.
                        NetworkUnavailable dialog = new NetworkUnavailable(root);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        timer.cancel();
                                        root.runOnUiThread(new Runnable() {
                                            public void run() {
                                                codeTextField.requestFocus();
                                                imm.showSoftInput(codeTextField, InputMethodManager.SHOW_IMPLICIT);
                                            }
                                        });
                                    }
                                };
                                // Same one-shot Timer pattern as elsewhere in this class: cancel
                                // inside the task, then post to the UI thread.
                                timer.schedule(task, 100);
                            }
                        });
                        dialog.show();
                    }
                })
                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        // called when they DO have internet, but our servers aren't responding
                        hud.dismiss();
                        // Same handling as the no-network case. Only the dialog differs, because
                        // here the server did not respond.
                        ConnectionTimeout dialog = new ConnectionTimeout(root);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        timer.cancel();
                                        root.runOnUiThread(new Runnable() {
                                            public void run() {
                                                codeTextField.requestFocus();
                                                imm.showSoftInput(codeTextField, InputMethodManager.SHOW_IMPLICIT);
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
                    @Override
                    public void callback(int code, Throwable throwable, byte[] responseBody, String errorMessage) {
                        // A non-success status ends with the generic error HUD. Only the status
                        // code goes into analytics.
                        hud.dismiss();
                        showError();
                        PriveAnalytics.track("Verification - sendCode error", new Properties().putValue("error", "API response status code: " + code));
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(JSONObject responseObject) {
                        try {
                            // Each key is optional. A missing expires_in stays 0 and a missing
                            // token stays null, and the check below reads those defaults. They are
                            // copied into final locals so the anonymous callbacks can capture
                            // them.
                            long tExpiresIn = 0;
                            if (responseObject.has("expires_in")){
                                tExpiresIn = responseObject.getLong("expires_in");
                            }
                            final long expiresIn = tExpiresIn;

                            String tAccessToken = null;
                            if (responseObject.has("access_token")){
                                tAccessToken = responseObject.getString("access_token");
                            }
                            final String accessToken = tAccessToken;

                            String tSignupToken = null;
                            if (responseObject.has("signup_token")){
                                tSignupToken = responseObject.getString("signup_token");
                            }
                            final String signupToken = tSignupToken;

                            // A signup token is enough on its own, while a login needs both a
                            // nonzero expiry and an access token. For example,
                            // {"access_token":"x"} with no expires_in is an error,
                            // {"signup_token":"s"} goes to sign-up, and a reply with both kinds of
                            // token also goes to sign-up.
                            if (signupToken == null && (expiresIn == 0 || accessToken == null)){
                                // there was some other kind of error. Show the standard error.
                                hud.dismiss();
                                showError();
                                return;
                            }

                            // A second, cancellable HUD showing "Verified" is built here. Each
                            // branch below shows it for 1000 ms.
                            TextView label = new TextView(root);
                            label.setText("Verified");
                            label.setTextColor(Color.WHITE);
                            final KProgressHUD innerHud = KProgressHUD.create(root);
                            innerHud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setWindowColor(Color.argb(230, 19, 19, 19))
                                    .setCancellable(true)
                                    .setAnimationSpeed(1)
                                    .setCustomView(label);

                            // Sign-up path: the "Verified" HUD is shown straight away, because
                            // nothing more needs to load.
                            if (signupToken != null) {
                                PriveAnalytics.track("Verification - sendCode success", new Properties().putValue("phone", root.countryCodeNumber + phoneNumber).putValue("action", "signUp"));
                                // this user needs to sign up. Go to the 3rd view
                                hud.dismiss();
                                innerHud.show();
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        timer.cancel();
                                        root.runOnUiThread(new Runnable() {
                                            public void run() {
                                                innerHud.dismiss();
                                                // The token must be on the sign-up page before it is
                                                // shown, because that page reads it from its
                                                // signUpToken field.
                                                root.completeSignUp.signUpToken = signupToken;
                                                root.setPagerItem(2);
                                                // The keyboard request is delayed 100 ms after the
                                                // page switch and goes through the first-name field
                                                // of the sign-up page.
                                                root.completeSignUp.firstNameTextField.postDelayed(new Runnable() {
                                                    public void run() {
                                                        root.completeSignUp.showKeyboard();
                                                    }
                                                }, 100);
                                            }
                                        });
                                    }
                                };
                                timer.schedule(task, 1000);

                            } else {
                                // Returning-user path. The credentials are saved before
                                // Parser.allForAuthedUser runs.
                                PriveAnalytics.track("Verification - sendCode success", new Properties().putValue("phone", root.countryCodeNumber + phoneNumber).putValue("action", "login"));
                                // this is a returning user. Log them in.
                                root.saveUserAuthorizationCredentials(accessToken, expiresIn, number);
                                // The "Verifying" HUD stays up until this completion handler runs,
                                // so the user waits through the data load before seeing
                                // "Verified".
                                Parser.allForAuthedUser(new Parser.ParserCompletionHandler() {
                                    @Override
                                    public void callback() {
                                        hud.dismiss();
                                        innerHud.show();
                                        final Timer timer = new Timer();
                                        TimerTask task = new TimerTask() {
                                            public void run() {
                                                timer.cancel();
                                                root.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        innerHud.dismiss();
                                                        // root.successAction is called only after the
                                                        // one-second "Verified" display.
                                                        root.successAction();
                                                    }
                                                });
                                            }
                                        };
                                        timer.schedule(task, 1000);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // If a field has the wrong type, getLong or getString throws, and the
                            // user gets the same generic error as for a bad reply.
                            e.printStackTrace();
                            hud.dismiss();
                            showError();
                        }
                    }
                });
    }

    /**
     * The subtitle echoes the number as the server formatted it. resendCode passes in the
     * formatted_number from its reply.
     */
    public void setFormattedPhoneNumber(String formattedPhoneNumber){
        subtitleLabel.setText("ENTER THE CODE SENT TO " + formattedPhoneNumber);
    }

    /**
     * Marks every box with the red bordered drawable and shakes the whole codeView sideways for
     * 500 ms. The swing gets smaller each step (7, 4, 1) and ends at 0, so the view comes back to
     * where it started. The next edit clears the red borders in afterTextChanged.
     */
    private void shakeAndHighlight(){
        // Show red boxes around the code inputs
        codeSubview1.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.login_field_red_bordered, null));
        codeSubview2.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.login_field_red_bordered, null));
        codeSubview3.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.login_field_red_bordered, null));
        codeSubview4.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.login_field_red_bordered, null));
        codeSubview5.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.login_field_red_bordered, null));

        // Shake the code inputs
        ObjectAnimator.ofFloat(codeView, "translationX", -7.0f, 7.0f, -4.0f, 4.0f, -1.0f, 1.0f, 0.0f)
                .setDuration(500).
                start();
    }

    /**
     * Asks for the keyboard implicitly after focusing the field. showError and a successful resend
     * call this through a delayed post.
     */
    public void showKeyboard(){
        // focus the code field
        final InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);
        codeTextField.requestFocus();
        imm.showSoftInput(codeTextField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Asks for a new code by calling API.login with the country code and phoneNumber as stored,
     * and null for the code. The resend button stays hidden from the start of the request until a
     * failure or the post-success timer shows it again.
     */
    public void resendCode(){
        PriveAnalytics.track("Verification - resendCode pressed", new Properties().putValue("phone", root.countryCodeNumber + phoneNumber).putValue("action", root.screenName));
        final InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The HUD cannot be cancelled, and every callback below dismisses it.
        final KProgressHUD hud = KProgressHUD.create(root);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setDetailsLabel("Sending Code")
                .setCancellable(false)
                .setAnimationSpeed(1);

        // note that we aren't passing in the code this time
        API.login(root.countryCodeNumber + phoneNumber, null)
                .additionalTimeout(2)
                .onRequestStarted(new APIRequest.RequestStarted() {
                    @Override
                    public void callback() {
                        // Hiding the button here stops a second resend while this one is in
                        // flight.
                        resendCodeButton.setAlpha(0);
                        resendCodeButton.setVisibility(Button.INVISIBLE);
                        hud.show();
                    }
                })
                .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                    @Override
                    public void callback() {
                        // called when we know they don't have an internet connection
                        hud.dismiss();
                        // Each failure path makes the button visible again and fades it to alpha 1
                        // over 500 ms, so the user can retry without waiting 10 seconds.
                        resendCodeButton.setVisibility(Button.VISIBLE);
                        resendCodeButton.animate().alpha(1.0f).setDuration(500);

                        NetworkUnavailable dialog = new NetworkUnavailable(root);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        timer.cancel();
                                        root.runOnUiThread(new Runnable() {
                                            public void run() {
                                                codeTextField.requestFocus();
                                                imm.showSoftInput(codeTextField, InputMethodManager.SHOW_IMPLICIT);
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
                        // called when they DO have internet, but our servers aren't responding
                        hud.dismiss();
                        resendCodeButton.setVisibility(Button.VISIBLE);
                        resendCodeButton.animate().alpha(1.0f).setDuration(500);

                        ConnectionTimeout dialog = new ConnectionTimeout(root);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        timer.cancel();
                                        root.runOnUiThread(new Runnable() {
                                            public void run() {
                                                codeTextField.requestFocus();
                                                imm.showSoftInput(codeTextField, InputMethodManager.SHOW_IMPLICIT);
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
                    @Override
                    public void callback(int code, Throwable throwable, byte[] responseBody, String errorMessage) {
                        // Unlike a failed login, a failed resend also restores the resend button
                        // and logs the status code.
                        hud.dismiss();
                        showError();

                        // Let them try again.
                        resendCodeButton.setVisibility(Button.VISIBLE);
                        resendCodeButton.animate().alpha(1.0f).setDuration(500);
                        PriveAnalytics.track("Verification - resendCode error", new Properties().putValue("error", "API response status code: " + code));
                    }
                })
                .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                    @Override
                    public void callback(JSONObject responseObject) {

                        // Success is tracked before the reply is parsed, so it is recorded even
                        // when the parsing below fails.
                        PriveAnalytics.track("Verification - resendCode success", new Properties().putValue("phone", root.countryCodeNumber + phoneNumber).putValue("action", root.screenName));
                        try {
                            // getString throws if formatted_number is missing, and the catch block
                            // then treats the reply like an error.
                            final String formattedNumber = responseObject.getString("formatted_number");
                            // Goes through the activity's verificationFragment reference rather
                            // than this, and then moves the pager to page 1.
                            root.verificationFragment.setFormattedPhoneNumber(formattedNumber);
                            hud.dismiss();
                            root.setPagerItem(1);

                            TextView label = new TextView(root);
                            label.setText("Code resent to\n" + formattedNumber);
                            label.setGravity(Gravity.CENTER);
                            label.setTextColor(Color.WHITE);
                            // This local hud hides the request HUD from here on, so the timer
                            // below dismisses this confirmation HUD. The request HUD was already
                            // dismissed above.
                            final KProgressHUD hud = KProgressHUD.create(root);
                            hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setWindowColor(Color.argb(230, 19, 19, 19))
                                    .setCancellable(true)
                                    .setAnimationSpeed(1)
                                    .setCustomView(label)
                                    .show();

                            final Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                public void run() {
                                    timer.cancel();
                                    root.runOnUiThread(new Runnable() {
                                        public void run() {
                                            hud.dismiss();
                                            codeTextField.postDelayed(new Runnable() {
                                                public void run() {
                                                    showKeyboard();
                                                    // The 10-second countdown for the next resend starts
                                                    // only after the two-second confirmation and the 100
                                                    // ms delay.
                                                    enableResendCodeButton();
                                                }
                                            }, 100);
                                        }
                                    });
                                }
                            };
                            timer.schedule(task, 2000);
                        } catch (JSONException e) {
                            // A missing or malformed formatted_number follows the same path as an
                            // HTTP error, including showing the resend button again. The exception
                            // itself goes into analytics.
                            e.printStackTrace();
                            hud.dismiss();
                            showError();

                            // Let them try again.
                            resendCodeButton.setVisibility(Button.VISIBLE);
                            resendCodeButton.animate().alpha(1.0f).setDuration(500);

                            PriveAnalytics.track("Verification - resendCode error", new Properties().putValue("error", e));
                        }
                    }
                });

    }

    /**
     * Shakes and highlights the boxes, shows a cancellable "Something went wrong" HUD for 2000 ms,
     * then brings the keyboard back 100 ms after it closes. Failed login and resend paths both use
     * it, so all their errors look the same.
     */
    private void showError() {
        shakeAndHighlight();
        // let them know
        TextView label = new TextView(root);
        label.setText("Something went wrong");
        label.setTextColor(Color.WHITE);
        final KProgressHUD hud = KProgressHUD.create(root);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(label)
                .show();
        // Same self-cancelling one-shot Timer pattern. The dismissal and keyboard calls are posted
        // to the UI thread because the timer runs on its own background thread.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask(){
            public void run() {
                timer.cancel();
                root.runOnUiThread(new Runnable() {
                    public void run() {
                        hud.dismiss();
                        codeTextField.postDelayed(new Runnable() {
                            public void run() {
                                showKeyboard();
                            }
                        }, 100);
                    }
                });
            }
        };
        timer.schedule(task, 2000);
    }
}
