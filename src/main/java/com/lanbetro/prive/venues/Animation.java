/*
 * Plays the overlay transition into the venues screen by fading a stack of white and black panels
 * on staggered delays over a header. init inflates the layout and caches every child view; each
 * constructor calls it before either animation can run. animateFromSplash first fills the header
 * with the current region's name, image and its first venue's shift date, and reports progress
 * through AnimationCallbacks. animateFromRegions skips the header and callbacks and only fades the
 * black panels. Both methods reset every alpha first, then post a timer that hides the whole view
 * once the last fade has ended.
 */
package com.lanbetro.prive.venues;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.Helper;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.realms.RealmStore;
import com.lanbetro.prive.realms.Regions;
import com.lanbetro.prive.realms.Venues;

import io.realm.Realm;

import it.gilvegliach.android.transparenttexttextview.TransparentTextTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Animation extends RelativeLayout {

    private LayoutInflater mInflater;

    /**
     * Package-private, unlike the other views; init hides it, and nothing else in this class
     * touches it.
     */
    RelativeLayout venueContainer;
    private RelativeLayout venuesHeaderContainer;
    private ImageView venuesHeaderImageView;
    private TextView venuesHeaderTitleLabel;
    private TransparentTextTextView venuesHeaderDateLabel;
    private RelativeLayout tableViewBackgroundBlack1;
    private RelativeLayout tableViewBackgroundBlack2;
    private RelativeLayout tableViewBackgroundBlack3;
    private RelativeLayout whiteView;
    private RelativeLayout topWhiteView;
    private LinearLayout tableViewBackground;
    private LinearLayout tableViewBackgroundWhite;
    /**
     * started is called synchronously on entry to animateFromSplash; finished only comes from the
     * delayed runnable, so it fires only when a region was found.
     */
    public interface AnimationCallbacks {
        void started();
        void finished();
    }

    /**
     * Every constructor stores the inflater before calling init, because init inflates through it.
     */
    public Animation(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public Animation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public Animation(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Inflates with attachToRoot true, so the returned view is this layout itself and every
     * findViewById lookup depends on the ids in view_venues_animation_container.
     */
    public void init() {
        View view = mInflater.inflate(R.layout.view_venues_animation_container, this, true);
        venuesHeaderContainer = (RelativeLayout)view.findViewById(R.id.venuesHeaderContainer);
        venuesHeaderImageView = (ImageView)view.findViewById(R.id.venuesHeaderImageView);
        venuesHeaderTitleLabel = (TextView)view.findViewById(R.id.venuesHeaderTitleLabel);
        venuesHeaderDateLabel = (TransparentTextTextView)view.findViewById(R.id.venuesHeaderDateLabel);
        tableViewBackgroundBlack1 = (RelativeLayout)view.findViewById(R.id.tableViewBackgroundBlack1);
        tableViewBackgroundBlack2 = (RelativeLayout)view.findViewById(R.id.tableViewBackgroundBlack2);
        tableViewBackgroundBlack3 = (RelativeLayout)view.findViewById(R.id.tableViewBackgroundBlack3);
        whiteView = (RelativeLayout)view.findViewById(R.id.whiteView);
        topWhiteView = (RelativeLayout)view.findViewById(R.id.topWhiteView);
        tableViewBackgroundWhite = (LinearLayout)view.findViewById(R.id.tableViewBackgroundWhite);
        tableViewBackground = (LinearLayout)view.findViewById(R.id.tableViewBackground);

        venueContainer = (RelativeLayout)view.findViewById(R.id.venueContainer);
        venueContainer.setVisibility(View.GONE);
    }

    /**
     * If no region matches the profile's id, only started is called: the header, the fades, the
     * hiding and finished are all skipped.
     */
    public void animateFromSplash(final AnimationCallbacks callback) {
        callback.started();
        Realm realm = RealmStore.get();
        Regions region = realm.where(Regions.class).equalTo("id", Profile.getIdRegion()).findFirst();
        if (region != null) {
            Venues venue = realm.where(Venues.class).equalTo("idRegion", region.realmGet$id()).findFirst();
            if (venue != null) {
                // Example: a shift date falling on the 3rd gives day "03", parseInt gives 3, and
                // the Helper suffix is appended to text such as "Tuesday March 3".
                Date date = Helper.getDateFromShiftDate(venue.realmGet$currentShiftDate());
                String day = (String)DateFormat.format("dd", date);

                String dayNumberSuffix = Helper.getDayNumberSuffix(Integer.parseInt(day));
                // Locale.US keeps the weekday and month names in English whatever the device
                // locale is.
                java.text.DateFormat df = new SimpleDateFormat("EEEE MMMM d", Locale.US);
                String formattedDate = df.format(date) + dayNumberSuffix;

                venuesHeaderDateLabel.setText(formattedDate);
            } else {
                // Clears any date left over from an earlier run when the region has no venue.
                venuesHeaderDateLabel.setText("");
            }

            venuesHeaderTitleLabel.setText(region.realmGet$name().toUpperCase());

            String assetPath = "images/region" + region.realmGet$id() + ".jpg";
            // A bundled asset named by region id takes priority; otherwise the region's imagePath
            // is appended to the remote images base URL.
            String imageUrl = (Constants.isAssetExists(assetPath) ? Uri.parse("assets://" + assetPath).toString() : Constants.ImagesBaseURL + "/" + region.realmGet$imagePath());

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            ImageLoader.getInstance().displayImage(imageUrl, venuesHeaderImageView, options);

            // Resets every alpha so that each run starts from the same state, even if a previous
            // animation left views faded.
            venuesHeaderContainer.setAlpha(1);
            setVisibility(View.VISIBLE);
            venuesHeaderDateLabel.setAlpha(0);
            whiteView.setAlpha(0);
            topWhiteView.setAlpha(1);
            tableViewBackground.setAlpha(1);
            tableViewBackgroundBlack1.setAlpha(1);
            tableViewBackgroundBlack2.setAlpha(1);
            tableViewBackgroundBlack3.setAlpha(1);

            // Timeline in ms: the top white panel fades over 0 to 1000, the date label appears
            // over 250 to 1250, and the black panels fade over 750 to 1750, 1000 to 2000 and 1250
            // to 2250.
            topWhiteView.animate().alpha(0).setDuration(1000);
            venuesHeaderDateLabel.animate().alpha(1).setDuration(1000).setStartDelay(250);

            tableViewBackgroundBlack1.animate().alpha(0).setDuration(1000).setStartDelay(750);
            tableViewBackgroundBlack2.animate().alpha(0).setDuration(1000).setStartDelay(1000);
            tableViewBackgroundBlack3.animate().alpha(0).setDuration(1000).setStartDelay(1250);

            // Hide once the fade-outs have finished
            Handler mHandler = new Handler();
            Runnable mRunnable = new Runnable() {
                @Override public void run() {
                    setVisibility(View.GONE);
                    callback.finished();
                }
            };
            // 2250 ms matches the end of the last black fade (1250 delay + 1000 duration), so the
            // view is hidden only after every panel is clear.
            mHandler.postDelayed(mRunnable, 2250);
        }
    }

    /**
     * Also resets topWhiteView to 0, so only the three black panels animate; the header is left as
     * the last splash run set it.
     */
    public void animateFromRegions() {
        setVisibility(View.VISIBLE);
        whiteView.setAlpha(0);
        topWhiteView.setAlpha(0);
        tableViewBackground.setAlpha(1);
        tableViewBackgroundBlack1.setAlpha(1);
        tableViewBackgroundBlack2.setAlpha(1);
        tableViewBackgroundBlack3.setAlpha(1);

        // The black panels fade over 250 to 1250, 500 to 1500 and 750 to 1750 ms.
        tableViewBackgroundBlack1.animate().alpha(0).setDuration(1000).setStartDelay(250);
        tableViewBackgroundBlack2.animate().alpha(0).setDuration(1000).setStartDelay(500);
        tableViewBackgroundBlack3.animate().alpha(0).setDuration(1000).setStartDelay(750);

        // Hide once the fade-outs have finished
        Handler mHandler = new Handler();
        Runnable mRunnable = new Runnable() {
            @Override public void run() {
                setVisibility(View.GONE);
            }
        };
        // 1750 ms equals the last panel's 750 delay plus its 1000 duration.
        mHandler.postDelayed(mRunnable, 1750);
    }
}
