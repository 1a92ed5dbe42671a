package com.lanbetro.prive.venues.unredeemed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetro.prive.R;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;

/**
 * The "TONIGHT'S ENTRANCES" button: a key image and a title. The key image starts hidden and
 * fades in with fadeInKeyImage() or present(). The dialogs collapse into this button when they
 * hide (PriveDialog.hideAnimatedToUnredeemedButton).
 */
public class Button extends RelativeLayout {

    private LayoutInflater mInflater;

    private ImageView keyImageView;
    private TextView titleLabel;

    public Button(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        View v = mInflater.inflate(R.layout.view_unredeemed_button, this, true);

        keyImageView = (ImageView) v.findViewById(R.id.unredeemedButtonKeyImageView);
        titleLabel = (TextView) v.findViewById(R.id.unredeemedButtonTitleLabel);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * Fades the key image in from its current alpha, so calling it again while the key is shown
     * changes nothing.
     */
    public void fadeInKeyImage() {
        keyImageView.animate().alpha(1f).setDuration(300);
    }

    /**
     * Shows the button, with its key image, when tonight has unredeemed orders (status
     * Unredeemed), and hides it otherwise. animated fades the button in over 300 ms; a button
     * already visible is left as it is.
     */
    public void present(boolean animated) {
        Realm realm = RealmStore.get();
        long count = realm.where(Orders.class)
                .equalTo("status", Orders.OrderStatus.Unredeemed.getValue())
                .count();
        realm.close();
        if (count == 0) {
            forceHide();
            return;
        }

        if (getVisibility() != View.VISIBLE) {
            animate().cancel();
            setVisibility(View.VISIBLE);
            if (animated) {
                setAlpha(0f);
                animate().alpha(1f).setDuration(300);
            } else {
                setAlpha(1f);
            }
        }

        if (animated) {
            fadeInKeyImage();
        } else {
            keyImageView.setAlpha(1f);
        }
    }

    /**
     * Hides the button at once, whatever the orders, stopping any fade in progress.
     */
    public void forceHide() {
        animate().cancel();
        setVisibility(View.GONE);
    }
}
