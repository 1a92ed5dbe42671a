/*
 * Runs the phone verification step of the login flow: the user types a five-digit code, the digits
 * are mirrored into five boxes, and the code is sent with API.login as soon as the fifth digit
 * arrives or Enter is pressed. A signup token hands control to the host's completeSignUp page
 * (pager item 2). An access token saves credentials, loads data through Parser.myEverything and
 * then Parser.orders, and finishes with root.successAction. resendCode asks for a new code by
 * calling API.login with a null code, and enableResendCodeButton re-reveals the resend button ten
 * seconds later. The host must set phoneNumber before login and resendCode run, and every method
 * relies on root, which is assigned only in onCreateView.
 */
package com.lanbetro.prive;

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
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity drives this fragment from outside through its public fields and methods; the
 * pager index it uses for this page is 1.
 */
public class FragmentWelcomeVerification extends Fragment {
	/**
	 * Assigned in onCreateView and used by every other method, so calling any of them before the
	 * view is created fails on a null root.
	 */
	private ActivityLogin root;
	private TextView subtitleLabel;
	public Button resendCodeButton;
	public Button nextCodeButton;
	public EditText codeTextField;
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
	/**
	 * Set by the host; login strips it to digits before sending, while resendCode and the
	 * analytics events use it unchanged.
	 */
	public String phoneNumber;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main_venues, container, false);
		
		// The cast requires the hosting activity to be an ActivityLogin; any other host throws
		// ClassCastException here.
		root = (ActivityLogin) getActivity();

		subtitleLabel = (TextView) rootView.findViewById(R.id.com_facebook_tooltip_bubble_view_bottom_pointer);
		resendCodeButton = (Button) rootView.findViewById(R.id.design_menu_item_action_area);
		nextCodeButton = (Button) rootView.findViewById(R.id.text_input_password_toggle);
		
		codeView = (RelativeLayout) rootView.findViewById(R.id.largeLabel);
		codeSubview1 = (RelativeLayout) rootView.findViewById(R.id.container);
		codeSubview2 = (RelativeLayout) rootView.findViewById(R.id.touch_outside);
		codeSubview3 = (RelativeLayout) rootView.findViewById(R.id.snackbar_text);
		codeSubview4 = (RelativeLayout) rootView.findViewById(R.id.navigation_header_container);
		codeSubview5 = (RelativeLayout) rootView.findViewById(R.id.design_menu_item_text);
		codeLabel1 = (TextView) rootView.findViewById(R.id.coordinator);
		codeLabel2 = (TextView) rootView.findViewById(R.id.design_bottom_sheet);
		codeLabel3 = (TextView) rootView.findViewById(R.id.snackbar_action);
		codeLabel4 = (TextView) rootView.findViewById(R.id.design_navigation_view);
		codeLabel5 = (TextView) rootView.findViewById(R.id.design_menu_item_action_area_stub);
		codeTextField = (EditText) rootView.findViewById(R.id.smallLabel);

		// Only the Enter key-down event is consumed (returns true) and submits; all other keys
		// return false so the field still receives them.
		codeTextField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean validationCompleted = false;
				
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					validationCompleted = true;
					login();
				}
				
				return validationCompleted;
			}
		});
		
		codeTextField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Resetting every box to translucent grey on each edit clears the highlight
				// drawable that shakeAndHighlight applies after a failed attempt.
				codeSubview1.setBackgroundColor(0x80464646);
				codeSubview2.setBackgroundColor(0x80464646);
				codeSubview3.setBackgroundColor(0x80464646);
				codeSubview4.setBackgroundColor(0x80464646);
				codeSubview5.setBackgroundColor(0x80464646);

				ArrayList<TextView> labels = new ArrayList<>();
				labels.add(codeLabel1);
				labels.add(codeLabel2);
				labels.add(codeLabel3);
				labels.add(codeLabel4);
				labels.add(codeLabel5);

				// Each of the five boxes shows the character at its index or is blanked; for
				// example, text "123" fills boxes 1 to 3 with 1, 2 and 3 and clears boxes 4 and 5.
				for (int i = 0; i < 5; i++) {
					if (codeTextField.getText().length() >= (i + 1)) {
						TextView label = labels.get(i);
						label.setText(Character.toString(codeTextField.getText().charAt(i)));
					} else {
						TextView label = labels.get(i);
						label.setText("");
					}
				}

				// Reaching exactly five characters submits automatically, so the code is sent
				// without pressing Enter or the button.
				if (codeTextField.getText().length() == 5) {
					login();
				} else if (codeTextField.getText().length() == 6) {
					// Typing past a full code starts a new code with the last entered digit
					codeTextField.setText(codeTextField.getText().toString().substring(codeTextField.getText().length() - 1));
					// setText re-enters afterTextChanged with length 1, which redraws the boxes
					// with only that digit. Moving the cursor to the end lets the next digit
					// append; for example, "123457" becomes "7" and the next key gives "7x".
					codeTextField.setSelection(codeTextField.getText().length());
				}
			}
		});
		
		// The button text depends on whether the host started this step for logging in or for
		// another action.
		if (root.action == ActivityLogin.VerificationActions.LOGIN) {
			nextCodeButton.setText("LOG IN");
		} else {
			nextCodeButton.setText("NEXT");
		}

		return rootView;
	}

	/**
	 * TimerTask runs on a background timer thread, so the view changes are posted with
	 * runOnUiThread. After 10000 ms the button becomes visible at alpha 0 and fades in to alpha 1
	 * over 500 ms.
	 */
	public void enableResendCodeButton() {
		Timer timer = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				root.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resendCodeButton.setVisibility(View.VISIBLE);
						resendCodeButton.setAlpha(0);
						resendCodeButton.animate().alpha(1).setDuration(500);
					}
				});
			}
		};

		timer.schedule(task, 10000);
	}

	/**
	 * Order of checks: with no phone number the user is sent back to pager item 0; otherwise the
	 * attempt is tracked, and only a code of exactly five characters is sent.
	 */
	public void login() {
		if (phoneNumber == null) {
			root.setPagerItem(0);

			return;
		}
		
		// Tracking happens before the length check, so presses with an incomplete code are
		// recorded too.
		PriveAnalytics.track("Verification - sendCode pressed", new Properties()
				.putValue("phone", root.countryCodeNumber + phoneNumber)
				.putValue("action", root.screenName));
		
		final InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (codeTextField.getText().length() != 5) {
			shakeAndHighlight();
		} else {
			// The HUD cannot be cancelled, so it stays on screen until a callback dismisses it. It
			// is shown only from onRequestStarted, so it never appears if the request does not
			// begin.
			final KProgressHUD hud = KProgressHUD.create(root);
			hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
					.setWindowColor(Color.argb(230, 19, 19, 19))
					.setDetailsLabel("Verifying")
					.setCancellable(false)
					.setAnimationSpeed(1);
			// Non-digits are removed from phoneNumber only, and the countryCodeNumber prefix is
			// kept as it is; for example, "(555) 123-4567" becomes "5551234567" after the prefix.
			final String number = root.countryCodeNumber + phoneNumber.replaceAll("[^0-9]","");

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
							hud.dismiss();
							
							DialogNetworkUnavailable dialog = new DialogNetworkUnavailable(root);
							
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									// After the dialog closes, a timer waits 100 ms, then
									// refocuses the code field on the UI thread and asks for the
									// soft keyboard so the user can retry.
									Timer timer = new Timer();
									TimerTask timerTask = new TimerTask() {
										@Override
										public void run() {
											root.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													codeTextField.requestFocus();
													imm.showSoftInput(codeTextField, InputMethodManager.SHOW_IMPLICIT);
												}
											});
										}
									};

									timer.schedule(timerTask, 100);
								}
							});
							
							dialog.show();
						}
					})
					.onTimeout(new APIRequest.TimeoutResponse() {
						@Override
						public void callback() {
							hud.dismiss();
							
							DialogConnectionTimeout dialog = new DialogConnectionTimeout(root);
							
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									Timer timer = new Timer();
									TimerTask timerTask = new TimerTask() {
										@Override
										public void run() {
											root.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													codeTextField.requestFocus();
													imm.showSoftInput(codeTextField, InputMethodManager.SHOW_IMPLICIT);
												}
											});
										}
									};

									timer.schedule(timerTask, 100);
								}
							});
							
							dialog.show();
						}
					})
					.onError(new APIRequest.ErrorResponse() {
						@Override
						public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
							// Any error response dismisses the spinner and shows the shared error
							// HUD; the field keeps its text, so the user must edit it to trigger
							// another automatic submit.
							hud.dismiss();
							showError();
							
							PriveAnalytics.track("Verification - sendCode error", new Properties()
									.putValue("error", "API response status code: " + statusCode));
						}
					})
					.onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
						@Override
						public void callback(JSONObject data) {
							try {
								// Defaults of 0 and null make a missing key count as absent in the
								// check below.
								long expiresIn = 0;
								String accessToken = null;
								String signupToken = null;

								if (data.has("expires_in")) expiresIn = data.getLong("expires_in");
								if (data.has("access_token")) accessToken = data.getString("access_token");
								if (data.has("signup_token")) signupToken = data.getString("signup_token");

								// The response is accepted if it has a signup token, or if it has
								// both a nonzero expires_in and an access token. The signup case
								// wins when both are present. For example, {"access_token":"x"}
								// without expires_in falls to the error branch.
								if (signupToken != null || (expiresIn != 0 && accessToken != null)) {
									TextView label = new TextView(root);
									label.setText("Verified");
									label.setTextColor(Color.WHITE);

									// This second HUD shows the "Verified" label; it replaces the
									// spinner for one second before the next screen opens.
									final KProgressHUD innerHud = KProgressHUD.create(root);

									innerHud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
											.setWindowColor(Color.argb(230, 19, 19, 19))
											.setCancellable(true)
											.setAnimationSpeed(1)
											.setCustomView(label);

									if (signupToken != null) {
										PriveAnalytics.track("Verification - sendCode success", new Properties()
												.putValue("phone", root.countryCodeNumber + phoneNumber)
												.putValue("action", "signUp"));

										hud.dismiss();
										innerHud.show();

										// The token is copied to a final local so the timer task
										// can read it. After 1000 ms the token is handed to
										// completeSignUp and the pager moves to item 2, and the
										// keyboard opens on its first-name field 100 ms later.
										Timer timer = new Timer();
										final String myToken = signupToken;

										TimerTask task = new TimerTask() {
											@Override
											public void run() {
												root.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														innerHud.dismiss();

														root.completeSignUp.signUpToken = myToken;

														root.setPagerItem(2);

														root.completeSignUp.firstNameTextField.postDelayed(new Runnable() {
															@Override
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
										PriveAnalytics.track("Verification - sendCode success", new Properties()
												.putValue("phone", root.countryCodeNumber + phoneNumber)
												.putValue("action", "login"));

										// Credentials are stored with the digits-only number built
										// above, before the Parser loads start.
										root.saveUserAuthorizationCredentials(accessToken, expiresIn, number);
										
										// The loads run one after another: orders starts only in
										// myEverything's completion, and the "Verifying" spinner
										// stays up until orders completes.
										Parser.myEverything(false, new Parser.ParserCompletionHandler() {
											@Override
											public void callback() {
												Parser.orders(new Parser.ParserCompletionHandler() {
													@Override
													public void callback() {
														hud.dismiss();
														innerHud.show();

														Timer timer = new Timer();

														TimerTask task = new TimerTask() {
															@Override
															public void run() {
																root.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		innerHud.dismiss();
																		
																		// The host decides where to go after login; this
																		// fragment only waits one second with the "Verified"
																		// HUD before calling it.
																		root.successAction();
																	}
																});
															}
														};

														timer.schedule(task, 1000);
													}
												});
											}
										});
									}
								} else {
									hud.dismiss();
									showError();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								
								hud.dismiss();
								showError();
							}
						}
					});
		}
	}

	/**
	 * Also called by resendCode through root.verificationFragment with the formatted number
	 * returned by the server.
	 */
	public void setFormattedPhoneNumber(String formattedPhoneNumber) {
		subtitleLabel.setText("ENTER THE CODE SENT TO "+formattedPhoneNumber);
	}

	/**
	 * The highlight drawable stays until the next text change resets the boxes to grey. The
	 * offsets shrink from 7 to 0 over 500 ms and end at 0, so the code row settles back in its
	 * original place.
	 */
	private void shakeAndHighlight() {
		codeSubview1.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.intercom_top_shadow, null));
		codeSubview2.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.intercom_top_shadow, null));
		codeSubview3.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.intercom_top_shadow, null));
		codeSubview4.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.intercom_top_shadow, null));
		codeSubview5.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.intercom_top_shadow, null));

		ObjectAnimator
				.ofFloat(codeView, "translationX", -7, 7, -4, 4, -1, 1, 0)
				.setDuration(500)
				.start();
	}

	/**
	 * Focus is requested first so the soft keyboard attaches to the code field.
	 */
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);

		codeTextField.requestFocus();
		imm.showSoftInput(codeTextField, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * A null code in API.login asks the server to send a new code rather than verify one. Unlike
	 * login, the raw phoneNumber is sent without stripping its non-digits.
	 */
	public void resendCode() {
		PriveAnalytics.track("Verification - resendCode pressed", new Properties()
				.putValue("phone", root.countryCodeNumber + phoneNumber)
				.putValue("action", root.screenName));
		
		final InputMethodManager imm = (InputMethodManager) root.getSystemService(Context.INPUT_METHOD_SERVICE);
		final KProgressHUD hud = KProgressHUD.create(root);
		
		hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setWindowColor(Color.argb(230, 19, 19, 19))
				.setDetailsLabel("Sending Code")
				.setCancellable(false)
				.setAnimationSpeed(1);
		
		API.login(root.countryCodeNumber + phoneNumber, null)
				.additionalTimeout(2)
				.onRequestStarted(new APIRequest.RequestStarted() {
					@Override
					public void callback() {
						// The resend button is hidden while the request runs; each failure path
						// below fades it back in over 500 ms.
						resendCodeButton.setAlpha(0);
						resendCodeButton.setVisibility(View.INVISIBLE);
						
						hud.show();
					}
				})
				.onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
					@Override
					public void callback() {
						hud.dismiss();
						
						resendCodeButton.setVisibility(View.VISIBLE);
						resendCodeButton.animate().alpha(1).setDuration(500);

						DialogNetworkUnavailable dialog = new DialogNetworkUnavailable(root);
						
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								Timer timer = new Timer();
								TimerTask timerTask = new TimerTask() {
									@Override
									public void run() {
										root.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												codeTextField.requestFocus();
												imm.showSoftInput(codeTextField, InputMethodManager.SHOW_IMPLICIT);
											}
										});
									}
								};

								timer.schedule(timerTask, 100);
							}
						});
						
						dialog.show();
					}
				})
				.onTimeout(new APIRequest.TimeoutResponse() {
					@Override
					public void callback() {
						hud.dismiss();

						resendCodeButton.setVisibility(View.VISIBLE);
						resendCodeButton.animate().alpha(1).setDuration(500);

						DialogConnectionTimeout dialog = new DialogConnectionTimeout(root);

						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								Timer timer = new Timer();
								TimerTask timerTask = new TimerTask() {
									@Override
									public void run() {
										root.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												codeTextField.requestFocus();
												imm.showSoftInput(codeTextField, InputMethodManager.SHOW_IMPLICIT);
											}
										});
									}
								};

								timer.schedule(timerTask, 100);
							}
						});

						dialog.show();
					}
				})
				.onError(new APIRequest.ErrorResponse() {
					@Override
					public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
						hud.dismiss();
						showError();

						resendCodeButton.setVisibility(View.VISIBLE);
						resendCodeButton.animate().alpha(1).setDuration(500);
						
						PriveAnalytics.track("Verification - resendCode error", new Properties()
								.putValue("error", "API response status code: " + statusCode));
					}
				})
				.onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
					@Override
					public void callback(JSONObject data) {
						PriveAnalytics.track("Verification - resendCode success", new Properties()
								.putValue("phone", root.countryCodeNumber + phoneNumber)
								.putValue("action", root.screenName));

						try {
							// A response without formatted_number throws here and takes the catch
							// branch, which behaves like the error callback.
							final String formattedNumber = data.getString("formatted_number");
							
							root.verificationFragment.setFormattedPhoneNumber(formattedNumber);
							
							hud.dismiss();
							// Returns the pager to this verification page (item 1) in case the
							// user had moved away.
							root.setPagerItem(1);

							TextView label = new TextView(root);
							label.setText("Code resent to\n" + formattedNumber);
							label.setGravity(Gravity.CENTER);
							label.setTextColor(Color.WHITE);

							final KProgressHUD hud2 = KProgressHUD.create(root);

							hud2.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
									.setWindowColor(Color.argb(230, 19, 19, 19))
									.setCancellable(true)
									.setAnimationSpeed(1)
									.setCustomView(label)
									.show();

							// After 2000 ms the confirmation HUD closes. 100 ms later the keyboard
							// opens and the ten-second resend timer starts again.
							Timer timer = new Timer();

							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									root.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											hud2.dismiss();

											codeTextField.postDelayed(new Runnable() {
												@Override
												public void run() {
													showKeyboard();

													enableResendCodeButton();
												}
											}, 100);
										}
									});
								}
							};

							timer.schedule(task, 2000);
						} catch (JSONException e) {
							e.printStackTrace();

							hud.dismiss();
							showError();

							resendCodeButton.setVisibility(View.VISIBLE);
							resendCodeButton.animate().alpha(1).setDuration(500);

							// The exception object itself is passed as the error value, unlike the
							// status-code string used in the error callback.
							PriveAnalytics.track("Verification - resendCode error", new Properties().putValue("error", e));
						}
					}
				});
	}

	/**
	 * Shakes and highlights the code boxes, shows "Something went wrong" for 2000 ms, and then
	 * reopens the keyboard 100 ms after the HUD closes.
	 */
	private void showError() {
		shakeAndHighlight();
		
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

		Timer timer = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				root.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hud.dismiss();

						codeTextField.postDelayed(new Runnable() {
							@Override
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
