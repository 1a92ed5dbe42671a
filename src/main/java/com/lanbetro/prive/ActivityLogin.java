/*
 * Runs the login and sign-up flow as a ViewPager whose first three pages are held fragments: phone
 * entry, code verification and completing sign-up. The fragments are public fields, so the
 * activity's click handlers forward to them and the fragments can call back into it, for example
 * to save credentials or report success. Picking a country goes through ActivityListOfCountries
 * with request code 1 and comes back as countryCode, which the login fragment then reads. The
 * activity registers on the app bus in onCreate for network status events and unregisters in
 * onDestroy.
 */
package com.lanbetro.prive;

import android.animation.Animator;
import android.content.Context;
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

import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityLogin extends FragmentActivity {

  /**
   * The adapter reports five pages; positions 3 and 4 get a new FragmentWelcomeLogin each time
   * getItem is asked for them.
   */
  private static final int NUM_PAGES = 5;
  ViewPager mPager;
  private PagerAdapter mPagerAdapter;

  public FragmentWelcomeLogin loginFragment;
  public FragmentWelcomeVerification verificationFragment;
  public FragmentWelcomeCompleteSignUp completeSignUp;

  private ImageButton backButton;

  private RelativeLayout blackLayerView;
  private FrameLayout frameNoConnection;

  public VerificationActions action = VerificationActions.LOGIN;
  String countryCode;
  Integer countryCodeNumber = 1;
  private TextView completeSignUpTitle;
  String screenName = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_list_of_countries);

    blackLayerView = (RelativeLayout) findViewById(R.id.expirationLabel);

    Intent intent = getIntent();

    Bundle b = getIntent().getExtras();
    if (b != null) {
      // Any action value other than "login" selects SIGNUP; with no extras the LOGIN default
      // stays.
      action = b.getString("action").equals("login") ? VerificationActions.LOGIN : VerificationActions.SIGNUP;
    }

    // The Timer runs its task on a background thread, so the fade is posted to the UI thread, and
    // cancel stops the timer after its single run: 500 ms wait, then a 500 ms fade.
    if (intent.getBooleanExtra("showBlackLayer", false)) {
      final Timer timer = new Timer();
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          timer.cancel();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              blackLayerView.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                  blackLayerView.setVisibility(View.GONE);
                  // open keyboard
                  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                  // Needs the login fragment's view to exist by the time the fade ends.
                  loginFragment.phoneTextField.requestFocus();
                  imm.showSoftInput(loginFragment.phoneTextField, InputMethodManager.SHOW_IMPLICIT);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
              });
            }
          });
        }
      };
      timer.schedule(task, 500);
    }
    else {
      blackLayerView.setVisibility(View.GONE);
    }

    this.screenName = action == VerificationActions.LOGIN ? "Login" : "SignUp";

    PriveAnalytics.screen(this.screenName);

    backButton = (ImageButton) findViewById(R.id.cardNumberLabel);
    frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
    // Only sets the starting state; later changes arrive through handleNetworkStatusChanged.
    frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

    this.adjustBackButtonMargin();

    completeSignUpTitle = (TextView) findViewById(R.id.confirmButton);
    completeSignUpTitle.setAlpha(0.0f);

    mPager = (ViewPager) findViewById(R.id.cardLogoImageView);
    // getItem reads the fragment fields when it is called, so they must be assigned below before
    // the pager fills its pages.
    mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
    mPager.setAdapter(mPagerAdapter);

    loginFragment = new FragmentWelcomeLogin();
    verificationFragment = new FragmentWelcomeVerification();
    completeSignUp = new FragmentWelcomeCompleteSignUp();

    AppDelegate.getBus().register(this);
  }

  private void adjustBackButtonMargin() {
    boolean connected = NetworkUtil.isConnected(this);
    // Converts dp to pixels; at a density of 2.0 the top margin is 67 px when connected and 103 px
    // while the no-connection frame is shown.
    int marginTopElse = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33.5F, getResources().getDisplayMetrics());
    int marginTopNoConnection = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51.5F, this.getResources().getDisplayMetrics());
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
    params.setMargins(params.leftMargin, connected ? marginTopElse : marginTopNoConnection, params.rightMargin, params.bottomMargin);
    backButton.setLayoutParams(params);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 comes from chooseCountry; the fragment is told to refresh only after
    // countryCode is stored here.
    if (requestCode == 1) {
      if (data != null) {
        countryCode = data.getStringExtra("countryCode");
        loginFragment.updateSelectedCountry();
      }
    }
    else if (resultCode == 2) {
      // This branch tests the result code, not the request code; missing data unchecks the box.
      boolean accepted = false;
      if (data != null) {
        accepted = data.getBooleanExtra("accepted", false);
      }
      completeSignUp.checkbox.setChecked(accepted);
    }
  }

  @Override
  public void onBackPressed() {
    if (mPager.getCurrentItem() == 0) {
      super.onBackPressed();
      overridePendingTransition(R.anim.slide_out_to_left, R.anim.tooltip_exit);
    }
    else {
      // From page 1 the check at 296 fails, so the else branch moves back to page 0.
      if (mPager.getCurrentItem() == 1) {
        verificationFragment.codeTextField.setText("");
        // open keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        loginFragment.phoneTextField.requestFocus();
        imm.showSoftInput(loginFragment.phoneTextField, InputMethodManager.SHOW_IMPLICIT);
      }
      if (mPager.getCurrentItem() == 2) {
        verificationFragment.codeTextField.setText("");
        loginFragment.phoneTextField.setText("");
        // open keyboard
        loginFragment.phoneTextField.postDelayed(new Runnable() {
          @Override
          public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            loginFragment.phoneTextField.requestFocus();
            imm.showSoftInput(loginFragment.phoneTextField, InputMethodManager.SHOW_IMPLICIT);
          }
        }, 200);
        setPagerItem(0);
      }
      else {
        setPagerItem(mPager.getCurrentItem() - 1);
      }
    }
  }

  /**
   * Leaving page 2 clears the sign-up form; moving from page 0 to page 1 hides and re-enables the
   * resend button; the title fades out below page 2 and in on page 2.
   */
  public void setPagerItem(int itemNumber) {
    if (mPager.getCurrentItem() == 2) {
      completeSignUp.firstNameTextField.setText("");
      completeSignUp.lastNameTextField.setText("");
      completeSignUp.emailTextField.setText("");
      completeSignUp.checkbox.setChecked(false);
    }
    backButton.setVisibility(itemNumber == 1 ? View.VISIBLE : View.GONE);
    if (itemNumber < 2) {
      if (mPager.getCurrentItem() == 0 && itemNumber == 1) {
        verificationFragment.resendCodeButton.setVisibility(View.INVISIBLE);
        verificationFragment.enableResendCodeButton();
      }
      completeSignUpTitle.animate().alpha(0.0f).setDuration(500);
    }
    else if (itemNumber == 2) {
      completeSignUpTitle.animate().alpha(1.0f).setDuration(500);
    }

    mPager.setCurrentItem(itemNumber);

    if (itemNumber == 0) {
      PriveAnalytics.screen(this.screenName);
    }
    else if (itemNumber == 1) {
      PriveAnalytics.screen("Verification");
    }
    else if (itemNumber == 2) {
      PriveAnalytics.screen("CompleteSignUp");
    }
  }

  private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    public ScreenSlidePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Positions 0 to 2 return the same held instances, so the activity and the pager share their
      // state.
      return position == 0 ? loginFragment : (position == 1 ? verificationFragment : ((position == 2) ? completeSignUp : new FragmentWelcomeLogin()));
    }

    @Override
    public int getCount() {
      return NUM_PAGES;
    }
  }

  public void chooseCountry(View v) {
    Intent in = new Intent(this, ActivityListOfCountries.class);
    // Request code 1 matches the first branch of onActivityResult.
    startActivityForResult(in, 1);
    overridePendingTransition(R.anim.activity_from_bottom_to_top, 0);
  }

  public void login(View v) {
    loginFragment.login();
  }

  public void verifyCode(View v) {
    verificationFragment.login();
  }

  public void tapOnCodeView(View v) {
    verificationFragment.showKeyboard();
  }

  public void completeSignUp(View v) {
    completeSignUp.next();
  }

  public void resendCode(View v) {
    verificationFragment.resendCode();
  }

  /**
   * Unlike the system back key, this never touches the keyboard and steps from page 2 to page 1,
   * not page 0.
   */
  public void backPressed(View v) {
    if (mPager.getCurrentItem() == 0) {
      super.onBackPressed();
      overridePendingTransition(R.anim.slide_out_to_left, R.anim.tooltip_exit);
    }
    else {
      if (mPager.getCurrentItem() == 1) {
        verificationFragment.codeTextField.setText("");
      }

      setPagerItem(mPager.getCurrentItem() - 1);
    }
  }

  /**
   * expiresIn stores an absolute time in seconds: at 1,000,000 ms since the epoch and seconds
   * 3600, it is 1,000 + 3600 = 4,600.
   */
  public void saveUserAuthorizationCredentials(final String token, final long seconds, final String mobile) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        SharedPreferences prefs = AppDelegate.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // set the expiration seconds
        Date date = new Date();
        long longSeconds = date.getTime();
        long seconds2 = longSeconds / 1000;

        editor.putLong("expiresIn", seconds + seconds2);
        editor.putString("accessToken", token);
        editor.putString("phoneNumber", mobile);
        // commit writes synchronously on the UI thread this Runnable runs on.
        editor.commit();
      }
    });
  }

  public void successAction() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(ActivityLogin.this, ActivityRegions.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_from_bottom_to_top, 0);
        // finish this activity and the ones below it in the task
        finishAffinity();
      }
    });
  }

  public enum VerificationActions {
    LOGIN,
    SIGNUP,
  }

  /**
   * Otto calls this for each NetworkStatusChanged event posted while the activity is registered.
   */
  @Subscribe
  public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
    frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    adjustBackButtonMargin();
  }

  @Override
  protected void onDestroy() {
    // Unregisters before super.onDestroy, matching the register call in onCreate.
    AppDelegate.getBus().unregister(this);
    super.onDestroy();
  }
}
