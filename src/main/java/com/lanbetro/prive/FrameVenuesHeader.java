/*
 * Draws the top bar of the venues screen and its pull-down menu. The body view toggles between a
 * collapsed height of 65 dp and the full screen height, driven by the hamburger button or an
 * upward swipe on the menu. Menu buttons first schedule the body to collapse and then call the
 * matching delegate method, while the back and unredeemed buttons call the delegate directly. A
 * key icon on the right can pulse between alpha 0.1 and 1.0, and keyIconAnimator holds the running
 * fade so the disable, enable and stop methods can cancel it. delegate must be set before any
 * button is tapped.
 */
package com.lanbetro.prive;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.uihelpers.OnSwipeTouchListener;

import io.realm.Realm;

import java.util.Timer;
import java.util.TimerTask;

public class FrameVenuesHeader extends RelativeLayout {

	/**
	 * Implemented by the owner of this header, with one method per button. The six menu actions
	 * are called only after the collapse timer has been scheduled.
	 */
	public interface FrameVenuesHeaderDelegate {
		public void back();
		public void openUnredeemed();

		public void openEditProfile();
		public void openPaymentDetails();
		public void openPurchaseHistory();
		public void openChangeRegion();
		public void openInviteToPrive();
		public void openHelpAndFaq();
	}

	public FrameVenuesHeaderDelegate delegate;

	private LayoutInflater mInflater;

	private RelativeLayout venueHeaderBodyView;
	private RelativeLayout titleView;
	private RelativeLayout menuView;
	private RelativeLayout hamburgerButtonView;
	private RelativeLayout backButtonView;
	private RelativeLayout unredeemedButton;

	private ImageView titleLogo;
	private ImageView rightMenuKeyIcon;
	private ImageView hamburgerButtonImage;

	private TextView titleLabel;
	private TextView nameLabel;
	private TextView regionLabel;

	private Button editProfileButton;
	private Button paymentDetailsButton;
	private Button purchaseHistoryButton;
	private Button changeRegionButton;
	private Button inviteToPriveButton;
	private Button helpFaqButton;

	/**
	 * The latest fade started on the key icon. It is null until a fade starts and again after a
	 * disable fade completes, and disable, enable and stop cancel only through this reference.
	 */
	private ViewPropertyAnimator keyIconAnimator;

	private String avatarImagePath;

	/**
	 * 65 dp in pixels, for example 195 px at density 3.0. It is computed in the field initializer,
	 * which runs after the superclass constructor, so resources are already available.
	 */
	private int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());

	public FrameVenuesHeader(Context context) {
		super(context);

		mInflater = LayoutInflater.from(context);
		init();
	}

	public FrameVenuesHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mInflater = LayoutInflater.from(context);
		init();
	}

	public FrameVenuesHeader(Context context, AttributeSet attrs) {		
		super(context, attrs);

		mInflater = LayoutInflater.from(context);
		init();
	}

	public void init() {
		View v = mInflater.inflate(R.layout.fragment_welcome_signup, this, true);

		this.venueHeaderBodyView = (RelativeLayout) v.findViewById(R.id.purchaseButtonView);

		this.titleView = (RelativeLayout) v.findViewById(R.id.topPanel);
		this.menuView = (RelativeLayout) v.findViewById(R.id.selectQuantityView);

		// Only an upward swipe on the menu does anything: it toggles the body like the hamburger
		// button. The other directions are ignored.
		this.menuView.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
			public void onSwipeRight() {
			}

			public void onSwipeLeft() {
			}

			public void onSwipeBottom() {
			}

			public void onSwipeTop() {
				toggleBody();
			}
		});

		this.hamburgerButtonView = (RelativeLayout) v.findViewById(R.id.purchaseButton);
		this.hamburgerButtonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBody();
			}
		});

		this.hamburgerButtonImage = (ImageView) v.findViewById(R.id.rightMenuTitleView);

		this.backButtonView = (RelativeLayout) v.findViewById(R.id.noLimitsView);
		this.backButtonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.back();
			}
		});

		this.titleLogo = (ImageView) v.findViewById(R.id.notifyMeView);

		this.titleLabel = (TextView) v.findViewById(R.id.confirmButton);
		// The label starts transparent, so the logo shows until setTitle receives a non-empty
		// title.
		this.titleLabel.setAlpha(0.0f);

		this.unredeemedButton = (RelativeLayout) v.findViewById(R.id.com_facebook_login_activity_progress_bar);
		this.unredeemedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.openUnredeemed();
			}
		});

		this.rightMenuKeyIcon = (ImageView) v.findViewById(R.id.quantityPickerView);
		// The icon starts gone and fully transparent, and fadeInKeyIcon makes it visible when the
		// pulse starts.
		this.rightMenuKeyIcon.setAlpha(0.0f);
		this.rightMenuKeyIcon.setVisibility(View.GONE);

		this.menuView = (RelativeLayout) v.findViewById(R.id.selectQuantityView);

		this.nameLabel = (TextView) v.findViewById(R.id.choosePhotoButton);

		this.editProfileButton = (Button) v.findViewById(R.id.continueView);
		this.editProfileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openEditProfile();
			}
		});

		this.paymentDetailsButton = (Button) v.findViewById(R.id.unredeemedView);
		this.paymentDetailsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPaymentDetails();
			}
		});

		this.purchaseHistoryButton = (Button) v.findViewById(R.id.regionLogoImageView);
		this.purchaseHistoryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPurchaseHistory();
			}
		});

		this.regionLabel = (TextView) v.findViewById(R.id.firstNameView);

		this.changeRegionButton = (Button) v.findViewById(R.id.lastNameView);
		this.changeRegionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openChangeRegion();
			}
		});

		this.inviteToPriveButton = (Button) v.findViewById(R.id.unredeemedButton);
		this.inviteToPriveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openInviteToPrive();
			}
		});

		this.helpFaqButton = (Button) v.findViewById(R.id.nameView);
		this.helpFaqButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelpAndFaq();
			}
		});

	}

	/**
	 * Expanded means the layout height equals the screen height exactly, so a height partway
	 * through a resize counts as collapsed.
	 */
	public boolean isBodyExpanded() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int height = dm.heightPixels;

		return (this.venueHeaderBodyView.getLayoutParams().height == height);
	}

	/**
	 * Collapses to headerHeight when fully expanded and expands otherwise, over 500 ms. For
	 * example, on a 1920 px screen a body at 1920 px goes to headerHeight, and a body at any other
	 * height goes to 1920.
	 */
	public void toggleBody() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int height = dm.heightPixels;

		int heightToAnimate = height;
		if (this.venueHeaderBodyView.getLayoutParams().height == height) {
			heightToAnimate = this.headerHeight;
		}

		ResizeAnimation.resizeHeight(this.venueHeaderBodyView, heightToAnimate, 500);
	}

	/**
	 * The label and the logo take turns through alpha: a null or empty title shows the logo, and
	 * any other text shows the label.
	 */
	public void setTitle(String title) {
		this.titleLabel.setText(title);

		if (title == null || title.length() == 0) {
			this.titleLabel.setAlpha(0.0f);
			this.titleLogo.setAlpha(1.0f);
		} else {
			this.titleLabel.setAlpha(1.0f);
			this.titleLogo.setAlpha(0.0f);
		}
	}

	/**
	 * Starts one half of the pulse by fading the icon to full opacity over customDuration ms, or
	 * 2000 ms when null. On completion it calls fadeOutKeyIcon, which fades to 0.1 and calls back
	 * here, so the two loop until the fade is cancelled. An icon that is already fully opaque
	 * skips straight to the fade-out.
	 */
	public void fadeInKeyIcon(Long customDuration) {
		long dur = 2000;
		if (customDuration != null) {
			dur = customDuration.longValue();
		}

		if (this.rightMenuKeyIcon.getAlpha() == 1.0f) {
			fadeOutKeyIcon();
		} else {
			// A gone icon is reset to transparent before it becomes visible, so it does not flash
			// at full opacity before the fade.
			if (this.rightMenuKeyIcon.getVisibility() == View.GONE) {
				this.rightMenuKeyIcon.setAlpha(0.0f);
				this.rightMenuKeyIcon.setVisibility(View.VISIBLE);
			}

			keyIconAnimator = this.rightMenuKeyIcon.animate().alpha(1.0f)
					.setDuration(dur)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							fadeOutKeyIcon();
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
	 * Fades to 0.1 over 2000 ms rather than to zero, so the icon stays faintly visible between
	 * pulses. If this fade is cancelled, the icon is taken to fully transparent instead.
	 */
	public void fadeOutKeyIcon() {
		keyIconAnimator = this.rightMenuKeyIcon.animate().alpha(0.1f)
				.setDuration(2000)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						fadeInKeyIcon(null);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						if (rightMenuKeyIcon != null) {
							rightMenuKeyIcon.animate().alpha(0.0f);
						}
					}
					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
	}

	/**
	 * Does nothing unless a fade has been started. Cancelling the running fade fires its cancel
	 * callback. A 300 ms fade to transparent then follows, and when it completes the icon is set
	 * to GONE and the reference is cleared.
	 */
	public void disableRightMenuIcon() {
		if (keyIconAnimator != null) {
			keyIconAnimator.cancel();

			this.rightMenuKeyIcon.animate()
					.alpha(0.0f)
					.setDuration(300)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							rightMenuKeyIcon.setVisibility(View.GONE);
							keyIconAnimator = null;
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							if (rightMenuKeyIcon != null) {
								rightMenuKeyIcon.animate().alpha(0.0f);
							}
						}
						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					});

		}
	}

	/**
	 * While a disable fade is still running the reference is still set, so that fade is stopped
	 * without its callbacks. The pulse then starts again with a 300 ms fade-in.
	 */
	public void enableRightMenuIcon() {
		if (keyIconAnimator != null) {
			keyIconAnimator.setListener(null);
			keyIconAnimator.cancel();
		}
		// If the icon is already fully opaque, fadeInKeyIcon goes straight to the fade-out
		// instead.
		fadeInKeyIcon(Long.valueOf(300));
	}

	/**
	 * Removing the listener before cancelling keeps the end and cancel callbacks from restarting
	 * or hiding the icon, so it freezes at its current alpha. The reference is kept, so a later
	 * disableRightMenuIcon still acts.
	 */
	public void stopAnimatingKeyIcon() {
		if (keyIconAnimator != null) {
			keyIconAnimator.setListener(null);
			keyIconAnimator.cancel();
		}
	}

	/**
	 * The back and hamburger buttons swap places; each of these two methods shows one and hides
	 * the other.
	 */
	public void enableBackButton() {
		this.hamburgerButtonView.setVisibility(View.GONE);
		this.backButtonView.setVisibility(View.VISIBLE);
	}

	public void disableBackButton() {
		this.backButtonView.setVisibility(View.GONE);
		this.hamburgerButtonView.setVisibility(View.VISIBLE);
	}

	public void updateName() {
		this.nameLabel.setText(Profile.getFullName().toUpperCase());
	}

	public void updateAll() {
		updateName();
		updateAvatar();
	}

	/**
	 * Does nothing without a stored region id, and leaves the label unchanged if no Regions row
	 * has that id. The name is read before realm.close, because a Realm object cannot be read once
	 * its instance is closed.
	 */
	public void updateRegion() {
		if (Profile.getIdRegion() != null) {
			Realm realm = RealmStore.get();
			Regions region = realm.where(Regions.class).equalTo("id", Profile.getIdRegion()).findFirst();
			if (region != null) {
				this.regionLabel.setText("Region: " + region.realmGet$name().toUpperCase());
			}

			realm.close();
		}
	}

	public void updateAvatar() {
	}

	// Collapses the expanded menu shortly after one of its entries was opened
	private void hideAfterLittleTimeout() {
		final Timer timer;
		TimerTask task;

		// The 500 ms delay runs on the Timer's background thread. The task cancels the timer to
		// end that thread and posts the layout change to the main looper, because views may only
		// be changed on the UI thread.
		timer = new Timer();

		task = new TimerTask() {
			public void run() {
				timer.cancel();
				Handler handler = new Handler(Looper.getMainLooper());

				handler.post(new Runnable() {
					public void run() {
						// Only a fully expanded body is reset, and it snaps to headerHeight
						// without animation.
						if (isBodyExpanded()) {
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) venueHeaderBodyView.getLayoutParams();
							lp.height = headerHeight;
							venueHeaderBodyView.setLayoutParams(lp);
						}
					}
				});
			}
		};

		timer.schedule(task, 500);

	}

	/**
	 * Each menu action schedules the collapse before calling the delegate, so the menu collapses
	 * about 500 ms after the tap.
	 */
	public void openEditProfile() {
		hideAfterLittleTimeout();
		delegate.openEditProfile();
	}

	public void openPaymentDetails() {
		hideAfterLittleTimeout();
		delegate.openPaymentDetails();
	}

	public void openPurchaseHistory() {
		hideAfterLittleTimeout();
		delegate.openPurchaseHistory();
	}

	public void openChangeRegion() {
		hideAfterLittleTimeout();
		delegate.openChangeRegion();
	}

	public void openInviteToPrive() {
		hideAfterLittleTimeout();
		delegate.openInviteToPrive();
	}

	public void openHelpAndFaq() {
		hideAfterLittleTimeout();
		delegate.openHelpAndFaq();
	}
}
