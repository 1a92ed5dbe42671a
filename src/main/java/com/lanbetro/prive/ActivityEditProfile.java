/*
 * Runs the screen where the signed-in user edits first name, last name, email and profile photo,
 * and can log out. onCreate fills the fields from Profile and wires two kinds of listeners. Touch
 * listeners switch an editing mode on and off: in that mode the save button fades in and the
 * log-out button fades out. A global layout listener lifts the save button above the soft
 * keyboard. Photo actions run through a bottom menu with a white overlay; camera and gallery
 * results come back through onActivityResult into uploadPhoto. After a successful API call,
 * Parser.myProfile refreshes Profile and a string event is posted on the app bus. The activity
 * registers on that bus in onCreate and unregisters in onDestroy, which also removes the layout
 * listener.
 */
package com.lanbetro.prive;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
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
 * Apart from view references, the only state this activity keeps is avatarImagePath and the layout
 * listener; the profile data itself is read from and refreshed into Profile.
 */
public class ActivityEditProfile extends Activity {

    /**
     * Request codes for requestPermissions and startActivityForResult; they only need to differ
     * from one another so onRequestPermissionsResult and onActivityResult can tell which callback
     * arrived.
     */
    static final int REQUEST_CAMERA_CAPTURE_PERMISSION = 1;
    static final int REQUEST_CAMERA_CAPTURE = 2;
    static final int REQUEST_GALLERY_PICK = 3;

    /**
     * Overlay shown while offline; its visibility is set in onCreate and then kept in step by
     * handleNetworkStatusChanged.
     */
    private FrameLayout  frameNoConnection;

    private RelativeLayout rootView;
    /**
     * Kept as a field so onDestroy can remove the exact listener instance that onCreate added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private LinearLayout whiteLayer;
    private LinearLayout bottomMenu;
    private ImageView avatarImageView;
    private EditText firstNameTextField;
    private EditText lastNameTextField;
    private EditText emailTextField;
    private ProgressBar spinner;
    private Button takePhotoButton;
    private Button choosePhotoButton;
    private Button removePhotoButton;
    private Button saveChangesButton;
    private Button logOutButton;
    /**
     * Photo path last handed to the image loader; updateAvatar compares it with Profile's current
     * path to avoid reloading, and removeExistingPhoto clears it to force a reload.
     */
    private String avatarImagePath;
    private RelativeLayout nameView;
    private RelativeLayout emailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView and the findViewById calls below, as the Activity
        // contract requires.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_payment);

        // Analytics
        PriveAnalytics.screen("Edit Profile");

        // no connection
        frameNoConnection = (FrameLayout) findViewById(R.id.containerView);
        // Sets the starting state from current connectivity; later changes arrive as bus events.
        frameNoConnection.setVisibility(NetworkUtil.isConnected(this) ? View.GONE : View.VISIBLE);

        // Registration lets the @Subscribe methods at the end of the class receive events, and it
        // must be balanced by the unregister in onDestroy.
        AppDelegate.getBus().register(this);

        rootView = (RelativeLayout)findViewById(R.id.customPanel);
        avatarImageView = (ImageView)findViewById(R.id.action_bar);
        spinner = (ProgressBar)findViewById(R.id.action_context_bar);
        firstNameTextField = (EditText)findViewById(R.id.search_button);
        lastNameTextField = (EditText)findViewById(R.id.search_edit_frame);
        emailTextField = (EditText)findViewById(R.id.search_mag_icon);
        nameView = (RelativeLayout)rootView.findViewById(R.id.edit_query);
        emailView = (RelativeLayout)rootView.findViewById(R.id.search_plate);
        saveChangesButton = (Button)findViewById(R.id.submit_area);
        whiteLayer = (LinearLayout)findViewById(R.id.search_go_btn);
        bottomMenu = (LinearLayout)findViewById(R.id.search_voice_btn);
        takePhotoButton = (Button)findViewById(R.id.select_dialog_listview);
        choosePhotoButton = (Button)findViewById(R.id.rootView);
        removePhotoButton = (Button)findViewById(R.id.closeButtonView);
        logOutButton = (Button)findViewById(R.id.search_close_btn);

        // tap on empty space hide keyboard and save changes button
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                stopEditing();
                return false;
            }
        });

        // sliding save button when keyboard shown
        final Window mRootWindow = getWindow();
        final View mRootView = mRootWindow.getDecorView().findViewById(android.R.id.content);
        // The visible frame is measured once, at creation, and serves as the baseline with no
        // keyboard shown; the listener below compares each later measurement against it.
        final Rect r = new Rect();
        final View view = mRootWindow.getDecorView();
        view.getWindowVisibleDisplayFrame(r);
        final Rect initialRect = r;
        final RelativeLayout.LayoutParams saveChangesButtonParams = (RelativeLayout.LayoutParams) saveChangesButton.getLayoutParams();
        // Resting gap under the save button, converted from dp to pixels and truncated to int; at
        // density 2.0, 15.65 dp gives 31.3, stored as 31.
        final int saveChangesButtonBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.65f, getResources().getDisplayMetrics());
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                final View view = mRootWindow.getDecorView();
                view.getWindowVisibleDisplayFrame(r);
                int bottomMarginBefore = saveChangesButtonParams.bottomMargin;
                // The keyboard shrinks the visible frame, so the difference equals the keyboard
                // height. For example, a baseline bottom of 1920 and a current bottom of 1100 give
                // a margin of 820 plus the resting gap; once the keyboard hides, the difference is
                // 0 and only the gap remains.
                int newBottomMargin =  (initialRect.bottom - r.bottom) + saveChangesButtonBottomMargin;
                // requestLayout triggers another layout pass, which calls this listener again;
                // updating only on a real change stops that loop from repeating.
                if (bottomMarginBefore != newBottomMargin) {
                    saveChangesButtonParams.bottomMargin = newBottomMargin;
                    saveChangesButton.requestLayout();
                }
            }
        };
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // One listener shared by all three fields enters editing mode on any touch; returning
        // false lets the EditText still take focus and place the cursor.
        View.OnTouchListener textFieldOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                startEditing();
                return false;
            }
        };
        firstNameTextField.setOnTouchListener(textFieldOnTouchListener);
        firstNameTextField.setText(Profile.getFirstName());
        lastNameTextField.setOnTouchListener(textFieldOnTouchListener);
        lastNameTextField.setText(Profile.getLastName());
        emailTextField.setOnTouchListener(textFieldOnTouchListener);
        emailTextField.setText(Profile.getEmail());

        // Loads the avatar, sets whether the remove-photo button is shown, and then animates the
        // bottom menu off screen, so the menu starts hidden.
        updateAvatar();
        updateMenuButtons();

        hideBottomMenu(bottomMenu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the bus stops delivering events to a
        // destroyed activity.
        AppDelegate.getBus().unregister(this);
        Window mRootWindow = getWindow();
        View mRootView = mRootWindow.getDecorView().findViewById(android.R.id.content);
        // Looks up the same content view used in onCreate, so the listener is removed from the
        // tree observer it was added to.
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the photo menu if its overlay is visible; only a second press leaves
        // the screen.
        if (whiteLayer.getVisibility() == View.VISIBLE) {
            hideBottomMenu(whiteLayer);
        } else {
            super.onBackPressed();
            // Called right after the activity finishes, so the exit uses the slide-down animation
            // instead of the default one.
            overridePendingTransition(0, R.anim.activity_from_top_to_bottom);

            PriveAnalytics.track("EditProfile - back button pressed");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera permission request is handled; after it is granted the photo flow
        // restarts, and after a denial nothing happens.
        switch (requestCode) {
            case REQUEST_CAMERA_CAPTURE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto(logOutButton);
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A capture intent sent without an output location returns a small thumbnail Bitmap in the
        // "data" extra; it is encoded as PNG bytes and streamed to uploadPhoto.
        if (requestCode == REQUEST_CAMERA_CAPTURE && resultCode == Activity.RESULT_OK) {
            Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();
            ByteArrayInputStream bis = new ByteArrayInputStream(bitmapdata);
            uploadPhoto(bis);

            // The preview is shown at once and does not wait for the upload to succeed.
            avatarImageView.setImageBitmap(imageBitmap);
        } else if (requestCode == REQUEST_GALLERY_PICK && resultCode == Activity.RESULT_OK) {
            try {
                // The picked content URI is opened as a stream for upload and then displayed; if
                // it cannot be opened, only a stack trace is printed and neither upload nor
                // preview happens.
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                uploadPhoto(inputStream);
                avatarImageView.setImageURI(data.getData());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends the image stream through the APIRequest callback chain. The spinner shows when the
     * request starts and is hidden in each of the four outcome callbacks. Only success reloads the
     * profile and notifies bus subscribers; an error just hides the spinner and leaves the local
     * preview in place.
     */
    void uploadPhoto(InputStream inputStream) {
        API.updateProfileImage(inputStream).onRequestStarted(new APIRequest.RequestStarted() {
            @Override
            public void callback() {
                spinner.setVisibility(View.VISIBLE);
            }
        }).onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
            @Override
            public void callback() {
                spinner.setVisibility(View.GONE);
                DialogNetworkUnavailable dialog = new DialogNetworkUnavailable(ActivityEditProfile.this);
                dialog.show();
            }
        }).onTimeout(new APIRequest.TimeoutResponse() {
            @Override
            public void callback() {
                spinner.setVisibility(View.GONE);
                DialogConnectionTimeout dialog = new DialogConnectionTimeout(ActivityEditProfile.this);
                dialog.show();
            }
        }).onError(new APIRequest.ErrorResponse() {
            @Override
            public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                spinner.setVisibility(View.GONE);
            }
        }).onSuccess(new APIRequest.SuccessResponse() {
            @Override
            public void callback(String data) {
                // Profile is reloaded from the server before the remove button is refreshed, so
                // updateMenuButtons sees the new photo path.
                Parser.myProfile(new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {
                        spinner.setVisibility(View.GONE);
                        updateMenuButtons();
                        // Lets any other bus subscriber know the photo changed.
                        AppDelegate.getBus().post("changePhoto");
                    }
                });
            }
        });
    }

    /**
     * Acts only when the save button is GONE, so further touches while already editing do not
     * restart the animations.
     */
    void startEditing() {
        if (saveChangesButton.getVisibility() == View.GONE) {
            // Alpha is set to 0 before the view becomes visible, so it does not flash at full
            // opacity before fading in.
            saveChangesButton.setAlpha(0);
            saveChangesButton.setVisibility(View.VISIBLE);
            saveChangesButton.animate().alpha(1).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    saveChangesButton.setAlpha(1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            logOutButton.animate().alpha(0).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Set to GONE only when the fade ends, so the log-out button cannot be tapped
                    // while invisible.
                    logOutButton.setVisibility(View.GONE);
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

    void stopEditing() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the focused view's window token, then moves focus to the root
        // so no field stays focused.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        rootView.requestFocus();

        // Reverses startEditing only when the save button is showing: save fades out to GONE, and
        // log-out fades back in over 250 ms.
        if (saveChangesButton.getVisibility() == View.VISIBLE) {

            saveChangesButton.animate().alpha(0).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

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
            // Same ordering as in startEditing: set transparent first, then make visible, then
            // fade in.
            logOutButton.setAlpha(0);
            logOutButton.setVisibility(View.VISIBLE);
            logOutButton.animate().alpha(1).setDuration(250).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    logOutButton.setAlpha(1);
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
     * Reloads only when the stored path differs from Profile's current one. It first shows the
     * cached old image as a placeholder, then asks ImageLoader for the new URL.
     */
    void updateAvatar() {
        if (avatarImagePath != Profile.getPhotoPath()) {
            avatarImagePath = Profile.getPhotoPath();
            // Disk caching is what lets findInCache below locate an earlier photo by its URL; EXIF
            // parameters let the loader take photo orientation into account.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            // старая картинка (отображаем пока грузим новую)
            String oldPhotoPath = Profile.getPhotoPathOld();
            // The old image is decoded only from the local disk cache; if it was never cached, no
            // placeholder is set and nothing is fetched.
            if (oldPhotoPath != null) {
                String imageUri = Constants.ImagesBaseURL + "/" + oldPhotoPath;
                File file = DiskCacheUtils.findInCache(imageUri,ImageLoader.getInstance().getDiskCache());
                if (file != null && file.exists()) {
                    avatarImageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
            }

            // новая картинка
            ImageLoader.getInstance().displayImage(Constants.ImagesBaseURL + "/" + avatarImagePath, avatarImageView, options);
        }
    }

    void updateMenuButtons() {
        // Shown only when a photo path exists and is non-empty; null or an empty string hides it.
        removePhotoButton.setVisibility((Profile.getPhotoPath() != null && Profile.getPhotoPath().length() > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * With a non-empty access token, the server logout runs behind a non-cancellable HUD, and only
     * a successful response leads to didLogout. An error shows a message and keeps the user signed
     * in. Without a token, the local logout happens at once.
     */
    public void logOut(View view) {
        PriveAnalytics.track("EditProfile - logout button pressed");

        if (API.getAccessToken().length() > 0) {
            final KProgressHUD hud = KProgressHUD.create(this);
            hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setWindowColor(Color.argb(230, 19, 19, 19))
                    .setCancellable(false)
                    .setAnimationSpeed(1);
            API.logout().additionalTimeout(2)
                    .onRequestStarted(new APIRequest.RequestStarted() {
                @Override
                public void callback() {
                    hud.show();
                }
            }).onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                @Override
                public void callback() {
                    hud.dismiss();
                    DialogNetworkUnavailable dialog = new DialogNetworkUnavailable(ActivityEditProfile.this);
                    dialog.show();
                }
            }).onTimeout(new APIRequest.TimeoutResponse() {
                @Override
                public void callback() {
                    hud.dismiss();
                    DialogConnectionTimeout dialog = new DialogConnectionTimeout(ActivityEditProfile.this);
                    dialog.show();
                }
            }).onError(new APIRequest.ErrorResponse() {
                @Override
                public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                    hud.dismiss();
                    showError(true);
                }
            }).onSuccessJSONObject(new APIRequest.SuccessJSONObjectResponse() {
                @Override
                public void callback(JSONObject data) {
                    hud.dismiss();
                    didLogout();
                }
            });
        } else {
            didLogout();
        }
    }

    /**
     * Clears local profile state and opens the login screen without an animation. finishAffinity
     * then finishes this activity and the ones below it in the task that share its affinity, so
     * back cannot return to signed-in screens.
     */
    private void didLogout() {
        Profile.logout();

        Intent intent = new Intent(this, ActivityLogin.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finishAffinity();
    }

    /**
     * Shows a cancellable HUD with a text label, then dismisses it after 3000 ms.
     */
    private void showError(boolean slided) {
        TextView label = new TextView(this);
        label.setText("Something went wrong");
        label.setTextColor(Color.WHITE);

        final KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setWindowColor(Color.argb(230, 19, 19, 19))
                .setCancellable(true)
                .setAnimationSpeed(1)
                .setCustomView(label)
                .show();

        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's own thread, so the dismissal is posted back to the
                // UI thread, where view changes must happen.
                ActivityEditProfile.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hud.dismiss();
                    }
                });
            }
        };
        timer.schedule(tt,  3000);
    }

    /**
     * Finishes without logging out, using the same slide-down exit as the back button.
     */
    public void close(View view) {
        finish();
        overridePendingTransition(0, R.anim.activity_from_top_to_bottom);

        PriveAnalytics.track("EditProfile - close button pressed");
    }

    /**
     * Toggles the photo menu and leaves editing mode first. While the menu is open, log-out is
     * disabled, the white overlay fades in over 300 ms, and the menu's bottom margin animates from
     * its current value (normally the hidden offset) to 0, sliding it into view.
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
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    whiteLayer.setAlpha(1);
                    whiteLayer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomMenu.getLayoutParams();
            final ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each animation frame writes the interpolated margin and requests layout,
                    // because changing LayoutParams alone does not move the view.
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
     * Re-enables log-out, fades the overlay out to GONE, and slides the menu down by animating its
     * bottom margin to minus 220 dp. onCreate and the photo actions call this, as does back.
     */
    public void hideBottomMenu(View view) {
        logOutButton.setEnabled(true);

        whiteLayer.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                whiteLayer.setVisibility(View.GONE);
                // Drops the listeners from the finished animation so this handler does not run
                // again when a later animation ends.
                animation.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Hidden offset equal to the menu height; at density 3.0, 220 dp is 660 px, so the margin
        // goes to -660.
        int bottomMenuHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics());
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomMenu.getLayoutParams();
        final ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, bottomMenuHeight * -1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
                bottomMenu.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Closes the menu, then launches the camera. Before Android M, permissions are granted at
     * install time, so the intent starts directly. From M onward, CAMERA is checked at runtime; if
     * missing, it is requested and onRequestPermissionsResult calls this method again.
     */
    public void takePhoto(View view) {
        PriveAnalytics.track("EditProfile - take photo button pressed");

        hideBottomMenu(view);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Ensure that there's a camera activity to handle the intent
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no app can handle the capture intent; in that case
            // nothing is started and no message is shown.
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

    public void choosePhotoFromLibrary(View view) {
        PriveAnalytics.track("EditProfile - choose photo from library pressed");

        hideBottomMenu(view);

        // Opens the system picker over external images; the chosen URI returns in onActivityResult
        // under REQUEST_GALLERY_PICK.
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhotoIntent, REQUEST_GALLERY_PICK);
    }

    public void removeExistingPhoto(View view) {
        PriveAnalytics.track("EditProfile - remove existing photo pressed");

        hideBottomMenu(view);

        // A null stream asks the server to clear the image. A placeholder drawable is shown as
        // soon as the request starts.
        API.updateProfileImage(null).onRequestStarted(new APIRequest.RequestStarted() {
            @Override
            public void callback() {
                avatarImageView.setImageResource(R.drawable.ic_map_arrow);
            }
        }).onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
            @Override
            public void callback() {
                spinner.setVisibility(View.GONE);
                // On failure, the path is cleared so updateAvatar reloads the photo still recorded
                // in Profile, restoring what the user had before.
                avatarImagePath = null;
                updateAvatar();
                DialogNetworkUnavailable dialog = new DialogNetworkUnavailable(ActivityEditProfile.this);
                dialog.show();
            }
        }).onTimeout(new APIRequest.TimeoutResponse() {
            @Override
            public void callback() {
                spinner.setVisibility(View.GONE);
                avatarImagePath = null;
                updateAvatar();
                DialogConnectionTimeout dialog = new DialogConnectionTimeout(ActivityEditProfile.this);
                dialog.show();
            }
        }).onError(new APIRequest.ErrorResponse() {
            @Override
            public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                spinner.setVisibility(View.GONE);
                avatarImagePath = null;
                updateAvatar();
            }
        }).onSuccess(new APIRequest.SuccessResponse() {
            @Override
            public void callback(String data) {
                Parser.myProfile(new Parser.ParserCompletionHandler() {
                    @Override
                    public void callback() {
                        // Same completion as uploadPhoto: Profile is reloaded, which can hide the
                        // remove button, and subscribers are told the photo changed.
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
     * Returns true when either name field is empty. It then gives the name block a red border,
     * optionally shakes it, and recolors the hint of each empty field differently from a filled
     * one. When both names are present, the normal background and hint colors are restored.
     */
    private boolean checkNameErrors(boolean shake) {
        boolean result = false;
        if (firstNameTextField.getText().length() == 0 || lastNameTextField.getText().length() == 0) {
            result = true;
            nameView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_profile_field_red_bordered, null));
            if (shake) {
                // Keyframes shift the view left and right with shrinking amplitude (7, 4, 1) and
                // end at 0 over 500 ms, so it settles back in place.
                ObjectAnimator.ofFloat(nameView, "translationX", -7, 7, -4, 4, -1, 1, 0).setDuration(500).start();
            }
            if (firstNameTextField.getText().length() == 0) {
                firstNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.dim_foreground_material_light));
            } else {
                firstNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.switch_thumb_normal_material_light));
            }
            if (lastNameTextField.getText().length() == 0) {
                lastNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.dim_foreground_material_light));
            } else {
                lastNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.switch_thumb_normal_material_light));
            }
        } else {
            nameView.setBackgroundColor(ContextCompat.getColor(this, R.color.switch_thumb_normal_material_dark));
            firstNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.switch_thumb_normal_material_light));
            lastNameTextField.setHintTextColor(ContextCompat.getColor(this, R.color.switch_thumb_normal_material_light));
        }
        return result;
    }

    private boolean checkEmailErrors(boolean shake) {
        boolean result = false;
        // Validity is decided entirely by Constants.isValidEmail on the current text; a failure
        // gives the email block a red border and optionally shakes it.
        if (!Constants.isValidEmail(emailTextField.getText().toString())) {
            result = true;
            emailView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_profile_field_red_bordered, null));
            if (shake) {
                ObjectAnimator.ofFloat(emailView, "translationX", -7, 7, -4, 4, -1, 1, 0).setDuration(500).start();
            }
        } else {
            emailView.setBackgroundColor(ContextCompat.getColor(this, R.color.switch_thumb_normal_material_dark));
        }
        return result;
    }

    /**
     * Records the entered values for analytics, then either just leaves editing when nothing
     * differs from Profile, or validates and sends the changes. The API call starts only with zero
     * validation errors. For example, an empty last name with a valid email counts 1 error, so the
     * field shakes and no request is sent.
     */
    public void saveChanges(View view) {
        final Properties properties = new Properties();
        properties.putValue("firstName", firstNameTextField.getText().toString());
        properties.putValue("lastName", lastNameTextField.getText().toString());
        properties.putValue("email", emailTextField.getText().toString());
        PriveAnalytics.track("EditProfile - save button pressed", properties);

        // All three fields must match Profile exactly, with case and whitespace compared as is, to
        // count as unchanged.
        if (firstNameTextField.getText().toString().equals(Profile.getFirstName()) &&
            lastNameTextField.getText().toString().equals(Profile.getLastName()) &&
            emailTextField.getText().toString().equals(Profile.getEmail())) {

            // nothing changed - just stop editing
            PriveAnalytics.track("EditProfile - nothing changed", properties);

            stopEditing();
        } else {

            int errorsCount = 0;
            // Both checks run without short-circuiting, so one press marks every invalid block at
            // the same time.
            if (checkNameErrors(true)) errorsCount++;
            if (checkEmailErrors(true)) errorsCount++;

            if (errorsCount == 0) {

                // Editing mode is left before the request, which hides the keyboard and restores
                // the log-out button while the HUD is shown.
                stopEditing();

                final KProgressHUD hud = KProgressHUD.create(this);
                hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setWindowColor(Color.argb(230, 19, 19, 19))
                        .setCancellable(false)
                        .setAnimationSpeed(1);

                PriveAnalytics.track("EditProfile - saving send API call", properties);
                API.editProfile(firstNameTextField.getText().toString(), lastNameTextField.getText().toString(), emailTextField.getText().toString()).onRequestStarted(new APIRequest.RequestStarted() {
                    @Override
                    public void callback() {
                        hud.show();
                    }
                }).onNetworkUnavailable(new APIRequest.NetworkUnavailable() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        DialogNetworkUnavailable dialog = new DialogNetworkUnavailable(ActivityEditProfile.this);
                        dialog.show();
                    }
                }).onTimeout(new APIRequest.TimeoutResponse() {
                    @Override
                    public void callback() {
                        hud.dismiss();
                        DialogConnectionTimeout dialog = new DialogConnectionTimeout(ActivityEditProfile.this);
                        dialog.show();
                    }
                }).onError(new APIRequest.ErrorResponse() {
                    @Override
                    public void callback(int statusCode, Throwable error, byte[] responseBody, String serverErrorMessage) {
                        hud.dismiss();
                        Toast.makeText(ActivityEditProfile.this, "Something went wrong...", Toast.LENGTH_SHORT).show();
                        // Copies the original properties into a new object so adding the error
                        // code does not change the set shared with the other tracking calls.
                        Properties props = new Properties();
                        props.putAll(properties.toStringMap());
                        props.putValue("error", "API response status code " + statusCode);
                        PriveAnalytics.track("EditProfile - saving error", props);
                    }
                }).onSuccess(new APIRequest.SuccessResponse() {
                    @Override
                    public void callback(String data) {
                        PriveAnalytics.track("EditProfile - saving success", properties);
                        hud.dismiss();
                        // The HUD closes before the profile reload finishes; "changeProfile" is
                        // posted only after Parser.myProfile completes, so subscribers read the
                        // updated Profile.
                        Parser.myProfile(new Parser.ParserCompletionHandler() {
                            @Override
                            public void callback() {
                                AppDelegate.getBus().post("changeProfile");
                            }
                        });
                    }
                });
            } else {
                PriveAnalytics.track("EditProfile - save fields checking error", properties);
            }
        }
    }

    @Subscribe
    public void handleNetworkStatusChanged(Constants.NetworkStatusChanged notification) {
        // Keeps the offline overlay in step with connectivity changes reported on the bus.
        frameNoConnection.setVisibility(notification.connected ? View.GONE : View.VISIBLE);
    }

    @Subscribe
    public void handleEntrancesRedeemed(Constants.LocalNotificationShowEntrancesRedeemed notification) {
        // Builds a view from the notification's data and presents it from this activity whenever
        // the bus delivers that event.
        EntrancesRedeemedView.create(notification, this).present();
    }
}
