/*
 * Runs the login and sign-up flow as a three-page ViewPager of Login, Verification and
 * CompleteSignUp fragments. Buttons in the layout call its public View methods, which forward to
 * the fragment that owns each step. Public fields such as countryCode serve as shared state,
 * alongside saveUserAuthorizationCredentials and successAction, both of which hop to the UI thread
 * before saving the token or opening the regions screen. This file changes pages only through
 * setPagerItem, which keeps the back button, title, cleared fields and screen tracking in step
 * with the page. The activity listens on the app bus for its lifetime to show an offline bar and
 * shift the back button.
 */
package com.lanbetro.prive.welcome.login;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.welcome.login.fragments.CompleteSignUp;
import com.lanbetro.prive.welcome.login.fragments.Login;
import com.lanbetro.prive.welcome.login.fragments.Verification;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Activity extends FragmentActivity {

    // Pages 0–2 only: a further page would be a fresh Login, whose view resets the chosen country.
    private static final int NUM_PAGES = 3;
    private FrameLayout frameNoConnection;

    ViewPager mPager;

    private PagerAdapter mPagerAdapter;
    public VerificationActions action = VerificationActions.LOGIN;
    private RelativeLayout blackLayerView;

    public Login loginFragment;
    public Verification verificationFragment;
    public CompleteSignUp completeSignUp;

    public String countryCode;
    public Integer countryCodeNumber = 1;
    private TextView completeSignUpTitle;
    private ImageButton backButton;
    public String screenName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        blackLayerView = findViewById(R.id.blackLayerView);

        Intent startingIntent = getIntent();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras the action stays LOGIN; with extras, any action string other than
            // "login" selects SIGNUP.
            action = bundle.getString("action").equals("login") ? VerificationActions.LOGIN : VerificationActions.SIGNUP;
        }

        if (startingIntent.getBooleanExtra("showBlackLayer", false)) {
            // The Timer thread waits 500 ms and cancels itself so it fires once. It then posts the
            // fade to the UI thread, because views may only be animated there.
            final Timer t = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    blackLayerView.animate().alpha(0f).setDuration(500)
                                            .setListener(new Animator.AnimatorListener() {

                                                @Override
                                                public void onAnimationStart(Animator animator) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animator) {

                                                    // After the 500 ms fade the layer is removed from
                                                    // layout so it stops covering input; then the phone
                                                    // field gets focus and the soft keyboard is
                                                    // requested.
                                                    blackLayerView.setVisibility(View.GONE);
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.this.INPUT_METHOD_SERVICE);

                                                    loginFragment.phoneTextField.requestFocus();
                                                    imm.showSoftInput(loginFragment.phoneTextField, InputMethodManager.SHOW_IMPLICIT);
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animator) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animator) {

                                                }
                                            });
                                }
                            }
                    );
                }
            };
            t.schedule(timerTask, 500);

        } else {
            blackLayerView.setVisibility(View.GONE);
        }

        // Page 0 reports this name again whenever setPagerItem returns to it.
        screenName = action == VerificationActions.LOGIN ? "Login" : "SignUp";
        PriveAnalytics.screen(screenName);

        backButton = findViewById(R.id.backButton);

        frameNoConnection = findViewById(R.id.frameNoConnection);
        // Sets only the initial state; later changes arrive through handleNetworkStatusChanged.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(Activity.this) ? View.GONE : View.VISIBLE);

        adjustBackButtonMargin();

        completeSignUpTitle = findViewById(R.id.titleLabel);
        completeSignUpTitle.setAlpha(0f);

        mPager = findViewById(R.id.pager);

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Fresh instances cover a first launch. After recreation the FragmentManager has already
        // restored the attached fragments, so the loop below points the fields at those instead,
        // keeping later calls on the fragments actually shown.
        loginFragment = new Login();
        verificationFragment = new Verification();
        completeSignUp = new CompleteSignUp();

        if (savedInstanceState != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof Login) {
                    loginFragment = (Login) fragment;
                } else if (fragment instanceof Verification) {
                    verificationFragment = (Verification) fragment;
                } else if (fragment instanceof CompleteSignUp) {
                    completeSignUp = (CompleteSignUp) fragment;
                }
            }
        }

        // Paired with unregister in onDestroy so the bus keeps no reference to a destroyed
        // activity.
        AppDelegate.getBus().register(this);
    }

    @Override
    protected void onDestroy() {
        AppDelegate.getBus().unregister(this);
        super.onDestroy();
    }

    private void adjustBackButtonMargin() {
        boolean isConnected = NetworkUtil.isConnected(Activity.this);

        // The margin is 33.5 dp normally and 51.5 dp with the offline bar, 18 dp more; on a 2.0
        // density screen these truncate to 67 px and 103 px.
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33.5f, getResources().getDisplayMetrics());
        int marginTopWithOfflineBar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51.5f, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        mParams.setMargins(mParams.leftMargin, isConnected ? marginTop : marginTopWithOfflineBar, mParams.rightMargin, mParams.bottomMargin);
        backButton.setLayoutParams(mParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from chooseCountry. A null intent means the country screen was
        // closed without a choice, so the current country stays.
        if (requestCode == 1) {
            if (data != null) {
                countryCode = data.getStringExtra("countryCode");
                loginFragment.updateSelectedCountry();
            }
        } else if (resultCode == 2) {
            Boolean accepted = false;

            if (data != null) {
                accepted = data.getBooleanExtra("accepted", false);
            }

            completeSignUp.checkbox.setChecked(accepted);
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fields are read at call time, so the pager gets whatever instances onCreate last
            // stored in them.
            return position == 0
                    ? loginFragment
                    : position == 1
                    ? verificationFragment
                    : position == 2
                    ? completeSignUp
                    : new Login();
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    @Override
    public void onBackPressed() {
        // Page 0 leaves the flow. Page 1 clears the code and steps back to page 0 with the
        // keyboard on the phone field. Page 2 clears both the code and the phone number and jumps
        // straight to page 0.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();

            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        } else {
            if (mPager.getCurrentItem() == 1) {
                verificationFragment.codeTextField.setText("");

                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.this.INPUT_METHOD_SERVICE);
                loginFragment.phoneTextField.requestFocus();
                imm.showSoftInput(loginFragment.phoneTextField, InputMethodManager.SHOW_IMPLICIT);
            }

            if (mPager.getCurrentItem() == 2) {
                verificationFragment.codeTextField.setText("");

                loginFragment.phoneTextField.setText("");
                // Posted 200 ms later on the field's handler, so it runs after setPagerItem(0)
                // below has switched pages.
                loginFragment.phoneTextField.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.this.INPUT_METHOD_SERVICE);
                        loginFragment.phoneTextField.requestFocus();
                        imm.showSoftInput(loginFragment.phoneTextField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 200);

                setPagerItem(0);
            } else {
                setPagerItem(mPager.getCurrentItem() - 1);
            }
        }
    }

    public void setPagerItem(int index) {
        // Leaving page 2, whatever the target, empties the sign-up form and unchecks the checkbox
        // so it starts blank next time.
        if (mPager.getCurrentItem() == 2) {
            completeSignUp.firstNameTextField.setText("");
            completeSignUp.lastNameTextField.setText("");
            completeSignUp.emailTextField.setText("");
            completeSignUp.checkbox.setChecked(false);
        }

        // Only the verification page shows the back button.
        if (index == 1) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }

        // The sign-up title fades in over 500 ms for page 2 and out for the other pages.
        if (index < 2) {
            // Only a forward move from page 0 to page 1 resets the resend button, so coming back
            // from page 2 leaves its state as it was.
            if (mPager.getCurrentItem() == 0 && index == 1) {
                verificationFragment.resendCodeButton.setVisibility(View.INVISIBLE);
                verificationFragment.enableResendCodeButton();
            }

            completeSignUpTitle.animate().alpha(0f).setDuration(500);
        } else if (index == 2) {
            completeSignUpTitle.animate().alpha(1f).setDuration(500);
        }

        // The page changes only after the cleanup above, which reads the page being left.
        mPager.setCurrentItem(index);

        if (index == 0) {
            PriveAnalytics.screen(screenName);
        } else if (index == 1) {
            PriveAnalytics.screen("Verification");
        } else if (index == 2) {
            PriveAnalytics.screen("CompleteSignUp");
        }
    }

    public void chooseCountry(View view) {
        Intent i = new Intent(this, com.lanbetro.prive.welcome.countries.Activity.class);
        // Request code 1 ties the result to the country branch of onActivityResult.
        startActivityForResult(i, 1);
        overridePendingTransition(R.anim.activity_from_bottom_to_top, 0);
    }

    public void login(View view) {
        loginFragment.login();
    }

    public void verifyCode(View view) {
        verificationFragment.login();
    }

    public void tapOnCodeView(View view) {
        verificationFragment.showKeyboard();
    }

    public void completeSignUp(View view) {
        completeSignUp.next();
    }

    public void resendCode(View view) {
        verificationFragment.resendCode();
    }

    public void backPressed(View view) {
        // Unlike the system back key, the on-screen button steps from page 2 to page 1 and does
        // not clear the phone field or show the keyboard.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();

            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        } else {
            if (mPager.getCurrentItem() == 1) {
                verificationFragment.codeTextField.setText("");
            }

            setPagerItem(mPager.getCurrentItem() - 1);
        }
    }

    public void saveUserAuthorizationCredentials(final String accessToken, final long expiresIn, final String mobile) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences sharedPref = AppDelegate.getSharedPreferences();
                        SharedPreferences.Editor editor = sharedPref.edit();

                        Date date = new Date();
                        // The stored expiry is in absolute Unix seconds: with expiresIn 3600 and a
                        // clock reading of T seconds, "expiresIn" holds T + 3600.
                        long timestamp = date.getTime() / 1000;

                        editor.putLong("expiresIn", expiresIn + timestamp);
                        editor.putString("accessToken", accessToken);
                        editor.putString("phoneNumber", mobile);

                        // commit writes synchronously, so the values are persisted before this
                        // Runnable ends.
                        editor.commit();
                    }
                }
        );
    }

    public enum VerificationActions {
        LOGIN,
        SIGNUP
    }

    public void successAction() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(Activity.this, com.lanbetro.prive.regions.Activity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.activity_from_bottom_to_top, 0);

                        // finishAffinity closes this activity and those below it in the task with
                        // the same affinity, so pressing back from regions does not return to the
                        // welcome flow.
                        finishAffinity();
                    }
                }
        );
    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        // Shows the offline bar when disconnected and moves the back button below it.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);

        adjustBackButtonMargin();
    }
}
