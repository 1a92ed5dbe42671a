/*
 * Full-screen overlay that plays the transition after an active region is picked. It shows a copy
 * of the row's image and title at the row's on-screen top, fades in a white layer and moves the
 * copy up to a target margin. It then shrinks and moves the title and fades in the title area,
 * list background and date label. The end of the date label's fade calls the callback's finished.
 * All three constructors run init, so the child views are found before animateRegionSelection is
 * called.
 */
package com.lanbetro.prive.regions;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.helpers.ResizeAnimation;

import it.gilvegliach.android.transparenttexttextview.TransparentTextTextView;

public class Animation extends RelativeLayout {
    private LayoutInflater mInflater;
    private RelativeLayout whiteView;
    private LinearLayout tableViewBackground;
    RelativeLayout venueContainer;
    ImageView venueContainerImageView;
    RelativeLayout animationContainerTitleView;
    TextView venueContainerTitle;
    TextView venueContainerHiddenTitle;
    LinearLayout venueContainerTitleBorder;
    LinearLayout venueContainerTitleWithoutBorder;
    TransparentTextTextView venuesDateLabel;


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
     * The layout is inflated with attachToRoot true, so its views become children of this
     * RelativeLayout and can be looked up from the returned view.
     */
    public void init() {

        View v = mInflater.inflate(R.layout.view_regions_animation_container, this, true);

        whiteView = (RelativeLayout) v.findViewById(R.id.whiteView);
        tableViewBackground = (LinearLayout) v.findViewById(R.id.tableViewBackground);
        venueContainer = (RelativeLayout) v.findViewById(R.id.venueContainer);
        venueContainerTitleWithoutBorder = (LinearLayout) v.findViewById(R.id.venueContainerTitleWithoutBorder);
        venueContainerTitleBorder = (LinearLayout) v.findViewById(R.id.venueContainerTitleBorder);
        venueContainerImageView = (ImageView) v.findViewById(R.id.venueContainerImageView);
        venueContainerTitle = (TextView) v.findViewById(R.id.venueContainerTitle);
        venueContainerHiddenTitle = (TextView) v.findViewById(R.id.venueContainerHiddenTitle);
        animationContainerTitleView = (RelativeLayout) v.findViewById(R.id.animationContainerTitleView);
        venuesDateLabel = (TransparentTextTextView) v.findViewById(R.id.venuesDateLabel);
    }    
    
    /**
     * startTopMargin is the source row's screen y; destination and titleDestination are pixel top
     * margins for the container and the title block.
     */
    public void animateRegionSelection(Drawable drawable, final int id, CharSequence title, String date, final int  startTopMargin, final int destination, final int titleDestination, final com.lanbetro.prive.venues.Animation.AnimationCallbacks callback) {
        this.setVisibility(VISIBLE);

        //start with a transparent white overlay
        whiteView.setAlpha(0);

        venueContainerImageView.setImageDrawable(drawable);
        venueContainerTitle.setText(title);
        venueContainerHiddenTitle.setText(title);

        // Placing the container at the row's y makes the copy start where the tapped image was.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) venueContainer.getLayoutParams();
        lp.setMargins(0,startTopMargin,0,0);
        venueContainer.setLayoutParams(lp);

        whiteView.animate().alpha(1.0f).setDuration(1000);

        venueContainerTitleBorder.animate().alpha(0f).setDuration(1000);

        venuesDateLabel.setText(date);


        // Phase one moves the container for 1000 ms alongside the white and border fades; phase
        // two starts only in this animator's end listener.
        ResizeAnimation.resizeTopMargin(venueContainer, destination, 1000, 250)
                .addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // setTextSize(float) uses sp, so the title shrinks from 26sp to 20.8sp
                        // over 1000 ms, decelerating.
                        ValueAnimator vanim = ValueAnimator.ofFloat(26f, 20.8f);
                        vanim.setDuration(1000);
                        vanim.setInterpolator(new DecelerateInterpolator());

                        vanim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float animatedValue = (float) valueAnimator.getAnimatedValue();
                                venueContainerTitle.setTextSize(animatedValue);
                            }
                        });
                        vanim.start();

                        ResizeAnimation.resizeTopMargin(venueContainerTitleWithoutBorder, titleDestination, 1000, null, true);
                        animationContainerTitleView.setAlpha(0f);
                        // Start delays stagger phase two: the title area ends at 1100 ms, while
                        // the background and date end at 1250 ms. The date fade is therefore the
                        // last to finish, and its end listener reports completion.
                        animationContainerTitleView.animate().alpha(1f).setDuration(1000).setStartDelay(100);

                        //fade in the list background
                        tableViewBackground.animate().alpha(1.0f).setDuration(1000).setStartDelay(250);

                        venuesDateLabel.animate().alpha(1.0f).setDuration(1000).setStartDelay(250).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Reports completion, after which the caller switches region and
                                // navigates away.
                                callback.finished();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }



    /**
     * Pair of notifications for an animation's start and end.
     */
    public interface AnimationCallbacks {
        void started();
        void finished();
    }

}
