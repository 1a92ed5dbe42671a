/*
 * Drives the profile-editing screen: it fills three text fields and an avatar from Profile, lets
 * the user edit and save names and email, change or remove the photo, and log out. Touching a
 * field calls startEditing, which swaps the log-out button for a save button, and touching
 * elsewhere calls stopEditing, which reverses the swap. Photo actions open a bottom menu over a
 * white layer. A camera or gallery result comes back through onActivityResult to uploadPhoto, and
 * each successful profile call reloads the profile through Parser.myProfile before posting an
 * event on the app bus. The activity registers on that bus in onCreate and unregisters in
 * onDestroy, where it also removes the layout listener that lifts the save button above the
 * keyboard.
 */
package com.lanbetro.prive.profile;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.R;
import com.lanbetro.prive.dialogs.ConnectionTimeout;
import com.lanbetro.prive.dialogs.EntrancesRedeemedView;
import com.lanbetro.prive.dialogs.NetworkUnavailable;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.APIRequest;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.PriveAnalytics;
import com.lanbetro.prive.helpers.Profile;
import com.segment.analytics.Properties;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Shares its simple name with android.app.Activity, so it extends that type by its full name;
 * inside this file, Activity.this and Activity.RESULT_OK refer to this subclass, which inherits
 * the constant.
 */
public class Activity extends android.app.Activity {

    /**
     * Request codes keep the permission callback and the two activity results apart; each value
     * only needs to be distinct within this activity.
     */
    final static int REQUEST_CAMERA_CAPTURE_PERMISSION = 1;
    final static int REQUEST_CAMERA_CAPTURE = 2;
    final static int REQUEST_GALLERY_PICK = 3;

    /**
     * Photo path last passed to the image loader; updateAvatar compares it with Profile to skip
     * redundant loads, and resetting it to null forces the next call to reload.
     */
    private String avatarImagePath;

    /**
     * Kept as a field so onDestroy can remove this exact listener instance from the view tree
     * observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    private EditText firstNameTextField;
    private EditText lastNameTextField;
    private EditText emailTextField;

    private RelativeLayout nameView;
    private RelativeLayout emailView;

    /**
     * Its visibility doubles as the editing-mode flag, VISIBLE while editing and GONE otherwise;
     * startEditing and stopEditing both branch on it.
     */
    private Button saveChangesButton;
    private RelativeLayout rootView;
    private ImageView avatarImageView;
    private ProgressBar spinner;

    private FrameLayout frameNoConnection;
    /**
     * Overlay shown behind the photo menu; its visibility is the open/closed flag tested by
     * onBackPressed and showBottomMenu.
     */
    private LinearLayout whiteLayer;
    private LinearLayout bottomMenu;
    private Button takePhotoButton;
    private Button choosePhotoButton;
    private Button removePhotoButton;
    private Button logOutButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        PriveAnalytics.screen("Edit Profile");
        
        frameNoConnection = (FrameLayout) findViewById(R.id.frameNoConnection);
        // Sets the initial banner state; later changes arrive through handleNetworkStatusChanged
        // once the bus registration below is in place.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this)? View.GONE : View.VISIBLE);
        
        // While registered, the @Subscribe methods at the end of the class receive bus events;
        // onDestroy undoes this registration.
        AppDelegate.getBus().register(this);
        
        rootView = (RelativeLayout) findViewById(R.id.rootView);
        avatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        spinner = (ProgressBar) findViewById(R.id.spinner);

        firstNameTextField = (EditText) findViewById(R.id.firstNameTextField);
        lastNameTextField = (EditText) findViewById(R.id.lastNameTextField);
        emailTextField = (EditText) findViewById(R.id.emailTextField);

        // Containers looked up through rootView; their backgrounds turn red and shake when
        // checkNameErrors or checkEmailErrors finds a problem.
        nameView = (RelativeLayout) rootView.findViewById(R.id.namesView);
        emailView = (RelativeLayout) rootView.findViewById(R.id.emailView);

        saveChangesButton = (Button) findViewById(R.id.saveChangesButton);

        whiteLayer = (LinearLayout) findViewById(R.id.whiteLayer);
        bottomMenu = (LinearLayout) findViewById(R.id.bottomMenu);
        takePhotoButton = (Button) findViewById(R.id.takePhotoButton);
        choosePhotoButton = (Button) findViewById(R.id.choosePhotoButton);
        removePhotoButton = (Button) findViewById(R.id.removePhotoButton);
        logOutButton = (Button) findViewById(R.id.logOutButton);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                stopEditing();
                // Returning false leaves the touch unconsumed, so the event still reaches normal
                // handling after editing stops.
                return false;
            }
        });

        /* Avoiding keyboard visible shift */
        final Window mRootWindow = getWindow();
        final View mRootView = mRootWindow.getDecorView().findViewById(android.R.id.content);

        // The visible frame measured here, before any keyboard is up, is the baseline. initialRect
        // aliases the same Rect, so this object must not be refilled later.
        final Rect visibleFrame = new Rect();
        View decorView = mRootWindow.getDecorView();
        decorView.getWindowVisibleDisplayFrame(visibleFrame);

        final Rect initialRect = visibleFrame;
        final RelativeLayout.LayoutParams saveChangesButtonParams =
                                        (RelativeLayout.LayoutParams) saveChangesButton.getLayoutParams();
        // Resting margin of the save button, converted from 15.65dp to pixels; the cast truncates,
        // so at density 3 the value 46.95 becomes 46.
        final int saveChangesButtonBottomMargin =
                                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                15.65f, getResources().getDisplayMetrics());

        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                View decorView = mRootWindow.getDecorView();
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int bottomMarginBefore = saveChangesButtonParams.bottomMargin;
                // The keyboard height is the drop in the visible frame's bottom edge. For example,
                // a baseline bottom of 1920 that becomes 1100 with the keyboard up gives a margin
                // of 820 + 46 = 866. With the keyboard gone, the margin returns to 46.
                int newBottomMargin = (initialRect.bottom - visibleFrame.bottom) + saveChangesButtonBottomMargin;

                // Changing the margin only when it differs keeps each layout pass from requesting
                // yet another layout.
                if (bottomMarginBefore != newBottomMargin) {
                    saveChangesButtonParams.bottomMargin = newBottomMargin;
                    saveChangesButton.requestLayout();
                }
            }
        };
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        /* Setup Text Fields */
        View.OnTouchListener textFieldOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                startEditing();
                // Returning false lets the EditText handle the touch itself, so it still takes
                // focus and places the cursor.
                return false;
            }
        };

        firstNameTextField.setOnTouchListener(textFieldOnTouchListener);
        // Fields start with the stored values; saveChanges compares the text against these same
        // getters to detect whether anything changed.
        firstNameTextField.setText(Profile.getFirstName());

        lastNameTextField.setOnTouchListener(textFieldOnTouchListener);
        lastNameTextField.setText(Profile.getLastName());

        emailTextField.setOnTouchListener(textFieldOnTouchListener);
        emailTextField.setText(Profile.getEmail());

        // updateMenuButtons reads the stored photo path. hideBottomMenu then runs its 300 ms
        // animations, which slide the menu to its hidden margin and leave the white layer GONE.
        updateAvatar();

        updateMenuButtons();
        hideBottomMenu(bottomMenu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        final Window mRootWindow = getWindow();
        final View mRootView = mRootWindow.getDecorView().findViewById(android.R.id.content);

        // Removing the listener stops it from running after the activity is destroyed; it holds
        // references to the window and the button.
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);

        AppDelegate.getBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // While the photo menu is open, the back button closes the menu instead of leaving the
        // screen.
        if (whiteLayer.getVisibility() == View.VISIBLE) {
            hideBottomMenu(whiteLayer);
        } else {
            super.onBackPressed();
            // Uses the same exit transition as close, with no enter animation for the screen
            // underneath.
            overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
            PriveAnalytics.track("EditProfile - back button pressed");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera permission request is handled. When it is granted, takePhoto runs again
        // and now passes its permission check. The View argument only reaches hideBottomMenu,
        // which does not use it.
        if (requestCode == REQUEST_CAMERA_CAPTURE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto(logOutButton);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no output URI on the intent, the camera app returns a small bitmap in the "data"
        // extra. The bitmap is encoded in memory so uploadPhoto gets a stream, as on the gallery
        // path.
        if (requestCode == REQUEST_CAMERA_CAPTURE && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            /*
             * Depending on your desired trade off between image quality and
             * file size, choose a value for the quality parameter. Note that
             * some formats (e.g.  PNG) ignore the quality setting.
             */
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);

            byte[] bitmapdata = stream.toByteArray();

            InputStream inputStream = new ByteArrayInputStream(bitmapdata);
            uploadPhoto(inputStream);
            // The preview is set right away, before the upload finishes.
            avatarImageView.setImageBitmap(bitmap);
        } else if (requestCode == REQUEST_GALLERY_PICK && resultCode == Activity.RESULT_OK) {

            try {
                // openInputStream resolves the content URI returned by the picker; a URI that does
                // not resolve throws FileNotFoundException and ends in a toast without an upload.
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                uploadPhoto(inputStream);
                avatarImageView.setImageURI(data.getData());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(Activity.this, "Something went wrong...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the stream to the server and mirrors progress with the spinner, which appears when the
     * request starts and is hidden by every outcome callback. On success, Parser.myProfile runs
     * first, and only in its completion handler are the remove-photo button refreshed and
     * "changePhoto" posted, so both steps follow the profile reload.
     */
    void uploadPhoto(InputStream inputStream) {
        API.updateProfileImage(inputStream).onRequestStarted(new APIRequest.RequestStarted() {
            public void callback() {
                spinner.setVisibility(View.VISIBLE);
            }
        })

        .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
            public void callback() {
                spinner.setVisibility(View.GONE);
                NetworkUnavailable dialog = new NetworkUnavailable(Activity.this);
                dialog.show();
            }
        })

        .onTimeout(new APIRequest.TimeoutResponse() {
            public void callback() {
                spinner.setVisibility(View.GONE);
                ConnectionTimeout dialog = new ConnectionTimeout(Activity.this);
                dialog.show();

            }
        })

        .onError(new APIRequest.ErrorResponse() {
            public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                spinner.setVisibility(View.GONE);
            }
        })

        .onSuccess(new APIRequest.SuccessResponse() {
            public void callback(String responseBody) {

                Parser.myProfile(new Parser.ParserCompletionHandler() {
                    public void callback() {
                        spinner.setVisibility(View.GONE);
                        updateMenuButtons();
                        AppDelegate.getBus().post("changePhoto");
                    }
                });
            }
        });
    }

    /**
     * Runs on every text-field touch but acts only while the save button is GONE. It fades the
     * save button in and the log-out button out over 250 ms, then removes log-out from layout when
     * its fade ends.
     */
    void startEditing() {
        if (saveChangesButton.getVisibility() == View.GONE) {
            saveChangesButton.setAlpha(0);
            saveChangesButton.setVisibility(View.VISIBLE);

            saveChangesButton.animate()
                             .alpha(1.0f)
                             .setDuration(250)
                             .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // onAnimationEnd also runs after a cancel, so this pins the button
                            // fully opaque in either case.
                            saveChangesButton.setAlpha(1.0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

            logOutButton.animate()
                    .alpha(0.0f)
                    .setDuration(250)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            logOutButton.setVisibility(View.GONE);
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

    /**
     * Hides the soft keyboard for the focused view and moves focus to rootView. If the save button
     * is showing, it fades that button out and fades log-out back in over 250 ms; otherwise only
     * the keyboard and focus steps run, so repeated calls are harmless.
     */
    void stopEditing() {
        InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        rootView.requestFocus();

        if (saveChangesButton.getVisibility() == View.VISIBLE) {
            saveChangesButton.animate()
                             .alpha(0.0f)
                             .setDuration(250)
                             .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animationStart) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    saveChangesButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            // Log-out is GONE after startEditing, so it is made visible at zero alpha before
            // fading in.
            logOutButton.setAlpha(0.0f);
            logOutButton.setVisibility(View.VISIBLE);
            logOutButton.animate()
                    .alpha(1.0f)
                    .setDuration(250)
                    .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animationStart) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    logOutButton.setAlpha(1.0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * The != test compares references, so the loader runs whenever the stored reference differs
     * from Profile's. After the field is reset to null, this means a reload unless Profile's path
     * is also null.
     */
    void updateAvatar() {
        if (avatarImagePath != Profile.getPhotoPath()) {
            avatarImagePath = Profile.getPhotoPath();

            DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            // While the new image loads, a disk-cached copy of the previous photo is decoded and
            // shown so the view is not blank; displayImage below then replaces it.
            String oldPhotoPath = Profile.getPhotoPathOld();

            if (oldPhotoPath != null) {
                // Built as base + "/" + path, the same form passed to displayImage, so the lookup
                // uses the key the loader caches under.
                String oldUrl = Constants.ImagesBaseURL + "/" + oldPhotoPath;
                File file = DiskCacheUtils.findInCache(oldUrl, ImageLoader.getInstance().getDiskCache());
                if (file != null && file.exists()) {
                    avatarImageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
            }

            // Memory and disk caching let repeat visits skip the network, and considerExifParams
            // applies the EXIF orientation when decoding.
            ImageLoader.getInstance().displayImage(Constants.ImagesBaseURL + "/" + avatarImagePath, avatarImageView, imageOptions);
        }
    }

    void updateMenuButtons() {
        // The remove option appears only when a non-null, non-empty photo path exists; uploadPhoto
        // and removeExistingPhoto call this again after the profile is reloaded.
        removePhotoButton.setVisibility(Profile.getPhotoPath() != null && Profile.getPhotoPath().length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void logOut(View view) {
        PriveAnalytics.track("EditProfile - logout button pressed");
        // An empty access token means only the local logout runs; otherwise the server call goes
        // first, and the local logout waits for its success callback.
        if ( API.getAccessToken().length() <= 0 ) {
            // no access token
            didLogout();
        } else {
            // The HUD is built here but shown only from onRequestStarted; setCancellable(false)
            // keeps the user from dismissing it mid-request.
            final KProgressHUD hud = KProgressHUD.create(this);
            hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setWindowColor(Color.argb(230, 19, 19, 19))
                    .setCancellable(false)
                    .setAnimationSpeed(1);

            API.logout()
                    .additionalTimeout(2)
                    .onRequestStarted(new APIRequest.RequestStarted() {
                        public void callback() {
                            hud.show();
                        }
                    })

                    .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                        public void callback() {
                            hud.dismiss();
                            NetworkUnavailable dialog = new NetworkUnavailable(Activity.this);
                            dialog.show();
                        }
                    })

                    .onTimeout(new APIRequest.TimeoutResponse() {
                        public void callback() {
                            hud.dismiss();
                            ConnectionTimeout dialog = new ConnectionTimeout(Activity.this);
                            dialog.show();
                        }
                    })

                    .onError(new APIRequest.ErrorResponse() {
                        // On a server error the user stays logged in and sees the three-second
                        // message from showError.
                        public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                            hud.dismiss();
                            showError(true);
                        }
                    })

                    .onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                        public void callback(JSONObject response) {
                            hud.dismiss();
                            didLogout();
                        }
                    });
        }
    }

    /**
     * Clears stored profile data and opens the login screen with no transition. finishAffinity
     * then finishes this activity and the activities below it in the task that share its affinity,
     * so back cannot return to the signed-in screens.
     */
    private void didLogout() {
        Profile.logout();

        Intent bootIntent = new Intent(this, com.lanbetro.prive.welcome.login.Activity.class);
        startActivity(bootIntent);
        overridePendingTransition(0, 0);
        finishAffinity();
    }

    /**
     * Shows a cancellable HUD whose content is a white text view, and closes it after 3000 ms. The
     * task runs on the Timer's own thread, so it hops to the UI thread for the dismiss. It cancels
     * the timer first so the timer thread ends after this single task.
     */
    private void showError(final boolean logout) {
        TextView customView = new TextView(this);
        customView.setText("Something went wrong");
        customView.setTextColor(0xffffffff);

        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(customView)
                .show();

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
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
     * Leaves the screen with the same exit animation as the back button.
     */
    public void close(View view) {
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);
        PriveAnalytics.track("EditProfile - close button pressed");
    }

    /**
     * Toggles the photo menu. It stops editing first, then either hides an open menu or fades the
     * white layer in and slides the menu's bottom margin to 0 over 300 ms. Log-out is disabled
     * while the menu is open, and hideBottomMenu enables it again.
     */
    public void showBottomMenu(View view) {
        stopEditing();

        if (whiteLayer.getVisibility() == View.VISIBLE) {
            hideBottomMenu(view);
        } else {
            logOutButton.setEnabled(false);

            whiteLayer.setAlpha(0);
            whiteLayer.setVisibility(View.VISIBLE);
            whiteLayer.animate().alpha(1).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    whiteLayer.setAlpha(1);
                    whiteLayer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomMenu.getLayoutParams();
            // Starting from the current margin rather than a fixed value lets a reopen during the
            // closing slide continue from where the menu is.
            ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, 0);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
                    bottomMenu.requestLayout();
                }
            });

            animator.setDuration(300);
            animator.start();

            PriveAnalytics.track("EditProfile - photo pressed");
        }
    }

    /**
     * Reverses the open path: it re-enables log-out, fades the white layer to 0 and then sets it
     * GONE, and slides the menu down. The view argument is unused, so callers such as onCreate
     * pass any view.
     */
    public void hideBottomMenu(View view) {
        logOutButton.setEnabled(true);

        whiteLayer.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                whiteLayer.setVisibility(View.GONE);
                animator.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // 220dp is how far the margin goes below zero; at density 3 this is 660 px, so the margin
        // animates to -660.
        int heightInDp = 220;
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomMenu.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, height * -1);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
                bottomMenu.requestLayout();
            }
        });

        animator.setDuration(300);
        animator.start();
    }

    /**
     * Below API 23 the manifest grant is enough. From 23 on, a missing CAMERA grant triggers a
     * request and the flow resumes in onRequestPermissionsResult. In both branches, capture starts
     * only if some app resolves ACTION_IMAGE_CAPTURE; otherwise nothing happens.
     */
    public void takePhoto(View view) {
        PriveAnalytics.track("EditProfile - take photo button pressed");
        hideBottomMenu(view);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, REQUEST_CAMERA_CAPTURE);
            }
        } else {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_CAPTURE_PERMISSION);
            } else {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, REQUEST_CAMERA_CAPTURE);
                }
            }
        }
    }

    /**
     * Opens the system picker over external images; the chosen URI comes back in onActivityResult
     * under REQUEST_GALLERY_PICK.
     */
    public void choosePhotoFromLibrary(View view) {
        PriveAnalytics.track("EditProfile - choose photo from library pressed");
        hideBottomMenu(view);

        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhotoIntent, REQUEST_GALLERY_PICK);
    }

    /**
     * Sends a null image to the profile-image call and shows the placeholder as soon as the
     * request starts. On timeout or error, clearing avatarImagePath makes updateAvatar load the
     * photo Profile still holds. On success, the profile is reloaded as in uploadPhoto.
     */
    public void removeExistingPhoto(View view) {
        PriveAnalytics.track("EditProfile - remove existing photo pressed");

        hideBottomMenu(view);

        API.updateProfileImage(null).onRequestStarted(new APIRequest.RequestStarted() {
            public void callback() {
                avatarImageView.setImageResource(R.drawable.ic_profile_image);
            }
        })

        .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
            public void callback() {
                spinner.setVisibility(View.GONE);
                NetworkUnavailable dialog = new NetworkUnavailable(Activity.this);
                dialog.show();
            }
        })

        .onTimeout(new APIRequest.TimeoutResponse() {
            public void callback() {
                spinner.setVisibility(View.GONE);
                avatarImagePath = null;
                updateAvatar();
                ConnectionTimeout dialog = new ConnectionTimeout(Activity.this);
                dialog.show();

            }
        })

        .onError(new APIRequest.ErrorResponse() {
            public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                spinner.setVisibility(View.GONE);
                avatarImagePath = null;
                updateAvatar();
            }
        })

        .onSuccess(new APIRequest.SuccessResponse() {
            public void callback(String responseBody) {

                Parser.myProfile(new Parser.ParserCompletionHandler() {
                    public void callback() {
                        spinner.setVisibility(View.GONE);
                        updateMenuButtons();
                        AppDelegate.getBus().post("changePhoto");
                    }
                });

            }
        });
    }

    public void disconnectFacebook(View view) {

    }

    public void connectWithFacebook(View view) {

    }

    /**
     * Returns true when either name is empty. The shared name box then gets a red border and, if
     * animate is set, shakes along X through offsets from -7 to 7 px that decay to 0 over 500 ms.
     * Each empty field's hint turns red while a filled one stays gray. With both names present,
     * the box and both hints go back to their normal colors.
     */
    private boolean checkNameErrors(boolean animate) {
        boolean didFail = false;

        // check names not to be empty
        if (firstNameTextField.getText().length() == 0 || lastNameTextField.getText().length() == 0) {
            didFail = true;
            nameView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_profile_field_red_bordered, null));
            if (animate) {
                ObjectAnimator.ofFloat(nameView, "translationX", -7, 7, -4, 4, -1, 1, 0).setDuration(500).start();
            }

            if (firstNameTextField.getText().length() == 0) {
                firstNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.errorRed));
            } else {
                firstNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.textFieldHintLightGray));
            }

            if (lastNameTextField.getText().length() == 0) {
                lastNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.errorRed));
            } else {
                lastNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.textFieldHintLightGray));
            }
        } else {
            nameView.setBackgroundColor(ContextCompat.getColor(this, R.color.textFieldBackgroundLightGray));
            firstNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.textFieldHintLightGray));
            lastNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.textFieldHintLightGray));
        }

        return didFail;
    }

    /**
     * Applies the same pattern to the email box using Constants.isValidEmail on the current text.
     * It returns true when the text fails that check, and a passing address restores the gray
     * background.
     */
    private boolean checkEmailErrors(boolean animate) {
        boolean didFail = false;

        // check email to be valid
        if (! Constants.isValidEmail(emailTextField.getText().toString())) {
            didFail = true;
            emailView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_profile_field_red_bordered, null));
            if (animate) {
                ObjectAnimator.ofFloat(emailView, "translationX", -7, 7, -4, 4, -1, 1, 0).setDuration(500).start();
            }
        } else {
            emailView.setBackgroundColor(ContextCompat.getColor(this, R.color.textFieldBackgroundLightGray));
        }

        return didFail;
    }

    /**
     * Tracks the attempt with the three current values. If all three equal the stored profile, it
     * only stops editing. Otherwise both validators run, and the API call is sent only when
     * neither reports a failure.
     */
    public void saveChanges(View view) {
        final Properties params = new Properties();
        params.putValue("firstName", firstNameTextField.getText().toString());
        params.putValue("lastName", lastNameTextField.getText().toString());
        params.putValue("email", emailTextField.getText().toString());

        PriveAnalytics.track("EditProfile - save button pressed", params);

        if (firstNameTextField.getText().toString().equals(Profile.getFirstName()) &&
                lastNameTextField.getText().toString().equals(Profile.getLastName()) &&
                emailTextField.getText().toString().equals(Profile.getEmail())) {
            PriveAnalytics.track("EditProfile - nothing changed", params);
            stopEditing();
        } else {
            int errorCount = 0;

            // Separate if statements, not one short-circuit condition, so the email check still
            // runs and marks its box when the names fail.
            if (checkNameErrors(true)) errorCount ++;
            if (checkEmailErrors(true)) errorCount ++;

            if (errorCount == 0) {
                stopEditing();

                final KProgressHUD hud = KProgressHUD.create(this);
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setWindowColor(Color.argb(230, 19, 19, 19))
                        .setCancellable(false)
                        .setAnimationSpeed(1);

                PriveAnalytics.track("EditProfile - saving send API call", params);

                // Sends the values as they read at call time. The HUD appears when the request
                // starts and cannot be cancelled by the user until a callback dismisses it.
                API.editProfile(
                    firstNameTextField.getText().toString(),
                    lastNameTextField.getText().toString(),
                    emailTextField.getText().toString()).onRequestStarted(new APIRequest.RequestStarted() {
                    public void callback() {
                        hud.show();
                    }
                })

                .onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                    public void callback() {
                        hud.dismiss();
                        NetworkUnavailable dialog = new NetworkUnavailable(Activity.this);
                        dialog.show();
                    }
                })

                .onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        ConnectionTimeout dialog = new ConnectionTimeout(Activity.this);
                        dialog.show();
                    }
                })

                .onError(new APIRequest.ErrorResponse() {
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        hud.dismiss();
                        Toast.makeText(Activity.this, "Something went wrong...", Toast.LENGTH_SHORT).show();
                        // Copies the shared params into a new Properties so the added error entry
                        // does not change the map used by the other tracking calls.
                        Properties errorParams = new Properties();
                        errorParams.putAll(params.toStringMap());
                        errorParams.putValue("error", "API response status code " + statusCode);
                        PriveAnalytics.track("EditProfile - saving error", errorParams);
                    }
                })

                .onSuccess(new APIRequest.SuccessResponse() {
                    public void callback(String responseBody) {
                        PriveAnalytics.track("EditProfile - saving success", params);
                        hud.dismiss();
                        // Reloads the profile after the save, then posts "changeProfile" on the
                        // bus; the text fields keep what the user typed.
                        Parser.myProfile(new Parser.ParserCompletionHandler() {
                            @Override
                            public void callback() {
                                AppDelegate.getBus().post("changeProfile");
                            }
                        });
                    }
                });
            } else {
                PriveAnalytics.track("EditProfile - save fields checking error", params);
            }
        }
    }

    /**
     * Otto delivers these events only while the activity is registered, between onCreate and
     * onDestroy; the banner shows whenever the notification reports no connection.
     */
    @Subscribe
    public void handleNetworkStatusChanged(final Constants.NetworkStatusChanged notification) {
        frameNoConnection.setVisibility(notification.connected? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(final Constants.LocalNotificationShowEntrancesRedeemed notification) {
        EntrancesRedeemedView.create(notification, this).present();
    }
}
