/*
 * A collapsible header view for the venues screens, inflated from a layout and attached to this
 * RelativeLayout. Its body grows to the full display height when the hamburger button is tapped or
 * the menu is swiped up, and shrinks back to a 65dp bar on a second toggle. The menu buttons
 * inside the expanded body go through local open methods, which schedule a collapse and then
 * forward the tap to the delegate. A key icon on the right pulses between alpha 1 and 0.1 through
 * two animation listeners that restart each other until a stop flag is raised.
 */
package com.lanbetro.prive.venues.header;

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

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.helpers.ResizeAnimation;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.uihelpers.OnSwipeTouchListener;

import io.realm.Realm;

import java.util.Timer;
import java.util.TimerTask;

public class Frame extends RelativeLayout
{
	private LayoutInflater mInflater;
	private RelativeLayout venueHeaderBodyView;
	private RelativeLayout titleView;
	private RelativeLayout backButtonView;
	private RelativeLayout unredeemedButton;
	private TextView titleLabel;
	private ImageView titleLogo;
	private ImageView rightMenuKeyIcon;
	private RelativeLayout menuView;
	private RelativeLayout hamburgerButtonView;
	private TextView nameLabel;
	private Button editProfileButton;
	private Button paymentDetailsButton;
	private Button purchaseHistoryButton;
	private TextView regionLabel;
	private Button changeRegionButton;
	private Button inviteToPriveButton;
	private Button helpFaqButton;
	private ImageView hamburgerButtonImage;
	/**
	 * Collapsed body height in pixels, converted from 65dp with the current display density; at a
	 * density of 3.0 this is 195px. The toggle and the timed collapse both shrink the body to this
	 * value.
	 */
	private int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
	private String avatarImagePath;
	private ViewPropertyAnimator keyIconAnimator;
	/**
	 * Set by the stop and disable paths so that the end listeners of the fade animations do not
	 * start the next half of the pulse loop.
	 */
	private boolean keyIconStopped;
	
	/**
	 * Must be assigned before the user taps back, unredeemed or any menu button, because each of
	 * those handlers calls it without a null check.
	 */
	public FrameVenuesHeaderDelegate delegate;
	
	public interface FrameVenuesHeaderDelegate
	{
		void back();
		void openEditProfile();
		void openPaymentDetails();
		void openPurchaseHistory();
		void openChangeRegion();
		void openInviteToPrive();
		void openHelpAndFaq();
		void openUnredeemed();
	}
	
	public Frame(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	public Frame(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
		init();
	}
    
    public Frame(Context context)
    {
    	super(context);
    	mInflater = LayoutInflater.from(context);
    	init();
    }
	
	public void init()
	{
		// The third argument attaches the inflated layout to this view, so every findViewById
		// below searches the header's own children.
		View v = mInflater.inflate(R.layout.frame_venues_header, this, true);
		
		venueHeaderBodyView = (RelativeLayout) v.findViewById(R.id.venueHeaderBodyView);
		
		titleView = (RelativeLayout) v.findViewById(R.id.titleView);
		menuView = (RelativeLayout) v.findViewById(R.id.menuView);
		
		// Only an upward swipe reacts; it toggles the body the same way the hamburger button does,
		// so it can also expand a collapsed body.
		menuView.setOnTouchListener(new OnSwipeTouchListener(getContext())
		{
			@Override
			public void onSwipeTop()
			{
				Frame.this.toggleBody();
			}
		    @Override
		    public void onSwipeRight() {}
		    @Override
		    public void onSwipeLeft() {}
		    @Override
		    public void onSwipeBottom() {}
		});
		
		hamburgerButtonView = (RelativeLayout) v.findViewById(R.id.hamburgerButtonView);
		hamburgerButtonView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Frame.this.toggleBody();
			}
		});
		
		hamburgerButtonImage = (ImageView) v.findViewById(R.id.hamburgerButtonImage);
		
		backButtonView = (RelativeLayout) v.findViewById(R.id.backButtonView);
		backButtonView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				delegate.back();
			}
		});
		
		titleLogo = (ImageView) v.findViewById(R.id.titleLogo);
		
		titleLabel = (TextView) v.findViewById(R.id.titleLabel);
		
		// The label starts hidden so the logo shows until setTitle receives a non-empty title.
		titleLabel.setAlpha(0);
		
		unredeemedButton = (RelativeLayout) v.findViewById(R.id.unredeemedButton);
		unredeemedButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				delegate.openUnredeemed();
			}
		});
		
		rightMenuKeyIcon = (ImageView) v.findViewById(R.id.rightMenuKeyIcon);
		// The icon starts invisible and out of layout; fadeInKeyIcon makes it visible again when
		// it is still GONE.
		rightMenuKeyIcon.setAlpha(0f);
		rightMenuKeyIcon.setVisibility(View.GONE);
		
		menuView = (RelativeLayout) v.findViewById(R.id.menuView);
		nameLabel = (TextView) v.findViewById(R.id.nameLabel);
		
		editProfileButton = (Button) v.findViewById(R.id.editProfileButton);
		editProfileButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Frame.this.openEditProfile();
			}
		});
		
		paymentDetailsButton = (Button) v.findViewById(R.id.paymentDetailsButton);
		paymentDetailsButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Frame.this.openPaymentDetails();
			}
		});
		
		purchaseHistoryButton = (Button) v.findViewById(R.id.purchaseHistoryButton);
		purchaseHistoryButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Frame.this.openPurchaseHistory();
			}
		});
		
		regionLabel = (TextView) v.findViewById(R.id.regionLabel);
		
		changeRegionButton = (Button) v.findViewById(R.id.changeRegionButton);
		changeRegionButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Frame.this.openChangeRegion();
			}
		});
		
		inviteToPriveButton = (Button) v.findViewById(R.id.inviteToPriveButton);
		inviteToPriveButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Frame.this.openInviteToPrive();
			}
		});
		
		helpFaqButton = (Button) v.findViewById(R.id.helpFaqButton);
		helpFaqButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Frame.this.openHelpAndFaq();
			}
		});
	}
	
	public boolean isBodyExpanded()
	{
		// Expanded means the body's layout height is exactly the system display height in pixels,
		// which is the value toggleBody uses as its expanded target.
		return (venueHeaderBodyView.getLayoutParams().height == Resources.getSystem().getDisplayMetrics().heightPixels);
	}
	
	public void toggleBody()
	{
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int height = displayMetrics.heightPixels;
		// On a 1920px-tall display, a body already at 1920 gets headerHeight as its target, and
		// any other height (collapsed or mid-animation) gets 1920.
		if (venueHeaderBodyView.getLayoutParams().height == height) { height = headerHeight; }
	    // The last argument, 500, is passed to ResizeAnimation as the duration of the height
	    // change.
	    ResizeAnimation.resizeHeight(venueHeaderBodyView, height, 500);
	}
	
	public void setTitle(final String text)
	{
		titleLabel.setText(text);
		
		// A null or empty title shows the logo in place of the label; any other text hides the
		// logo and shows the label.
		if (text == null || text.length() == 0)
		{
			titleLabel.setAlpha(0f);
			titleLogo.setAlpha(1f);
		}
		else
		{
			titleLabel.setAlpha(1f);
			titleLogo.setAlpha(0f);
		}
	}
	
	public void fadeInKeyIcon(final Long customDuration)
	{
		// Without a custom duration the fade-in lasts 2000ms; enableRightMenuIcon passes 300ms for
		// a quicker first appearance.
		Long dur = 2000l;
		if (customDuration != null) { dur = customDuration; }
		keyIconStopped = false;
		
		// An icon already fully opaque skips the fade-in and goes straight to the fade-out half of
		// the pulse.
		if (rightMenuKeyIcon.getAlpha() == 1f) { fadeOutKeyIcon(); }
		
		else
		{
			if (rightMenuKeyIcon.getVisibility() == View.GONE)
			{
				// The alpha is reset before the icon becomes visible so it does not appear at full
				// opacity before the fade starts.
				rightMenuKeyIcon.setAlpha(0f);
				rightMenuKeyIcon.setVisibility(View.VISIBLE);
			}
			
			keyIconAnimator = rightMenuKeyIcon.animate()
					.alpha(1f).setDuration(dur)
					.setListener(new Animator.AnimatorListener()
					{
						@Override
					    public void onAnimationStart(Animator animation) {}
						// When the fade-in finishes and no stop was requested, the fade-out is
						// started, which after its own end calls back here, giving an endless 0.1
						// to 1 pulse.
						@Override
					    public void onAnimationEnd(Animator animation) { if (!keyIconStopped) { fadeOutKeyIcon(); } }
					    @Override
					    public void onAnimationCancel(Animator animation) {}
					    @Override
					    public void onAnimationRepeat(Animator animation) {}
					});	
		}
	}
	
	public void fadeOutKeyIcon()
	{
		// The stop flag is cleared here too, so a direct call also restarts the pulse loop.
		keyIconStopped = false;
		keyIconAnimator = rightMenuKeyIcon.animate()
				.alpha(0.1f).setDuration(2000)
				.setListener(new Animator.AnimatorListener()
				{
					@Override
				    public void onAnimationStart(Animator animation) {}
					@Override
				    public void onAnimationEnd(Animator animation) { if (!keyIconStopped) { fadeInKeyIcon(null); } }
				    // A cancelled fade-out sends the icon towards full transparency instead of
				    // leaving it at a partial alpha.
				    @Override
				    public void onAnimationCancel(Animator animation)
				    {
				    	if (rightMenuKeyIcon != null)
				    	{
				    		rightMenuKeyIcon.animate().alpha(0f);
				    	}
				    }
				    @Override
				    public void onAnimationRepeat(Animator animation) {}
				});
	}
	
	public void disableRightMenuIcon()
	{
		// Nothing happens unless an animation has been started at least once; the flag is raised
		// before cancelling so the cancelled animation does not chain into the next fade.
		if (keyIconAnimator != null)
		{
			keyIconStopped = true;
			keyIconAnimator.cancel();
			rightMenuKeyIcon.animate().alpha(0f).setDuration(300)
				.setListener(new Animator.AnimatorListener()
				{
					@Override
				    public void onAnimationStart(Animator animation) {}
					@Override
				    public void onAnimationEnd(Animator animation) { rightMenuKeyIcon.setVisibility(GONE); keyIconAnimator = null; }
				    @Override
				    public void onAnimationCancel(Animator animation)
				    {
				    	if (rightMenuKeyIcon != null)
				    	{
				    		rightMenuKeyIcon.animate().alpha(0f);
				    	}
				    }
				    @Override
				    public void onAnimationRepeat(Animator animation) {}
				});
		}
	}
	
	public void enableRightMenuIcon()
	{
		 keyIconStopped = false;
		 // With an animator still held, it is restarted; once disableRightMenuIcon has cleared it,
		 // a new fade-in is built instead.
		 if (keyIconAnimator != null) { keyIconAnimator.start(); }
		 else { fadeInKeyIcon(300l); }
	}
	
	public void stopAnimatingKeyIcon()
	{
		// Unlike disableRightMenuIcon, this leaves the icon visible at whatever alpha the cancel
		// leaves it, and keeps the animator reference for a later restart.
		keyIconStopped = true;
		if (keyIconAnimator != null) { keyIconAnimator.cancel(); }
	}
	
	public void enableBackButton()
	{
		// The back and hamburger buttons share the left slot, so exactly one of them is visible
		// after either call.
		hamburgerButtonView.setVisibility(View.GONE);
		backButtonView.setVisibility(View.VISIBLE);
	}
	
	public void disableBackButton()
	{
		backButtonView.setVisibility(View.GONE);
		hamburgerButtonView.setVisibility(View.VISIBLE);
	}
	
	public void updateName()
	{
		nameLabel.setText(Profile.getFullName().toUpperCase());
	}
	
	public void updateAll()
	{
		updateName();
		updateAvatar();
	}
	
	public void updateRegion()
	{
		// The label is left unchanged when the profile has no region id or no Regions row with
		// that id exists.
		if (Profile.getIdRegion() != null)
		{
			Realm realm = RealmStore.get();
			Regions region = realm.where(Regions.class).
					equalTo("id", Profile.getIdRegion()).findFirst();
			if (region != null) { regionLabel.setText("Region: " + region.realmGet$name().toUpperCase()); }
			// The region name is read before the Realm instance opened above is closed.
			realm.close();
		}
	}
	
	public void updateAvatar()
	{
	}
	
	private void hideAfterLittleTimeout()
	{
		// After 500ms, a body that is still expanded is snapped to headerHeight without an
		// animation; a body that is already collapsed is left as it is.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
		  @Override
		  public void run()
		  {
			    // TimerTask runs on the Timer's own thread, so the layout change is posted to the
			    // main looper, where views may be modified.
			    Handler handler = new Handler(Looper.getMainLooper());
			    handler.post(new Runnable()
			    {
			      public void run()
			      {
			    	  if (isBodyExpanded())
			    	  {
			    		  RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) venueHeaderBodyView.getLayoutParams();
			    		  lp.height = headerHeight;
			    		  venueHeaderBodyView.setLayoutParams(lp);
			    	  }
			      }
			    });
			    // Cancelling the timer after its single run ends the Timer's thread.
			    timer.cancel();
		  }
		};
		timer.schedule(task, 500);
	}
	
	// Callbacks
	public void openEditProfile()
	{
		// The collapse is only scheduled here and runs 500ms later, so the delegate call below is
		// made while the body is still expanded.
		hideAfterLittleTimeout();
		delegate.openEditProfile();
	}
	
	public void openPaymentDetails()
	{
		hideAfterLittleTimeout();
		delegate.openPaymentDetails();
	}
	
	public void openPurchaseHistory()
	{
		hideAfterLittleTimeout();
		delegate.openPurchaseHistory();
	}
	
	public void openChangeRegion()
	{
		hideAfterLittleTimeout();
		delegate.openChangeRegion();
	}
	
	public void openInviteToPrive()
	{
		hideAfterLittleTimeout();
		delegate.openInviteToPrive();
	}
	
	public void openHelpAndFaq()
	{
		hideAfterLittleTimeout();
		delegate.openHelpAndFaq();
	}
}
